package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class GeracaoCertificateRefs extends GeracaoAtributo {

	/**
	 * Holds one attribute per hash algorithm for the life of this instance. A later call with the
	 * same algorithm returns the cached attribute even if the chain has changed.
	 */
	private Map<AlgoritmoHash, Attribute> cachedAttributes = new HashMap<AlgoritmoHash, Attribute>();

	public GeracaoCertificateRefs(ContextoAssinaturaCMS cs, ContextoAssinador contextoAssinador, CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		super(cs, contextoAssinador, null, null, 0);
		this.oid = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
	}

	/**
	 * CERTIFICATE REFS Atributo ::=  SEQUENCE OF OtherCertID
	 *
	 * OtherCertID ::= SEQUENCE {
	 *     otherCertHash OtherHash,
	 *     issuerSerial IssuerSerial OPTIONAL
	 * }
	 *
	 * OtherHash ::= CHOICE {
	 * 	sha1Hash			OtherHashValue, -- This contains a SHA-1 hash
	 * 	otherHash			OtherHashAlgAndValue }
	 *
	 * OtherHashAlgAndValue ::= SEQUENCE {
	 * 	hashAlgorithm		AlgorithmIdentifier,
	 * 	hashValue			OtherHashValue }
	 *
	 * OtherHashValue ::= OCTET STRING
	 *
	 * IssuerSerial ::= SEQUENCE {
	 * 		issuer 	GeneralNames,
	 * 		serialNumber	CertificateSerialNumber }
	 *
	 *
	 * CertificateSerialNumber ::= INTEGER
	 *
	 * @throws ExcecaoCMS excecao
	 * @return Attribute
	 */
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		if (this.contextoCMS.isGerarAssinaturaCompleta() == false) {
			return null;
		}

		AlgoritmoHash algoritmoHash = this.contextoCMS.getAlgoritmoHash();
		if (this.cachedAttributes.containsKey(algoritmoHash)) {
			return this.cachedAttributes.get(algoritmoHash);
		}

		List<X509Certificado> cadeia = this.contextoAssinador.getCadeia();

		// vetor com os OtherCertID de cada certificado da cadeia
		ASN1EncodableVector vCertificate = new ASN1EncodableVector();
		// The same algorithm identifier is used for every reference. It must match the algorithm
		// passed to getHashCertificado.
		AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(algoritmoHash.getOid()));

		// As in CertValues, an end entity is not referenced; every other certificate of the chain
		// is referenced, in chain order.
		for (X509Certificado certificado : cadeia) {
			// evita referenciar entidade final
			if (certificado.isEntidadeFinal()) {
				continue;
			}
			// adiciona no vetor de cada certificado
			try {

				// issuerSerial
				X500Name x500name = X500Name.getInstance(ASN1Primitive.fromByteArray(certificado.getX509Certificate().getIssuerX500Principal()
						.getEncoded()));

				// The issuer name becomes a single directoryName GeneralName, paired with the
				// certificate's serial number.
				GeneralName generalName = new GeneralName(x500name);
				GeneralNames generalName2 = new GeneralNames(generalName);
				ASN1Integer asn1Integer = new ASN1Integer(certificado.getNumeroSerial());
				IssuerSerial issuerSerial = new IssuerSerial(generalName2, asn1Integer);
				byte[] certHash = certificado.getHashCertificado(algoritmoHash);

				OtherCertID otherCertID = new OtherCertID(alg, certHash, issuerSerial);
				vCertificate.add(otherCertID);
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.assinatura.certificateRefs", e);
			}
		}

		// DERSequence contendo os OtherCertID coletados
		DERSequence ds = new DERSequence(vCertificate);
		DERSet derSet = new DERSet(ds);

		Attribute attribute = new Attribute(this.oid, derSet);
		// Cached only after every certificate succeeded. An exception leaves the cache unchanged.
		this.cachedAttributes.put(algoritmoHash, attribute);
		return attribute;
	}
}
