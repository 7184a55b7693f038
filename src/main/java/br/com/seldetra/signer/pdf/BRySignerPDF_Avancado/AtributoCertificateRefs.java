/*
 * Builds the certificateRefs attribute for complete signatures: one OtherCertID per certificate in
 * the signer's chain, each holding that certificate's hash under the context's hash algorithm plus
 * its issuer name and serial number. The IDs are wrapped as a DER set of one sequence. The result
 * is cached per algorithm in this instance, so later calls with the same algorithm return the
 * stored Attribute without reading the chain again.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Integer;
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

public class AtributoCertificateRefs extends AtributoCMSAbstract {

	/**
	 * Keyed only by hash algorithm; filled after the first successful build and never cleared.
	 */
	private Map<AlgoritmoHash, Attribute> cache = new HashMap<AlgoritmoHash, Attribute>();

	public AtributoCertificateRefs(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, null, null, 0);
		attributeId = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
	}

	@Override
	public final Attribute createAttribute () throws ExcecaoCMS {
		
		//Nao necessário para assinaturas normais
		if(!context.isGerarAssinaturaCompleta()) {
			return null;
		}

		final AlgoritmoHash algoritmo = context.getAlgoritmoHash ();

		//verifica com o cache
		if (cache.containsKey (algoritmo)) {
			// Returns the same Attribute object built on the first call for this algorithm.
			return cache.get (algoritmo);
		}

		//obter cadeia do certificado
		final List<X509Certificado> cadeiaCertificado = signer.getCadeia ();

		final ASN1EncodableVector refs = new ASN1EncodableVector ();
		final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier (algoritmo.getOid ());
		for (final X509Certificado certificado : cadeiaCertificado) {
			// The name is the certificate's issuer DN and the serial is the certificate's own, so
			// the pair identifies the certificate itself, not its issuer.
			final X509Certificado issuer = certificado;
			try {
				// The issuer DN is re-parsed from its encoded form into an X500Name and wrapped as
				// a single GeneralName.
				final ASN1Object objeto = ASN1Primitive.fromByteArray (issuer.getX509Certificate ().getIssuerX500Principal ().getEncoded ());
				final GeneralNames generalNames = new GeneralNames (new GeneralName(X500Name.getInstance (objeto)));
				final IssuerSerial issuerSerial = new IssuerSerial (generalNames, new ASN1Integer (issuer.getNumeroSerial()));
				final byte []hash = certificado.getHashCertificado (algoritmo);
				refs.add (new OtherCertID (algorithmIdentifier, hash, issuerSerial));
			} catch (Exception e) {
				// A failure on any certificate aborts the attribute; nothing is cached then, so a
				// later call builds it again.
				throw new ExcecaoCMS("excecao.signer.assinatura.certificateRefs", e);
			}
		}

		final DERSet derSet = new DERSet (new DERSequence (refs));
		final Attribute attribute = new Attribute (attributeId,derSet);

		cache.put (algoritmo, attribute);
		return attribute;
	}
}
