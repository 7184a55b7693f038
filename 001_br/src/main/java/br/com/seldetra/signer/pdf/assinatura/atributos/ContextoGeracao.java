/*
 * Holds the shared state for writing revocation data into a PDF's DSS dictionary and a signature's
 * VRI dictionary. The generators read the certificate, CRL and OCSP sets and the identificador,
 * add entries to the DSS during gerarAtributoDSS and store the VRI arrays here, which
 * gerarAtributoVRI later reads back. The DSS step must therefore run before the VRI step, and the
 * identificador must be set before the DSS step. The class also turns policy, LPA and
 * LPA-signature inputs into raw bytes.
 */
package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CmsSignature;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CmsSignerInfo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;

import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Define os parâmetros de geração de atributos de revogação.
 */
public class ContextoGeracao {

	/* Identificador de chave usada para localizar o atributo no dicionário */
	private String identificador;

	/* Dicionário do DSS */
	private final COSDictionary dssDocumento;

	/* Dicionário do atributo de validação */
	private final COSDictionary vriAssinatura;

	/* Certificados */
	private final Set<X509Certificado> certs;

	/* LCRs */
	private final Set<X509LCR> crls;

	/* Respostas OCSP */
	private final Set<RespostaOCSPBasica> ocsps;

	/* PA (política de assinatura) */
	private byte[] pa;

	/* LPA */
	private byte[] lpa;

	/* Assinatura do LPA */
	private byte[] assinatura;

	/* Array de certificados VRI */
	private COSArray certsVRI;

	/* Array de CRLs VRI */
	private COSArray crlsVRI;

	/* Array de OCSPs VRI */
	private COSArray ocspsVRI;

	/* PA (política de assinatura) VRI */
	private COSArray paVRI;

	/* LPA VRI */
	private COSArray lpaVRI;

	/* Array de assinatura de LPA VRI */
	private COSArray assinaturaLPAVRI;

	/* Documento PDF */
	private final PDDocument documento;

	/* Boolean indicando se a geração de atributos é completa ou não */
	private boolean geracaoCompleta;

	/* Construtor */
	public ContextoGeracao(final PDDocument document, final COSDictionary dssDocumento,
			final COSDictionary vriAssinatura, final Set<X509Certificado> certs, final Set<X509LCR> crls,
			final Set<RespostaOCSPBasica> ocsps, final boolean geracaoCompleta) {
		// Stores the given references as they are, so the sets and dictionaries are shared with
		// the caller and changes made through the getters are visible there.
		this.documento = document;
		this.dssDocumento = dssDocumento;
		this.vriAssinatura = vriAssinatura;
		this.certs = certs;
		this.crls = crls;
		this.ocsps = ocsps;
		this.geracaoCompleta = geracaoCompleta;
	}

	public PDDocument getDocument() {
		return this.documento;
	}

	/**
	 * Names the DSS key that GeracaoAtributo.gerarAtributoDSS looks up to find the entries already
	 * in the document.
	 */
	public void setIdentificador(final String identificador) {
		this.identificador = identificador;
	}

	public String getIdentificador() {
		return this.identificador;
	}

	public COSDictionary getDssDocumento() {
		return this.dssDocumento;
	}

	public COSDictionary getVriAssinatura() {
		return this.vriAssinatura;
	}

	public Set<X509Certificado> getCerts() {
		return this.certs;
	}

	public Set<X509LCR> getCrls() {
		return this.crls;
	}

	public Set<RespostaOCSPBasica> getOcsps() {
		return this.ocsps;
	}

	/**
	 * Filled by the DSS step and read back by the VRI step of the certificate generator.
	 */
	public void setCertsVRI(final COSArray certsVRI) {
		this.certsVRI = certsVRI;
	}

	public COSArray getCertsVRI() {
		return this.certsVRI;
	}

	public void setCrlsVRI(final COSArray crlsVRI) {
		this.crlsVRI = crlsVRI;
	}

	public void setOcspsVRI(final COSArray ocspsVRI) {
		this.ocspsVRI = ocspsVRI;
	}

	public COSArray getCrlsVRI() {
		return this.crlsVRI;
	}

	public COSArray getOcspsVRI() {
		return this.ocspsVRI;
	}

	/**
	 * Accepts either a CMS Attribute, whose first value is taken as an octet string, or a
	 * PoliticaAssinatura, whose encoded bytes are used; null leaves pa unchanged.
	 */
	public void setPA(final Object pa) {
		if (pa instanceof Attribute) {
			// Any failure, such as a first value that is not a DEROctetString, is swallowed and pa
			// keeps its previous value.
			try {
				this.pa = ((DEROctetString) ((Attribute) pa)
						.getAttrValues().getObjectAt(0)).getOctets();
			} catch (Exception e) {

			}
		} else {
			if (pa != null) {
				// Any other non-null type fails here with a ClassCastException, which is not
				// caught.
				this.pa = ((PoliticaAssinatura) pa).getBytesPolitica();
			}
		}
	}

	public byte[] getPa() {
		return this.pa;
	}

	/**
	 * Same rules as setPA, with an LPA object instead of a policy; a failure on the attribute path
	 * leaves lpa unchanged.
	 */
	public void setLPA(final Object lpa) {
		if (lpa instanceof Attribute) {
			try {
				this.lpa = ((DEROctetString) ((Attribute) lpa)
						.getAttrValues().getObjectAt(0)).getOctets();
			} catch (Exception e) {

			}
		} else {
			if (lpa != null) {
				this.lpa = ((LPA) lpa).getBytesLPA();
			}
		}
	}

	public byte[] getLpa() {
		return this.lpa;
	}

	/**
	 * Wraps the LPA signer's SignerInfo in a detached CMS signature that carries its digest
	 * algorithm and certificate, and keeps the encoded result.
	 */
	public void setAssinaturaLPA(final CmsSignerInfo signerInfo) {
		try {
			final CmsSignature assinatura = new CmsSignature();
			assinatura.addDigestAlgorithm(signerInfo.getHashAlgorithm());
			assinatura.addCertificate(signerInfo.certificate);

			// Replaces the passed signer's unsigned attributes with an empty vector, changing the
			// caller's object, so the stored signature carries none.
			signerInfo.unsignedAttributes = new ASN1EncodableVector();

			assinatura.addSigner(signerInfo);

			// Any exception while building the signature is swallowed, and assinatura keeps its
			// previous value, which is null if it was never set.
			this.assinatura = IOUtils.toByteArray(assinatura.buildDetachedSignature());
		} catch (Exception e) {

		}
	}

	public byte[] getAssinatura() {
		return this.assinatura;
	}

	public void setAssinaturaLPAVRI(final COSArray assinaturaLPAVRI) {
		this.assinaturaLPAVRI = assinaturaLPAVRI;
	}

	public COSArray getAssinaturaLPAVRI() {
		return this.assinaturaLPAVRI;
	}

	public void setLpaVRI(final COSArray lpaVRI) {
		this.lpaVRI = lpaVRI;
	}

	public COSArray getLpaVRI() {
		return this.lpaVRI;
	}

	public void setPaVRI(final COSArray paVRI) {
		this.paVRI = paVRI;
	}

	public COSArray getPaVRI() {
		return this.paVRI;
	}

	/**
	 * Fixed at construction, since the class has no setter for it.
	 */
	public boolean isGeracaoCompleta() {
		return this.geracaoCompleta;
	}

}
