/*
 * Builds the signing-certificate-v2 attribute for the context's certificate. It hashes the
 * certificate with the context's hash algorithm and names that algorithm inside the ESSCertIDv2.
 * Issuer name and serial number are included only under the PBAD profile. Failures are rethrown as
 * ExcecaoCMS with the same message key the version 1 attribute uses.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * Representa o atributo do certificado no formato V2.
 * 
 */

/*
 * OID: 1.2.840.113549.1.9.16.2.47 
 * 
 * É uma sequência com o algoritmo e o hash do certificado e, no perfil PBAD, o emissor e o número de série.
 */
public class AtributoSigningCertificateV2 extends AtributoCMSAbstract {

	/**
	 * Construtor padrão da classe do tipo AtributoSigningCertificateV2. Apenas o context é repassado.
	 */
	public AtributoSigningCertificateV2(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context reaches the base class, since the certificate, policy and hash
		// algorithm all come from it.
		super(context, null, null, null, 0);
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		try {

			final X509Certificado certificado = context.getCertificado();
			final X500Name issuer = X500Name.getInstance(ASN1Primitive.fromByteArray(certificado.getX509Certificate().getIssuerX500Principal().getEncoded()));
			final GeneralNames gn = new GeneralNames(new GeneralName(issuer));
			final IssuerSerial issuerSerial = new IssuerSerial(gn, new ASN1Integer(certificado.getNumeroSerial()));

			// The algorithm is read once so that the identifier and the hash below are built from
			// the same value.
			final AlgoritmoHash hash = context.getAlgoritmoHash();
			// Whatever its name says, this identifier carries the context's algorithm, not a fixed
			// one.
			final AlgorithmIdentifier sha256id = new AlgorithmIdentifier(hash.getOid());
			final byte[] hashCertificado = certificado.getHashCertificado(hash);
			final ESSCertIDv2 cert;
			// Under PBAD the cert ID also carries the issuer and serial number. Other profiles
			// carry only the algorithm and hash.
			if (context.getPoliticaAssinatura().getPerfil().isPBAD()) {
				cert = new ESSCertIDv2(sha256id, hashCertificado, issuerSerial);
			} else {
				cert = new ESSCertIDv2(sha256id, hashCertificado);
			}

			// The array always holds exactly one ESSCertIDv2, for the signer's own certificate.
			final SigningCertificateV2 sc = new SigningCertificateV2(new ESSCertIDv2[] {cert});
			final DERSet atributos = new DERSet(sc);

			return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, atributos);
		} catch (final Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.signingCertificate", e);
		}
	}
}
