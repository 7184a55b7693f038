/*
 * Builds the version 1 signing-certificate attribute for the context's certificate. The
 * certificate hash is always SHA-1, whatever algorithm the context uses. Issuer name and serial
 * number are added only when the policy profile is PBAD. Any failure along the way, including
 * parsing the issuer, is rethrown as ExcecaoCMS.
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
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * Representa o atributo do certificado no formato V1.
 */

/*
 * OID: 1.2.840.113549.1.9.16.2.12
 * É uma sequência com o hash SHA-1 do certificado e, no perfil PBAD, o emissor e o número de série.
 */
public class AtributoSigningCertificate extends AtributoCMSAbstract {

	/**
	 * Construtor da classe AtributoSigningCertificate. Apenas o context é repassado.
	 */
	public AtributoSigningCertificate(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context is passed on, because the attribute needs nothing but the certificate
		// and the policy it holds.
		super(context, null, null, null, 0);
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		try {

			final X509Certificado certificado = context.getCertificado();
			// The issuer is re-parsed from the principal's encoded bytes to obtain an X500Name,
			// which GeneralName accepts.
			final X500Name issuer = X500Name.getInstance(ASN1Primitive.fromByteArray(certificado.getX509Certificate().getIssuerX500Principal().getEncoded()));
			final GeneralNames gn = new GeneralNames(new GeneralName(issuer));
			final IssuerSerial issuerSerial = new IssuerSerial(gn, new ASN1Integer(certificado.getNumeroSerial()));
			new ESSCertID(certificado.getHashCertificado(AlgoritmoHash.SHA1), issuerSerial);

			final ESSCertID cert;
			// The profile decides the shape: PBAD gets the SHA-1 hash plus IssuerSerial, and every
			// other profile gets the hash alone.
			if (context.getPoliticaAssinatura().getPerfil().isPBAD()) {
				cert = new ESSCertID(certificado.getHashCertificado(AlgoritmoHash.SHA1), issuerSerial);
			} else {
				cert = new ESSCertID(certificado.getHashCertificado(AlgoritmoHash.SHA1));
			}

			// The SigningCertificate holds this single ESSCertID and no policies.
			final SigningCertificate sc = new SigningCertificate(cert);

			final DERSet atributos = new DERSet(sc);
			return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, atributos);
		} catch (final Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.signingCertificate", e);
		}

	}
}
