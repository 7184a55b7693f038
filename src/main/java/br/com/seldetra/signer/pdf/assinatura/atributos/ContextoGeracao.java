/*
 * Holds the state that the DSS and VRI generators share while embedding validation data for one
 * signature. It carries the PDF document, the document's DSS dictionary, the signature's VRI
 * dictionary, and the certificates, CRLs and OCSP responses to store. Each generator's DSS phase
 * fills a VRI array here, and its VRI phase reads it back, so gerarAtributoDSS must run before
 * gerarAtributoVRI. identificador must be set before a generator's DSS phase, because that phase
 * reads the existing DSS entry under this key. Policy, LPA and LPA signature bytes are also
 * derived and held here.
 */
package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AssinaturaCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DadosCMS;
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

public class ContextoGeracao
{
    /**
     * Key of the DSS dictionary entry the current generator reads, and for certificates also
     * writes; callers change it between generators.
     */
    private String identificador;
    private final COSDictionary dssDocumento;
    private final COSDictionary vriAssinatura;
    private final Set<X509Certificado> certs;
    private final Set<X509LCR> crls;
    private final Set<RespostaOCSPBasica> ocsps;
    private byte[] pa;
    private byte[] lpa;
    private byte[] assinatura;
    /**
     * The VRI arrays stay null until the matching generator's DSS phase sets them; the VRI phases
     * skip null or empty arrays.
     */
    private COSArray certsVRI;
    private COSArray crlsVRI;
    private COSArray ocspsVRI;
    private COSArray paVRI;
    private COSArray lpaVRI;
    private COSArray assinaturaLPAVRI;
    private final PDDocument document;
    /**
     * Only stored and exposed here; nothing in this class branches on it.
     */
    private boolean geracaoCompleta;
    
    public ContextoGeracao(final PDDocument document, final COSDictionary dssDocumento, final COSDictionary vriAssinatura, final Set<X509Certificado> certs, final Set<X509LCR> crls, final Set<RespostaOCSPBasica> ocsps, final boolean geracaoCompleta) {
        this.document = document;
        this.dssDocumento = dssDocumento;
        this.vriAssinatura = vriAssinatura;
        this.certs = certs;
        this.crls = crls;
        this.ocsps = ocsps;
        this.geracaoCompleta = geracaoCompleta;
    }
    
    public PDDocument getDocument() {
        return this.document;
    }
    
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
     * Accepts either a CMS Attribute or a PoliticaAssinatura; any other non-null type fails the
     * cast to PoliticaAssinatura with a ClassCastException, and null leaves pa unchanged.
     */
    public void setPA(final Object pa) {
        if (pa instanceof Attribute) {
            try {
                // If the first attribute value is missing or is not an octet string, the error is
                // swallowed and pa keeps its previous value, null at first.
                this.pa = ((DEROctetString)((Attribute)pa).getAttrValues().getObjectAt(0)).getOctets();
            } catch (Exception e) {}
        }
        else if (pa != null) {
            this.pa = ((PoliticaAssinatura)pa).getBytesPolitica();
        }
    }
    
    public byte[] getPa() {
        return this.pa;
    }
    
    /**
     * Same rules as setPA: an Attribute's first octet string, otherwise an LPA's own bytes, with
     * null ignored.
     */
    public void setLPA(final Object lpa) {
        if (lpa instanceof Attribute) {
            try {
                this.lpa = ((DEROctetString)((Attribute)lpa).getAttrValues().getObjectAt(0)).getOctets();
            } catch (Exception e) {}
        }
        else if (lpa != null) {
            this.lpa = ((LPA)lpa).getBytesLPA();
        }
    }
    
    public byte[] getLpa() {
        return this.lpa;
    }
    
    /**
     * Builds a detached CMS with one signer, holding just the LPA signature's hash algorithm and
     * certificate.
     */
    public void setAssinaturaLPA(final AssinaturaCMS assinaturaLPA) {
        try {
            final DadosCMS dadosCMS = new DadosCMS();
            dadosCMS.addDigestAlgorithm(assinaturaLPA.obterAlgoritmoHash());
            dadosCMS.addCertificate(assinaturaLPA.certificado);
            // descarta os atributos antes de gerar o CMS
            assinaturaLPA.atributosNaoAssinados = new ASN1EncodableVector();
            dadosCMS.addSignerInfo(assinaturaLPA);
            // Any failure, including a null argument, is swallowed and assinatura keeps its
            // previous value.
            this.assinatura = IOUtils.toByteArray(dadosCMS.generateDetachedSignature());
        } catch (Exception ex) {}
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
    
    public boolean isGeracaoCompleta() {
        return this.geracaoCompleta;
    }
}
