/*
 * Holds the settings of a visible PDF signature (signer name, location, reason, page, size and
 * enable flag) through chainable setters, and turns them into a signature template with
 * buildSignature. buildSignature hands the stored designer and signature field to a
 * PDFTemplateCreator backed by a PDVisibleSigBuilder. It then keeps the resulting stream, field
 * and template document for later reads.
 */
package org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PDVisibleSigProperties {

    private String signerName;
    private String signerLocation;
    private String signatureReason;
    private boolean visualSignEnabled;
    private int page;
    private int preferredSize;
    private InputStream visibleSignature;
    private PDVisibleSignDesigner pdVisibleSignature;
    private PDSignatureField pdSignatureField;
    /**
     * Only buildSignature assigns this field, so getTemplate returns null until it has run.
     */
    private PDDocument template;

    /**
     * The designer comes from setPdVisibleSignature and the field from setSignatureField, so both
     * take effect only if set before this call. Afterwards the field is replaced by the one the
     * creator reports.
     */
    public void buildSignature() throws IOException
    {
        PDFTemplateBuilder builder = new PDVisibleSigBuilder();
        PDFTemplateCreator creator = new PDFTemplateCreator(builder);
        creator.setSignatureField(pdSignatureField);

        setVisibleSignature(creator.buildPDF(this.getPdVisibleSignature()));

        pdSignatureField = creator.getPdSignatureField();
        template = creator.getTemplate();
    }

    public String getSignerName() {
        return signerName;
    }

    /**
     * Chainable setters return this, as in new PDVisibleSigProperties().signerName(n).page(1).
     * setVisibleSignature and setSignatureField return void, so they end a chain.
     */
    public PDVisibleSigProperties signerName(String signerName) {
        this.signerName = signerName;
        return this;
    }

    public String getSignerLocation() {
        return signerLocation;
    }

    public PDVisibleSigProperties signerLocation(String signerLocation) {
        this.signerLocation = signerLocation;
        return this;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public PDVisibleSigProperties signatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
        return this;
    }

    public int getPage() {
        return page;
    }

    public PDVisibleSigProperties page(int page) {
        this.page = page;
        return this;
    }

    public int getPreferredSize() {
        return preferredSize;
    }

    public PDVisibleSigProperties preferredSize(int preferredSize) {
        this.preferredSize = preferredSize;
        return this;
    }

    public boolean isVisualSignEnabled() {
        return visualSignEnabled;
    }

    public PDVisibleSigProperties visualSignEnabled(boolean visualSignEnabled) {
        this.visualSignEnabled = visualSignEnabled;
        return this;
    }

    public PDVisibleSignDesigner getPdVisibleSignature() {
        return pdVisibleSignature;
    }

    public PDVisibleSigProperties setPdVisibleSignature(
            PDVisibleSignDesigner pdVisibleSignature) {
        this.pdVisibleSignature = pdVisibleSignature;
        return this;
    }

    public InputStream getVisibleSignature() {
        return visibleSignature;
    }

    /**
     * buildSignature overwrites this stream with the built PDF.
     */
    public void setVisibleSignature(InputStream visibleSignature) {
        this.visibleSignature = visibleSignature;
    }

    public PDSignatureField getSignatureField() {
        return pdSignatureField;
    }

    public void setSignatureField(PDSignatureField pdSignatureField) {
        this.pdSignatureField = pdSignatureField;
    }

    public PDDocument getTemplate() {
        return template;
    }
}
