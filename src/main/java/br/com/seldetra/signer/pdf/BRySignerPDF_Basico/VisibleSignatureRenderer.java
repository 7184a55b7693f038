/*
 * Prepares PDF contents held in a ContextoAssinaturaPDF for signing with Apache PDFBox and later
 * completes them, drawing a visible signature when one is configured. signAllDocuments or
 * generateSignatureHashes optionally stamp images and check DocMDP permissions. They then add a
 * PDSignature with a 7000-byte reservation, plus an appearance from buildAppearanceStream, save
 * each file incrementally and return the hashes, recording byte ranges and temporary files in the
 * context in content order. finalizarAssinaturas or insertTimestamps later take one CMS blob or
 * timestamp token per file in that same order and write it as hex into the reserved gap; for
 * policy signatures a DSS/VRI dictionary is appended through the GeracaoAtributo classes.
 * Placement comes from computeImageRectangle and the drawImage/drawWrappedText helpers, which
 * follow page rotation and border position, and the shared dss, vri and dadosCertificados fields
 * are reset by initDssDictionary before the generators fill them.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCRLs;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCerts;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import br.com.seldetra.signer.pdf.util.RotacaoTexto;
import java.awt.Color;
import java.io.File;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.cos.COSFloat;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import java.util.Locale;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoOCSPs;
import br.com.seldetra.x509.util.X509Util;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;
import java.io.FileNotFoundException;
import java.util.Collections;
import org.apache.pdfbox.io.RandomAccessFile;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.asn1.ASN1Encoding;


// Prepares PDF documents for signing and builds the appearance of visible signatures.
public final class VisibleSignatureRenderer {
    /**
     * Pattern gives day/month/year followed by 24-hour time with seconds; used only by
     * montarTextoAssinatura for the "Data:" entry of the visible text, and shared by every call on
     * this instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * DSS dictionary of the document currently being finished; initDssDictionary replaces it on
     * each call and it is handed to ContextoGeracao so the generators write into it before it is
     * stored in the catalog under "DSS".
     */
    private COSDictionary dss;
    /**
     * VRI dictionary taken from the existing DSS or newly created; the per-signature entry is
     * added to it under the identifier from computeSignatureIdentifier, or under idField in
     * finalizeDocument, and it is then stored in dss under "VRI".
     */
    private COSDictionary vri;
    /**
     * Per-signature dictionary typed VRI that the VRI generators fill; initDssDictionary creates a
     * new one on every call so entries from an earlier signature are never carried into the next
     * one.
     */
    private COSDictionary dadosCertificados;
    /**
     * Maps a policy attribute name to the GeracaoAtributo class that gerarAtributosDss and
     * gerarAtributosVri instantiate by reflection, so every class registered here needs a public
     * constructor taking a single ContextoGeracao.
     */
    private final Map<String, Class<? extends GeracaoAtributo>> atributosGeracao;
    /**
     * Names gerarAtributosDss acts on; policy DSS entries with any other name are skipped without
     * error.
     */
    private final List<String> nomesAtributosDss;
    /**
     * Names gerarAtributosVri acts on; policy VRI entries with any other name are skipped without
     * error.
     */
    private final List<String> nomesAtributosVri;
    /**
     * Message key raised when an image file cannot be read while the appearance is built.
     */
    private static final String streamReadErrorKey = "excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler";

    /**
     * Registers one generator per identifier: the plural names feed the DSS list and the singular
     * ones the VRI list, while VALIDATION_VALUES sits in both lists and maps to GeracaoCRLs, with
     * OCSP responses handled separately inside the two generation loops.
     */
    public VisibleSignatureRenderer() {
        this.atributosGeracao = new HashMap();
        this.nomesAtributosDss = new ArrayList();
        this.nomesAtributosVri = new ArrayList();
        this.atributosGeracao.put(IdentificadoresAtributosPdf.CERTS.intern(), GeracaoCerts.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.CERT.intern(), GeracaoCerts.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern(), GeracaoCRLs.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS.intern(), GeracaoAtributoLpa.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACT.intern(), GeracaoAtributoLpa.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES.intern(), LpaSignatureAttributeGenerator.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURE.intern(), LpaSignatureAttributeGenerator.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS.intern(), PolicyArtifactAttributeGenerator.class);
        this.atributosGeracao.put(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACT.intern(), PolicyArtifactAttributeGenerator.class);
        this.nomesAtributosDss.add(IdentificadoresAtributosPdf.CERTS.intern());
        this.nomesAtributosDss.add(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern());
        this.nomesAtributosDss.add(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS.intern());
        this.nomesAtributosDss.add(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES.intern());
        this.nomesAtributosDss.add(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS.intern());
        this.nomesAtributosVri.add(IdentificadoresAtributosPdf.CERT.intern());
        this.nomesAtributosVri.add(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern());
        this.nomesAtributosVri.add(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACT.intern());
        this.nomesAtributosVri.add(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURE.intern());
        this.nomesAtributosVri.add(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACT.intern());
    }

    /**
     * Delegates to signAllDocuments, the preparation phase that returns one hash per content.
     */
    private List<byte[]> signToBytes(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        return this.signAllDocuments(pdf);
    }

    /**
     * Delegates to finalizarAssinaturas; signedBytes must hold one CMS stream per prepared file,
     * in preparation order.
     */
    private List<InputStream> signToStreams(ContextoAssinaturaPDF pdf, List<InputStream> signedBytes) throws ExcecaoPDF {
        return this.finalizarAssinaturas(pdf, signedBytes);
    }

    /**
     * Delegates to generateSignatureHashes, the preparation variant whose signature dictionary
     * comes from the policy's timestamp filter settings.
     */
    private List<byte[]> signToBytesAlternate(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        return this.generateSignatureHashes(pdf);
    }

    /**
     * Delegates to insertTimestamps, which writes one token into each prepared file in order.
     */
    private List<InputStream> signToStreamsAlternate(ContextoAssinaturaPDF pdf, List<byte[]> signatureValues) throws ExcecaoPDF {
        return insertTimestamps(pdf, signatureValues);
    }

    public final List<byte[]> signAllDocuments(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        // The hash algorithm is checked before any file is touched, because addSignatureToDocument
        // builds its hash calculator from it for every content.
        if (pdf.getAlgoritmoHash() == null) {
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");
        } else {
            ArrayList<byte[]> signatureValues = new ArrayList();
            // With exactly one document configuration, configuration 0 serves every content;
            // otherwise content i uses configuration i, so the two lists must line up by index.
            boolean isApenasUmPdf = pdf.configuracoesDocumentos.size() == 1;

            for(int i = 0; i < pdf.getConteudos().size(); ++i) {
                try {
                    FileHandlerOutputStream fileStream = pdf.getConteudo(i);
                    ConfiguracaoDocumento configDoc;
                    // The optional extra image is stamped first; stampPdf deletes the file behind
                    // the old handle and returns a new one, which is why fileStream is reassigned
                    // before anything else reads it.
                    if ((configDoc = pdf.getConfiguracaoDocumento(isApenasUmPdf ? 0 : i)) != null && configDoc.isImagemAdicionada()) {
                        fileStream = stampPdf(fileStream, configDoc.getConfiguracaoImagemPDF());
                    }

                    // When the visible signature is set for all pages, copies are drawn straight
                    // into every page except the one that will hold the real signature widget,
                    // again replacing the file handle.
                    if (configDoc != null && configDoc.isAssinaturaVisivel() && configDoc.getConfiguracaoImagemAssinatura().getPaginaImagem() == PaginaImagem.TODAS) {
                        fileStream = applyVisibleImage(fileStream, configDoc.getConfiguracaoImagemAssinatura(), pdf, i);
                    }

                    // Opens the possibly rewritten content for an incremental update; documentoPdf
                    // owns the temporary output file that later receives the signature bytes.
                    DocumentoPDFIncremental documentoPdf = new DocumentoPDFIncremental(fileStream);
                    PDDocument bgDocument = documentoPdf.documento;
                    // Refuses to sign into a named field that already has a value (V), that is,
                    // one signed before; the document is closed before the exception so its file
                    // is released.
                    if (configDoc != null && configDoc.getCampoAssinatura() != null && !configDoc.getCampoAssinatura().isEmpty()) {
                        for (PDSignatureField signatureField : bgDocument.getSignatureFields()) {
                            if (signatureField.getPartialName().equals(configDoc.getCampoAssinatura()) && signatureField.getCOSObject().getItem(COSName.V) != null) {
                                documentoPdf.fechar();
                                throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", new Object[]{signatureField.getPartialName()});
                            }
                        }
                    }

                    // Reads the P value of an existing certification signature by following
                    // catalog /Perms, /DocMDP, the first /Reference entry and its
                    // /TransformParams; any missing link, or an empty Reference array, leaves the
                    // value at 0, meaning no certification restriction.
                    TipoRestricaoPDF tipoRestricao = pdf.getTipoRestricao();
                    COSDictionary permissaoAssinatura = (COSDictionary)bgDocument.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
                    int permissaoDocMDP;
                    if (permissaoAssinatura == null) {
                        permissaoDocMDP = 0;
                    } else {
                        COSDictionary docMDP;
                        COSArray referenceArray;
                        if ((docMDP = (COSDictionary)permissaoAssinatura.getDictionaryObject("DocMDP")) == null) {
                            permissaoDocMDP = 0;
                        } else if ((referenceArray = (COSArray)docMDP.getDictionaryObject("Reference")) != null && referenceArray.size() != 0) {
                            COSDictionary transformationDict;
                            COSInteger pValue;
                            // The first reference can be an indirect COSObject or a direct
                            // dictionary, and both paths read TransformParams and P the same way,
                            // with 0 when either is absent.
                            if (referenceArray.get(0) instanceof COSObject) {
                                transformationDict = (COSDictionary)((COSObject)referenceArray.get(0)).getDictionaryObject(COSName.getPDFName("TransformParams"));
                                if (transformationDict == null) {
                                    permissaoDocMDP = 0;
                                } else {
                                    pValue = (COSInteger)transformationDict.getDictionaryObject("P");
                                    permissaoDocMDP = pValue == null ? 0 : pValue.intValue();
                                }
                            } else {
                                COSDictionary referenceObject;
                                if ((referenceObject = (COSDictionary)referenceArray.get(0)) == null) {
                                    permissaoDocMDP = 0;
                                } else {
                                    transformationDict = (COSDictionary)referenceObject.getDictionaryObject("TransformParams");
                                    if (transformationDict == null) {
                                        permissaoDocMDP = 0;
                                    } else {
                                        pValue = (COSInteger)transformationDict.getDictionaryObject("P");
                                        permissaoDocMDP = pValue == null ? 0 : pValue.intValue();
                                    }
                                }
                            }
                        } else {
                            permissaoDocMDP = 0;
                        }
                    }

                    // A certification that permits no change at all blocks any further signature,
                    // whatever restriction is requested.
                    if (permissaoDocMDP == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
                        documentoPdf.fechar();
                        throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
                    }

                    // A document already certified (P above 0) cannot be certified again, so only
                    // requests whose restriction ordinal is 0 pass; P is used as an ordinal to
                    // fetch the existing restriction's localized name for the message.
                    if (permissaoDocMDP > 0 && tipoRestricao.ordinal() > 0) {
                        documentoPdf.fechar();
                        throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao", new Object[]{MensagensPdf.getInstancia().getString(TipoRestricaoPDF.values()[permissaoDocMDP].getChave())});
                    }

                    Perfil perfilPolitica = pdf.getPerfilPolitica();
                    PDDocumentCatalog catalog = bgDocument.getDocumentCatalog();
                    boolean modificado = false;
                    // The ADRC and ADRA profiles declare extension ESIC at level 2, and ADRA also
                    // PBAD at level 1, in the catalog's Extensions dictionary; entries already
                    // present are kept and not overwritten.
                    if (perfilPolitica == Perfil.ADRC || perfilPolitica == Perfil.ADRA) {
                        COSDictionary extensions = (COSDictionary)catalog.getCOSObject().getItem("Extensions");
                        // Flagged because PDFBox's incremental save writes only objects marked as
                        // needing an update, and the catalog may gain an Extensions entry here.
                        catalog.getCOSObject().setNeedToBeUpdated(true);
                        if (extensions == null) {
                            extensions = new COSDictionary();
                            // Direct, so the new dictionary is written inline inside the catalog
                            // rather than as a separate object.
                            extensions.setDirect(true);
                            catalog.getCOSObject().setItem(COSName.getPDFName("Extensions"), extensions);
                            modificado = true;
                        }

                        if (extensions.getItem("ESIC") == null) {
                            extensions.setItem(COSName.getPDFName("ESIC"), criarDicionarioExtensao(COSInteger.TWO));
                            modificado = true;
                        }

                        if (perfilPolitica == Perfil.ADRA && extensions.getItem("PBAD") == null) {
                            extensions.setItem(COSName.getPDFName("PBAD"), criarDicionarioExtensao(COSInteger.ONE));
                            modificado = true;
                        }

                        // The flag is true only when something was added, so an existing
                        // Extensions dictionary that already had every entry is not rewritten.
                        extensions.setNeedToBeUpdated(modificado);
                    }

                    // Has to run before addSignatureToDocument: when signing time is included it
                    // sets pdf.data, which montarTextoAssinatura reads for the date line of the
                    // visible appearance.
                    PDSignature signature = criarAssinatura(pdf, bgDocument, tipoRestricao, i);
                    // Reserves 7000 bytes for the signature contents; checkSignatureSize enforces
                    // the same limit when the real signature arrives, and
                    // computeSignatureIdentifier derives this size back from the byte range.
                    SignatureOptions options;
                    (options = new SignatureOptions()).setPreferredSignatureSize(7000);
                    // The signature is passed twice, once to be added and once as the source of
                    // the ModDate that atualizarInformacoes writes.
                    this.addSignatureToDocument(pdf, signatureValues, isApenasUmPdf, i, fileStream, configDoc, documentoPdf, bgDocument, signature, options, signature);
                } catch (IOException e) {
                    // Any failure makes the context delete its files before the exception leaves;
                    // an IOException is wrapped with the write-error key, while an ExcecaoPDF is
                    // rethrown unchanged.
                    pdf.apagarArquivos();
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
                } catch (ExcecaoPDF e) {
                    pdf.apagarArquivos();
                    throw e;
                }
            }

            // Hashes are in content order, matching the byte ranges and temporary files appended
            // to pdf during the loop.
            return signatureValues;
        }
    }

    /**
     * Sets the visual signature and its page on options: a named field's widget rectangle and page
     * are used when they resolve, otherwise computeImageRectangle places the box on the configured
     * page. Any failure, including the size check, is wrapped with the visible-signature key.
     */
    private void configureVisibleSignature(ContextoAssinaturaPDF pdf, int signingIndex, PDDocument originalDocument, SignatureOptions options, ConfiguracaoDocumento configuracaoDocumento) throws ExcecaoPDF {
        ConfiguracaoImagem config = configuracaoDocumento.getConfiguracaoImagemAssinatura();
        // obterPaginaImagem returns a 1-based page number, hence the minus one for PDFBox's
        // 0-based getPage.
        int page = obterPaginaImagem(config, originalDocument.getNumberOfPages());
        PDPage firstPage = originalDocument.getPage(page - 1);
        PDRectangle rectangle = null;

        try {
            if (configuracaoDocumento.getCampoAssinatura() != null && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
                // A field that cannot be resolved gives a null rectangle and so falls back to
                // computed placement; the page follows the field's widget whenever it can be
                // found.
                rectangle = this.getFieldRectangle(originalDocument, configuracaoDocumento.getCampoAssinatura());
                String campoAssinatura = configuracaoDocumento.getCampoAssinatura();
                configuracaoDocumento.getConfiguracaoImagemAssinatura();
                page = this.getFieldPageNumber(originalDocument, campoAssinatura, page);
            }

            if (rectangle == null) {
                rectangle = this.computeImageRectangle(config, firstPage.getMediaBox(), firstPage.getRotation());
                // The configured size is checked only for computed placement; a rectangle taken
                // from an existing field is used whatever size is configured.
                if (config.getLarguraPontosPDF() <= 0.0F || config.getAlturaPontosPDF() <= 0.0F) {
                    throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", new Object[]{config.getLarguraMilimetros(), config.getAlturaMilimetros()});
                }
            }

            InputStream signatureImageStream = this.buildAppearanceStream(pdf, configuracaoDocumento, config, firstPage, signingIndex, rectangle);
            options.setVisualSignature(signatureImageStream);
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel", e);
        }

        // Placed after the try so it also takes the page resolved from the field.
        options.setPage(page - 1);
    }

    /**
     * Builds a throwaway one-page document holding an AcroForm with a single signature field whose
     * widget has rect and a normal appearance stream, draws background, image and text into that
     * stream, and returns the saved bytes. PDFBox reads these bytes through
     * SignatureOptions.setVisualSignature as the template for the real signature's appearance.
     */
    private InputStream buildAppearanceStream(ContextoAssinaturaPDF pdf, ConfiguracaoDocumento configuracaoDocumento, ConfiguracaoImagem config, PDPage originalPage, int signingIndex, PDRectangle rect) throws IOException, ExcecaoPDF {
        PDDocument tempDocument = new PDDocument();
        // The template page copies the original media box, so the widget rectangle keeps the same
        // page coordinates as in the real document.
        PDPage templatePage = new PDPage(originalPage.getMediaBox());
        tempDocument.addPage(templatePage);
        PDAcroForm acroForm = new PDAcroForm(tempDocument);
        tempDocument.getDocumentCatalog().setAcroForm(acroForm);
        PDSignatureField signatureField;
        (signatureField = new PDSignatureField(acroForm)).setPartialName(configuracaoDocumento.getCampoAssinatura());
        // A newly created signature field comes with one widget, which receives the rectangle and
        // the appearance below.
        PDAnnotationWidget widget = signatureField.getWidgets().get(0);
        List<PDField> acroFormFields = acroForm.getFields();
        // The SignaturesExist and AppendOnly flags are set on the template's form, and the form
        // dictionary is made direct so it is written inline in the template.
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        acroForm.getCOSObject().setDirect(true);
        acroFormFields.add(signatureField);
        widget.setRectangle(rect);
        PDStream stream = new PDStream(tempDocument);
        PDFormXObject form = new PDFormXObject(stream);
        PDResources res = new PDResources();
        form.setResources(res);
        form.setFormType(1);
        // The BBox starts at 0,0 with the widget's size, so everything below draws in box-local
        // coordinates; for a 200 x 80 widget the drawable area runs from 0,0 to 200,80.
        PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        form.setBBox(bbox);
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
        appearance.setNormalAppearance(appearanceStream);
        widget.setAppearance(appearance);
        PDPageContentStream cosStream = new PDPageContentStream(tempDocument, appearanceStream);
        float width = bbox.getWidth();
        float height = bbox.getHeight();
        int rotacao = originalPage.getRotation();
        double relacaoConteudo = config.getProporcaoImagem();
        // When the image takes the whole area (ratio 1 or more) the text configuration is dropped;
        // this changes the caller's ConfiguracaoImagem, so later documents using the same object
        // also lose their text.
        if (relacaoConteudo >= 1.0 && config.getImagem() != null) {
            config.setConfiguracaoTexto((ConfiguracaoTexto)null);
        }

        // Split of the area between the image (or signer name) and the text block
        float imageWidth = (float)((double)width * relacaoConteudo);
        // The default split is side by side: the image area takes ratio times the width and the
        // text the rest. With width 200 and ratio 0.3 the image gets 0..60 and the text starts at
        // offset 60 with width 140; an inverted image moves the text to 0 and the image to 140.
        float imageHeight = height;
        float imageOffset = 0.0F;
        float textOffset = imageWidth;
        float textWidth = width - imageWidth;
        float textHeight = height;
        ConfiguracaoTexto signatureConfig = config.getConfiguracaoTexto();
        // posicaoX is 1 for a right or left border placement, where the content is drawn turned,
        // and 0 for every other placement.
        int posicaoX = (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) ? 1 : 0;
        if (config.isImagemInvertida()) {
            textOffset = 0.0F;
            imageOffset = textWidth;
        }

        // These rotation and border combinations stack the two areas: the image gets ratio times
        // the height and the text the rest, starting at the image height. Height 100 with ratio
        // 0.4 gives image height 40, text offset 40 and text height 60; inverted, the text starts
        // at 0 and the image at 60.
        if (rotacao == 0 && posicaoX != 0 || rotacao == 90 && posicaoX == 0) {
            imageWidth = width;
            imageHeight = (float)((double)height * relacaoConteudo);
            imageOffset = 0.0F;
            textOffset = imageHeight;
            textWidth = width;
            textHeight = height - imageHeight;
            if (config.isImagemInvertida()) {
                textOffset = 0.0F;
                imageOffset = textHeight;
            }
        } else if (rotacao == 90 && posicaoX != 0 || rotacao == 180 && posicaoX == 0) {
            imageHeight = height;
            textOffset = 0.0F;
            textHeight = height;
            imageOffset = textWidth;
            if (config.isImagemInvertida()) {
                imageOffset = 0.0F;
                textOffset = imageWidth;
            }
        } else if (rotacao == 180 && posicaoX != 0 || rotacao == 270 && posicaoX == 0) {
            imageWidth = width;
            imageHeight = (float)((double)height * relacaoConteudo);
            textOffset = 0.0F;
            textWidth = width;
            imageOffset = textHeight = height - imageHeight;
            if (config.isImagemInvertida()) {
                imageOffset = 0.0F;
                textOffset = imageHeight;
            }
        }

        // A dedicated background image wins; otherwise the signature image itself becomes the
        // background when isImagemFundo is set.
        FileHandlerOutputStream configImg = null;
        if (config.getImagemDeFundoAsFileHandler() != null) {
            configImg = config.getImagemDeFundoAsFileHandler();
        } else if (config.isImagemFundo() && config.getImagemAsFileHandler() != null) {
            configImg = config.getImagemAsFileHandler();
        }

        // The background is drawn first and over the whole box, so the image and text drawn
        // afterwards appear on top of it.
        if (configImg != null) {
            PDImageXObject backgroundImage;
            try {
                backgroundImage = PDImageXObject.createFromFileByContent(configImg.getFile(), tempDocument);
            } catch (IllegalArgumentException e) {
                // createFromFileByContent rejects unsupported image formats with
                // IllegalArgumentException; the content stream is closed before either error is
                // raised.
                cosStream.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                cosStream.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }

            drawImage(cosStream, backgroundImage, width, height, 0.0F, config, rotacao);
        }

        // The drawing cases are tried in order and only one runs. Here the signature image and the
        // text share the box according to the split above; a ratio of 0 skips every image case and
        // ends in the text-only case.
        if (config.getImagemAsFileHandler() != null && !config.isImagemFundo() && signatureConfig != null && relacaoConteudo != 0.0) {
            PDImageXObject signatureImage;
            try {
                signatureImage = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), tempDocument);
            } catch (IllegalArgumentException e) {
                cosStream.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                cosStream.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }

            drawImage(cosStream, signatureImage, imageWidth, imageHeight, imageOffset, config, rotacao);
            String mainText = montarTextoAssinatura(pdf, signatureConfig, signingIndex, relacaoConteudo);
            drawWrappedText(cosStream, mainText, textWidth, textHeight, textOffset, config, rotacao);
        } else if (config.getImagemAsFileHandler() != null && !config.getImagemAsFileHandler().equals(configImg) && relacaoConteudo != 0.0) {
            PDImageXObject secondaryImage;
            try {
                secondaryImage = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), tempDocument);
            } catch (IllegalArgumentException e) {
                cosStream.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                cosStream.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }

            drawImage(cosStream, secondaryImage, width, height, 0.0F, config, rotacao);
        } else if (signatureConfig != null && signatureConfig.isIncluirNomeSignatario() && signatureConfig.isTextoPresente() && relacaoConteudo != 0.0) {
            drawWrappedText(cosStream, pdf.getCertificado().getAssuntoCN(), imageWidth, imageHeight, imageOffset, config, rotacao);
            String fallbackText = montarTextoAssinatura(pdf, signatureConfig, signingIndex, relacaoConteudo);
            drawWrappedText(cosStream, fallbackText, textWidth, textHeight, textOffset, config, rotacao);
        } else if (signatureConfig != null) {
            drawWrappedText(cosStream, montarTextoAssinatura(pdf, signatureConfig, signingIndex, relacaoConteudo), width, height, 0.0F, config, rotacao);
        }

        // Closed before saving so the drawing operators are flushed into the appearance stream
        // that the saved template carries.
        cosStream.close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        tempDocument.save(baos);
        // The whole template is held in memory and returned as a fresh stream over those bytes.
        return new ByteArrayInputStream(baos.toByteArray());
    }


    /**
     * Writes text in black, wrapped to the given area, starting at offset margin inside the box,
     * after applyTextRotation has turned the coordinate system to match page rotation and border
     * placement. Every caller checks the text configuration for null before calling, which this
     * method needs since it reads the font settings unconditionally.
     */
    private static void drawWrappedText(PDPageContentStream contentStream, String text,
            float contentWidth, float contentHeight, float margin,
            ConfiguracaoImagem configuracaoImagem,
            int rotacaoPaginaGraus) throws IOException {

        ConfiguracaoTexto configuracaoTexto = configuracaoImagem.getConfiguracaoTexto();
        // Border placements draw the box turned, so this flag drives both the size swap and the
        // choice of rotation below.
        boolean posicaoBordaVertical = PosicaoBorda.BORDA_DIREITA == configuracaoImagem.getPosicaoBorda()
                || PosicaoBorda.BORDA_ESQUERDA == configuracaoImagem.getPosicaoBorda();
        boolean possuirRotacaoTexto = configuracaoTexto != null && configuracaoTexto.getRotacaoTexto() != null;

        // Saves the graphics state so the rotation set here does not leak into later drawing on
        // the same stream; it is restored at the end.
        contentStream.saveGraphicsState();

        float largura = contentWidth;
        float altura = contentHeight;

        // When the text runs along the other axis, width and height are swapped before wrapping: a
        // 60 x 200 area on an unrotated page with a right border is wrapped as 200 wide and 60
        // tall.
        if ((posicaoBordaVertical && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))
                || (!posicaoBordaVertical && !possuirRotacaoTexto && (rotacaoPaginaGraus == 90 || rotacaoPaginaGraus == 270))
                || (possuirRotacaoTexto && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))) {
            largura = contentHeight;
            altura = contentWidth;
        }

        // The rotation is applied before the text is positioned, so the start offset below is
        // measured in the rotated frame.
        applyTextRotation(contentStream, rotacaoPaginaGraus, posicaoBordaVertical,
                configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS, largura, altura,
                contentHeight, margin, configuracaoTexto.getRotacaoTexto());

        // The configured family resolves to one of PDFBox's PDType1 standard fonts.
        PDType1Font fonte = configuracaoTexto.getFamiliaFonte().getFamiliaFonte();

        List<String> lines;

        TextWrapper textWrapper;

        // A configured font size of 0 selects the automatic sizing branch below.
        textWrapper = new TextWrapper(largura, altura, fonte, configuracaoTexto.getTamanhoFonte(), text);

        // Dynamic font size mode
        if (textWrapper.fontSize == 0) {
            // Start from the available height as the font size
            textWrapper.fontSize = (int) textWrapper.height;
            // Automatic sizing starts from the full available height as the size; setFont below
            // reads textWrapper.fontSize after this call, so the value the wrapper leaves there is
            // the one drawn.
            lines = textWrapper.wrapLines(true, true);
        } else {
            // When using a fixed font size, simply wrap the text using the specified font
            // size
            lines = textWrapper.wrapLines(false, false);
        }
        // Adjust leading to obtain a 1 pt spacing between lines
        final float leading = textWrapper.fontSize + 1F;

        // The first baseline sits one font size below the top of the area: with altura 80 and size
        // 10 the text starts at y 70 and x equal to margin, and each later line moves down by the
        // leading of size plus 1.
        contentStream.beginText();
        contentStream.setFont(fonte, textWrapper.fontSize);
        contentStream.setNonStrokingColor(Color.BLACK);
        contentStream.newLineAtOffset(margin, altura - textWrapper.fontSize);

        contentStream.setLeading(leading);

        // Every line but the last is followed by newLine, so there is no trailing line feed; an
        // empty list draws nothing inside the text block.
        int i = 0;
        while (i < lines.size() - 1) {
            contentStream.showText(lines.get(i));
            contentStream.newLine();
            i++;
        }
        if (!lines.isEmpty())
            contentStream.showText(lines.get(lines.size() - 1));

        contentStream.endText();

        contentStream.restoreGraphicsState();

    }

    /**
     * Applies one transform chosen from page rotation, border placement, image rotation direction
     * and optional text rotation. getRotateInstance(theta, tx, ty) turns the frame and puts its
     * origin at tx,ty, so each case brings the turned text area back over the box; rotations other
     * than 0, 90, 180 and 270 apply nothing.
     */
    private static void applyTextRotation(PDPageContentStream contentStream, int rotacaoPaginaGraus,
            boolean isPosicaoBordaVertical, boolean possuirRotacaoHorario,
            float largura, float altura, float contentHeight,
            float margin, RotacaoTexto rotacaoTexto) throws IOException {
        switch (rotacaoPaginaGraus) {
            case 90:
            case 270:
                if (isPosicaoBordaVertical) {
                    // Border on a 90 or 270 page: a half turn only for counter-clockwise image
                    // rotation at 90 or clockwise at 270; the other combinations leave the frame
                    // as it is.
                    if (!possuirRotacaoHorario && rotacaoPaginaGraus == 90
                            || possuirRotacaoHorario && rotacaoPaginaGraus == 270)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin * 2f, altura));
                } else if (null != rotacaoTexto) {
                    // Explicit text rotation on a 90 or 270 page: a half turn when it opposes the
                    // page rotation, otherwise only a shift by -margin along x and margin along y.
                    if ((rotacaoPaginaGraus == 270 && rotacaoTexto == RotacaoTexto.HORARIO_90_GRAUS)
                            || rotacaoPaginaGraus == 90 && rotacaoTexto == RotacaoTexto.ANTI_HORARIO_90_GRAUS)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin,
                                altura + margin));
                    else
                        contentStream.transform(Matrix.getTranslateInstance(-margin, margin));
                } else {
                    // No border and no text rotation: a quarter turn following the page, placed at
                    // altura along x for 90, or at the width plus twice the margin along y for
                    // 270.
                    if (rotacaoPaginaGraus == 90)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura, 0F));
                    else
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), 0F, largura + margin * 2f));
                }
                break;
            case 0:
            case 180:
                if (isPosicaoBordaVertical) {
                    // Border on an upright or upside-down page: a -90 degree turn for clockwise
                    // image rotation at 0 or counter-clockwise at 180, otherwise +90 degrees
                    // placed at altura.
                    if ((possuirRotacaoHorario && rotacaoPaginaGraus == 0)
                            || (!possuirRotacaoHorario && rotacaoPaginaGraus == 180))
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), 0F, contentHeight + margin * 2f));
                    else
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura, 0F));
                } else {
                    // Explicit text rotation on a 0 or 180 page: +90 degrees for clockwise at 180
                    // or counter-clockwise at 0, otherwise -90 degrees; both pivots include the
                    // margin.
                    if (null != rotacaoTexto) {
                        if ((rotacaoPaginaGraus == 180 && rotacaoTexto == RotacaoTexto.HORARIO_90_GRAUS)
                                || (rotacaoPaginaGraus == 0 && rotacaoTexto == RotacaoTexto.ANTI_HORARIO_90_GRAUS))
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura + margin,
                                    -margin));
                        else
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), margin,
                                    contentHeight + margin));
                    } else {
                        // Plain text on a 180 page gets a half turn so it reads upright; on a 0
                        // page no transform is applied.
                        if (rotacaoPaginaGraus == 180)
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin * 2f,
                                    altura));
                    }
                }
                break;
        }

    }

    /**
     * Draws the image scaled to fit a width x contentHeight area, centred, at offset margin,
     * turned to match page rotation and border placement, inside a saved graphics state. Rotations
     * other than 0, 90, 180 and 270 skip the transform and draw at pixel size from the origin; an
     * IOException closes the whole content stream before being rethrown.
     */
    private static void drawImage(PDPageContentStream contentStream, PDImageXObject imagem, float width,
            float contentHeight, float margin, ConfiguracaoImagem configuracaoImagem, int rotacaoPaginaGraus)
            throws IOException, ExcecaoPDF {
        contentStream.saveGraphicsState();
        float scale = 0, dx = 0, dy = 0;

        // Parâmetros para caso o conteudo da imagem deva ser escalado para a rotação indicada
        float largura_imagem = 0;
        float altura_imagem = 0;

        boolean isPosicaoBordaVertical = PosicaoBorda.BORDA_DIREITA == configuracaoImagem.getPosicaoBorda()
                || PosicaoBorda.BORDA_ESQUERDA == configuracaoImagem.getPosicaoBorda();

        // When the image is drawn a quarter turn from its own orientation, its width and height
        // are swapped before the fit is computed.
        if ((isPosicaoBordaVertical && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))
                || ((rotacaoPaginaGraus == 90 || rotacaoPaginaGraus == 270) && isPosicaoBordaVertical == false)) {
            largura_imagem = imagem.getHeight();
            altura_imagem = imagem.getWidth();
        } else {
            largura_imagem = imagem.getWidth();
            altura_imagem = imagem.getHeight();
        }
        // Uniform scale that fits the whole image: a 100 x 50 area with a 400 x 100 image gives
        // min(0.25, 0.5) = 0.25, so the image becomes 100 x 25, and dx = 0 and dy = 12.5 centre
        // it.
        scale = Math.min(width / largura_imagem, contentHeight / altura_imagem);
        dx = centerOffset(largura_imagem, scale, width);
        dy = centerOffset(altura_imagem, scale, contentHeight);

        boolean possuirRotacaoHorario = configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS ? true
                : false;

        try {

            switch (rotacaoPaginaGraus) {
                case 0:
                case 180:
                    // Border on an upright or upside-down page: a quarter turn pivoting on the
                    // centring offsets and margin, chosen by image rotation direction, followed by
                    // the uniform scale.
                    if (isPosicaoBordaVertical == true) {
                        if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 180)
                                || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 0)) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy + margin));
                        } else {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin));
                        }
                        contentStream.transform(Matrix.getScaleInstance(scale, scale));
                    } else {
                        // No border: upside-down pages first get a half turn, then one matrix
                        // scales the image and moves it to dx + margin, dy.
                        if (rotacaoPaginaGraus == 180)
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2f,
                                    contentHeight));
                        contentStream.transform(new Matrix(scale, 0, 0, scale, dx + margin, dy));
                    }
                    break;
                case 90:
                case 270:
                    // Border on a 90 or 270 page: either no turn or a half turn depending on the
                    // image rotation direction, then the uniform scale.
                    if (isPosicaoBordaVertical == true) {
                        if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 90)
                                || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 270)) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), dx + margin, dy));
                        } else {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), width - dx + margin, contentHeight - dy));
                        }
                        contentStream.transform(Matrix.getScaleInstance(scale, scale));
                    } else {
                        // No border on a 90 or 270 page: a quarter turn following the page, then a
                        // matrix that scales and shifts the image by margin along the turned x
                        // axis.
                        if (rotacaoPaginaGraus == 90) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy));
                        } else {
                            contentStream.transform(
                                    Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin * 2f));
                        }
                        contentStream.transform(new Matrix(scale, 0, 0, scale, margin, 0));
                    }
                    break;
            }

            // Drawn at its pixel size; the transforms above give its final size and position.
            contentStream.drawImage(imagem, 0, 0, imagem.getWidth(), imagem.getHeight());
            contentStream.restoreGraphicsState();
        } catch (IOException e) {
            contentStream.close();
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
        }
    }

    /**
     * Performs the same transforms as the switch inside drawImage, taking the already computed
     * scale and centring offsets as arguments; rotations other than the four listed change
     * nothing.
     */
    private static void applyImageRotation(PDPageContentStream contentStream, int rotacaoPaginaGraus,
            boolean isPosicaoBordaVertical, boolean possuirRotacaoHorario, float scale, float dx, float dy,
            float margin, float contentHeight, float width) throws IOException {
        switch (rotacaoPaginaGraus) {
            case 0:
            case 180:
                if (isPosicaoBordaVertical == true) {
                    if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 180)
                            || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 0)) {
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy + margin));
                    } else {
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin));
                    }

                    contentStream.transform(Matrix.getScaleInstance(scale, scale));
                } else {
                    if (rotacaoPaginaGraus == 180)
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2f, contentHeight));

                    contentStream.transform(new Matrix(scale, 0, 0, scale, dx + margin, dy));
                }
                break;
            case 90:
            case 270:
                if (isPosicaoBordaVertical == true) {
                    if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 90)
                            || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 270)) {
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), dx + margin, dy));
                    } else {
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(180), width - dx + margin, contentHeight - dy));
                    }
                    contentStream.transform(Matrix.getScaleInstance(scale, scale));
                } else {
                    if (rotacaoPaginaGraus == 90)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy));
                    else
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin * 2f));

                    contentStream.transform(new Matrix(scale, 0, 0, scale, margin, 0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Space left on each side when an object scaled by scale is centred: container 50 with an
     * object of 100 at scale 0.25 gives (50 - 25) / 2 = 12.5.
     */
    private static float centerOffset(float objectSize, float scale, float containerSize) {
        return (containerSize - objectSize * scale) / 2F;
    }

    /**
     * Returns the first widget's rectangle of the named field, or null when the document has no
     * form, the field is missing or any other step throws; callers then fall back to computed
     * placement.
     */
    private static PDRectangle getFieldRectangle(PDDocument document, String fieldName) {
        try {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            PDField field = acroForm.getField(fieldName);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            return widget.getRectangle();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the 1-based page of the field's first widget by looking its page up in the page
     * tree, or defaultPage when any step throws.
     */
    private static int getFieldPageNumber(PDDocument document, String fieldName, int defaultPage) {
        try {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            PDField field = acroForm.getField(fieldName);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            PDPage page = widget.getPage();
            // indexOf is 0-based, so one is added to match obterPaginaImagem's numbering.
            int index = document.getDocumentCatalog().getPages().indexOf(page);
            return index + 1;
        } catch (Exception e) {
            return defaultPage;
        }
    }

    /**
     * Draws the configured image onto every page, or onto the single page chosen by
     * obterPaginaImagem, then moves the result into a new FileHandlerOutputStream. The file behind
     * the handle passed in is deleted or queued for deletion, so only the returned handle stays
     * usable; any failure is wrapped with the image key.
     */
    private FileHandlerOutputStream stampPdf(FileHandlerOutputStream fileHandler,
            ConfiguracaoImagem configuracaoImagem) throws ExcecaoPDF {
        try {
            InputStream pdfInputStream = fileHandler.getInputStream();
            // Temp-file-only memory keeps the document's working buffers on disk instead of the
            // heap while pages are edited.
            PDDocument document = PDDocument.load(pdfInputStream, MemoryUsageSetting.setupTempFileOnly());
            File pdfSalvo = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
            try {

            if (configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
                for (PDPage page : document.getPages()) {
                    drawImageOnPage(configuracaoImagem, document, page);
                }
            } else {
                int targetPageNumber = obterPaginaImagem(configuracaoImagem, document.getNumberOfPages());
                PDPage page = document.getPages().get(targetPageNumber - 1);
                drawImageOnPage(configuracaoImagem, document, page);
            }

            document.save(pdfSalvo);
            } finally {
                // Document and input stream are closed even when drawing fails, before the file
                // they read from is deleted.
                document.close();
                pdfInputStream.close();
            }
            fileHandler.closeQuietly();

            // If the source file cannot be deleted now, it is queued for removal when the JVM
            // exits.
            if (fileHandler.getFile().exists()) {
                if (!fileHandler.getFile().delete()) {
                    fileHandler.getFile().deleteOnExit();
                }
            }

            // The saved copy is streamed into a fresh handle and the intermediate temporary file
            // is then removed the same way.
            InputStream tempStream = new TempFileInputStream(pdfSalvo);
            FileHandlerOutputStream novoFileHandler = new FileHandlerOutputStream("bry-pdf-");
            IOUtils.copyLarge(tempStream, novoFileHandler);
            tempStream.close();
            if (!pdfSalvo.delete()) {
                pdfSalvo.deleteOnExit();
            }
            tempStream.close();

            return novoFileHandler;
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", e);
        }
    }

/**
 * Desenha a imagem visivel da assinatura e o texto informativo.
 */


	private FileHandlerOutputStream applyVisibleImage(FileHandlerOutputStream outputStream, ConfiguracaoImagem configuracaoImagem, ContextoAssinaturaPDF contexto, int assinatura) throws ExcecaoPDF {
		// Repeats the visible signature on every page except the one obterPaginaImagem picks,
		// which receives the real signature widget later, by appending drawing to each page's own
		// content. The layout mirrors buildAppearanceStream, shifted to the computed rectangle's
		// lower-left corner, and the rewritten PDF replaces outputStream the same way stampPdf
		// does.
		try {
			// Carrega PDF a partir do arquivo temporario
			InputStream bsInputStream;
			PDDocument document = PDDocument.load( (bsInputStream = outputStream.getInputStream()), MemoryUsageSetting.setupTempFileOnly() );
			// For the all-pages option this resolves through the link setting to the first or the
			// last page.
			int pagina = obterPaginaImagem(configuracaoImagem, document.getNumberOfPages());
			File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			int i = 1;
			for (PDPage pdPage : document.getPages() ) {			
			
				// Aplica em todas as paginas exceto a indicada
				if (i != pagina) {
					// Captura o retangulo da imagem
					PDRectangle rect = computeImageRectangle(configuracaoImagem, pdPage.getMediaBox(), pdPage.getRotation());
					// rect keeps the page position used by the translations below, while this
					// origin-based copy provides only the width and height of the box.
					PDRectangle resultadoRetangulo = new PDRectangle(rect.getWidth(), rect.getHeight());
					// Inicia o contentStream para aplicar a nova imagem e as alterações no PDF 
					PDPageContentStream contentStream = new PDPageContentStream(document, pdPage, PDPageContentStream.AppendMode.APPEND, true, true);
					// The content stream opened above appends with compression and resets the
					// graphics context, so the new drawing follows the existing content without
					// inheriting its transforms.
					float imageWidth = resultadoRetangulo.getWidth();
					float imageHeight = resultadoRetangulo.getHeight();
					int pageRotation = pdPage.getRotation();
					PDImageXObject identificadorImagem = null;
					
				// Cálculo tamanho da imagem
					// Tamanho da imagem (percentual em relacao ao tamanho total da assinatura visivel)
					float widthSignatureImage = imageWidth;
					float heightSignatureImage = imageHeight;

					float heightDimensionProportionImage2 = 0;
					
					// The ratio is read for every page, and when it is 1 or more with an image
					// present the text configuration is cleared on the shared object, which also
					// affects later pages and calls.
					double sizePercentVisibleImages = configuracaoImagem.getProporcaoImagem();
					
					// Se a imagem ocupa toda a assinatura, o texto nao e incluido
					if(sizePercentVisibleImages >= 1 && configuracaoImagem.getImagem() != null) {
						configuracaoImagem.setConfiguracaoTexto(null);
					}
					
					// Criação das variaveis objetivando definir o espaço que o texto irá utilizar.
					widthSignatureImage = (float) (widthSignatureImage * sizePercentVisibleImages);
					// heightDimensionProportionImage2 is the offset later handed to
					// drawWrappedText and widthPositionImage the one handed to drawImage; by
					// default the text begins where the image area ends.
					heightDimensionProportionImage2 = widthSignatureImage;
					
					/* Mudando altura e largura do texto para as dimensões restantes da assinatura.
					 * Caso tenha imagem, o texto irá ocupar o restante da assinatura */
					float widthPositionText = imageWidth - widthSignatureImage;
					float heightizePercentText = imageHeight;
					
					float widthPositionImage = 0;
					ConfiguracaoTexto config = configuracaoImagem.getConfiguracaoTexto();
					boolean pageWithBorder;
					if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
						pageWithBorder = true;																	
					}else {
						pageWithBorder = false;
					}
					
					// Imagem invertida: o texto vem antes da imagem
					if(configuracaoImagem.isImagemInvertida()) {
						heightDimensionProportionImage2 = 0;
						widthPositionImage = widthPositionText;
					}
					
					// Divisao vertical entre imagem e texto, texto acima da imagem
					if(pageRotation == 0 && pageWithBorder|| pageRotation == 90 && !pageWithBorder) {
	
						// Stacked layout: the image height is ratio times the box height and the
						// text fills the remainder, as in buildAppearanceStream.
						widthSignatureImage = imageWidth;
						heightSignatureImage = (float) (heightSignatureImage * sizePercentVisibleImages);
						
						widthPositionImage = 0;
						heightDimensionProportionImage2 = heightSignatureImage;
						
						widthPositionText = imageWidth;
						heightizePercentText = imageHeight - heightSignatureImage;	
						
						if(configuracaoImagem.isImagemInvertida()) {
							heightDimensionProportionImage2 = 0;
							widthPositionImage = heightizePercentText;
						}							
					}
					// Divisao horizontal entre imagem e texto, imagem a direita do texto
					else if(pageRotation == 90 && pageWithBorder || pageRotation == 180 && !pageWithBorder) {
						// Side by side with the text first: text offset 0 and image offset equal
						// to the text width, swapped when the image is inverted.
						heightSignatureImage = imageHeight;
						heightDimensionProportionImage2 = 0;
						heightizePercentText = imageHeight;

						widthPositionImage = widthPositionText;
						if(configuracaoImagem.isImagemInvertida()) {
							widthPositionImage = 0;
							heightDimensionProportionImage2 = widthSignatureImage;
						}
					}					
					// Divisao vertical entre imagem e texto, imagem acima do texto
					else if(pageRotation == 180 && pageWithBorder || pageRotation == 270 && !pageWithBorder) {
						// Stacked with the image offset by the text height, or the text offset by
						// the image height when inverted.
						widthSignatureImage = imageWidth;
						heightSignatureImage = (float) (heightSignatureImage * sizePercentVisibleImages);						
						heightDimensionProportionImage2 = 0;
											
						widthPositionText = imageWidth;
						heightizePercentText = imageHeight - heightSignatureImage;
						widthPositionImage = heightizePercentText;
						if(configuracaoImagem.isImagemInvertida()) {
							widthPositionImage = 0;
							heightDimensionProportionImage2 = heightSignatureImage;
						}							
					}	

					FileHandlerOutputStream imageToBeFiled = null;	
					// Same background choice as buildAppearanceStream: a dedicated background
					// image first, else the signature image when it is marked as background.
					if(configuracaoImagem.getImagemDeFundoAsFileHandler() != null) {
						imageToBeFiled = configuracaoImagem.getImagemDeFundoAsFileHandler();
					}else if(configuracaoImagem.isImagemFundo() && configuracaoImagem.getImagemAsFileHandler() != null) {
						imageToBeFiled = configuracaoImagem.getImagemAsFileHandler();
					} 
					
					// Inclusao da imagem de fundo no PDF
					if(imageToBeFiled != null) {
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(imageToBeFiled.getFile(), document);
						} catch (IllegalArgumentException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}						
						// Every drawing block is framed by save and restore and starts with a move
						// to the rectangle's lower-left corner, so drawImage and drawWrappedText
						// can work in box-local coordinates.
						contentStream.saveGraphicsState();
						contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
						drawImage(contentStream, identificadorImagem, imageWidth, imageHeight, 0, configuracaoImagem,pageRotation);
				    	contentStream.restoreGraphicsState();
					}
						
					// Inclusao da imagem da assinatura no PDF
					if( configuracaoImagem.getImagemAsFileHandler() != null && !configuracaoImagem.isImagemFundo() && config != null && sizePercentVisibleImages != 0){
						
						// Image and text, each in its own area computed above.
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
						} catch (IllegalArgumentException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}
			    
				    	contentStream.saveGraphicsState();

				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));			
						drawImage(contentStream, identificadorImagem, widthSignatureImage, heightSignatureImage, widthPositionImage, configuracaoImagem,
								pageRotation);
				    	drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), widthPositionText, heightizePercentText, heightDimensionProportionImage2, configuracaoImagem,
								pageRotation);
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
				    	contentStream.restoreGraphicsState();
					} 
					
					// Inclusao da imagem no PDF
					else if (configuracaoImagem.getImagemAsFileHandler() != null && !configuracaoImagem.getImagemAsFileHandler().equals(imageToBeFiled) && sizePercentVisibleImages != 0) {
						
						// Image alone over the whole box, skipped when it is the same file already
						// drawn as background.
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
						} catch (IllegalArgumentException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}
			    
				    	contentStream.saveGraphicsState();
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));			
						drawImage(contentStream, identificadorImagem, imageWidth, imageHeight, 0, configuracaoImagem,pageRotation);
				    	contentStream.restoreGraphicsState();
					}
					
					// Inclusao do texto da assinatura do certificado no PDF
					 else if(config != null && config.isIncluirNomeSignatario() && config.isTextoPresente() && sizePercentVisibleImages != 0) {					
						
						// The certificate's CN in the image area and the assembled text in the
						// text area.
						contentStream.saveGraphicsState();
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));	
				    	drawWrappedText(contentStream, contexto.getCertificado().getAssuntoCN(), widthSignatureImage, heightSignatureImage, widthPositionImage, configuracaoImagem, pageRotation);
				    	drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), widthPositionText, heightizePercentText, heightDimensionProportionImage2, configuracaoImagem,
								pageRotation);
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
				    	contentStream.restoreGraphicsState();
					} else if(config != null) {
						// The text alone across the whole box.
						contentStream.saveGraphicsState();
						contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));					
						drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), imageWidth, imageHeight, 0, configuracaoImagem, pageRotation);
				    	contentStream.restoreGraphicsState();
					}
	
					contentStream.close();
				}
			    // Advanced for every page, including the skipped one, so it always equals the
			    // 1-based number of the page just handled.
			    i++;
			}	
			// Saved to a separate temporary file because the source file is still open for reading
			// through bsInputStream.
			document.save( arquivoTemporario );
			document.close();
			bsInputStream.close();
			outputStream.closeQuietly();
	
			if(outputStream.getFile().exists()) {
				// tenta deletar o arquivo
				if(outputStream.getFile().delete() == false) {
					outputStream.getFile().deleteOnExit();
				}
			}
			final InputStream tempInputStream = new TempFileInputStream(arquivoTemporario);
			outputStream = new FileHandlerOutputStream("bry-pdf-");
			IOUtils.copyLarge(tempInputStream, outputStream);
			tempInputStream.close();
			if(arquivoTemporario.delete() == false) {
				arquivoTemporario.deleteOnExit();
			}
			tempInputStream.close();
		} catch (Exception exception) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", exception);	
		}
		return outputStream;
	}

	/**
	 * Appends the configured image to one page, scaled uniformly to fit the rectangle from
	 * computeImageRectangle, centred in it and turned to match page rotation and border setting.
	 * Loading errors become ExcecaoPDF, and an IOException while drawing closes the content stream
	 * before being rethrown.
	 */
	private void drawImageOnPage(ConfiguracaoImagem configuracaoImagem, PDDocument document, PDPage page)
			throws ExcecaoPDF, Exception {
		PDRectangle rect = computeImageRectangle(configuracaoImagem, page.getMediaBox(), page.getRotation());
		
		PDImageXObject pdImage;
		try {
			pdImage = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
		} catch (IllegalArgumentException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
		}
		
		// Append mode with compression and context reset, so the image is placed after the page's
		// existing content without inheriting its transforms.
		PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
		
		float imageWidth = rect.getWidth();
		float imageHeight = rect.getHeight();
    	int pageRotation = page.getRotation();
		
		// A right or left border means the image is drawn turned a quarter turn relative to the
		// page.
		boolean imagemEscalona = configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
		boolean paginaEscalona = pageRotation == 0 || pageRotation == 180;
		
		// Largura e altura da imagem sao trocadas quando ela sera desenhada girada
		boolean paginaOriginal = imagemEscalona ? !paginaEscalona : !(pageRotation == 90 || pageRotation == 270);

		// paginaOriginal decides whether the image keeps its own width and height for the fit:
		// with a border on 90/270 pages, without one on pages that are not 90/270; otherwise the
		// two are swapped.
		float larguraImagem = paginaOriginal ? pdImage.getWidth()  : pdImage.getHeight();
		float alturaImagem  = paginaOriginal ? pdImage.getHeight() : pdImage.getWidth();
		
		// Fit and centre: a 200 x 100 rectangle with a 500 x 500 image gives ratio 0.2, a 100 x
		// 100 image, and translations of 50 and 0.
		float resizeRatio 	= Math.min(imageWidth / larguraImagem, imageHeight / alturaImagem);
		float diffWidth 	= imageWidth - resizeRatio * larguraImagem ;
		float diffHeight 	= imageHeight - resizeRatio * alturaImagem;

		float translateX 	= diffWidth / 2f;
		float translateY 	= diffHeight / 2f;
		
		try {
			// Negative rotations are folded onto their positive equivalents; 0 and any other value
			// use the default branch.
			switch (pageRotation) {
		        case 90:
		        case -270:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() - translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));
		        		else																					
		    		        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        case 180:
		        case -180:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));
		        	else {																					
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		    			else																					
		    		        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() - translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        case -90:
		        case 270:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		    				contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
						else																					
		    				contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));	        			
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        default:
		        	// Upright page without border: only a move to the rectangle corner plus the
		        	// centring offsets before the scale.
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + translateY));
		        		else
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		    		break;
	        }
			// Drawn at pixel size; the scale applied above gives its final size.
			contentStream.drawImage(pdImage, 0, 0, pdImage.getWidth(), pdImage.getHeight());
			contentStream.close();
		} catch(IOException e) {
			contentStream.close();
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);	
		}
	}

/**
 * Especialista no desenho da assinatura visível.
 */



	private void drawSignature(ConfiguracaoImagem imagemAssinatura, PDDocument document, PDPage page,
			ContextoAssinaturaPDF contextoAssinaturaPDF, int nLayer2Count)
					throws ExcecaoPDF, IOException {
		// Draws the visible signature (background, image and text) directly into one page's
		// content at the computed rectangle, with the same area split and drawing cases as
		// buildAppearanceStream; nLayer2Count is passed to montarTextoAssinatura, where it selects
		// the reason and location entries.
		PDRectangle rect = computeImageRectangle(imagemAssinatura, page.getMediaBox(), page.getRotation());
		/*
		 * reconstrói o objeto PDRectangle para garantir que as coordenadas x e y sejam
		 * 0.
		 */
		PDRectangle innerRect = new PDRectangle(rect.getWidth(), rect.getHeight());
		// prepara o conteúdo para a apresentação da assinatura
		PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,
				true, true);
		float outerWidth = innerRect.getWidth();
		float outerHeight = innerRect.getHeight();
		int rotacao = page.getRotation();


		/* proporção da imagem de assinatura com o conteúdo a ser apresentado */
		double proporcaoImagem = imagemAssinatura.getProporcaoImagem();
		/*
		 * se a imagem ocupa toda a área da assinatura e existe imagem, o texto não é
		 * apresentado
		 */
		if (proporcaoImagem >= 1 && imagemAssinatura.getImagem() != null) {
			imagemAssinatura.setConfiguracaoTexto(null);
		}
		/* largura da imagem se existir, na vertical largura da imagem */
		float imageWidth = (float) (outerWidth * proporcaoImagem);
		/* altura da imagem se existir, na vertical altura da imagem */
		float imageHeight = outerHeight;
		/*
		 * valores padrões; ajustados abaixo conforme a rotação da página e a posição da
		 * borda
		 */
		float nLine2Left = 0;
		// imageX is the offset later handed to drawWrappedText and nLine2Left the one handed to
		// drawImage; by default the text begins right after the image area.
		float imageX = imageWidth;
		float text2Width = outerWidth - imageWidth;
		float text2Height = outerHeight;
		ConfiguracaoTexto configuracaoTexto = imagemAssinatura.getConfiguracaoTexto();
		boolean isImageRight = imagemAssinatura.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| imagemAssinatura.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;

		// An inverted image swaps the order: the text starts at 0 and the image after the text
		// width.
		if (imagemAssinatura.isImagemInvertida()) {
			imageX = 0;
			nLine2Left = text2Width;
		}
		// Same three rotation and border cases as buildAppearanceStream; combinations not listed
		// keep the side-by-side split.
		if ((rotacao == 0 && isImageRight) || (rotacao == 90 && !isImageRight)) {

			imageWidth = outerWidth;
			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = (float) (outerHeight * proporcaoImagem);
			// na vertical largura da imagem
			nLine2Left = 0;
			// horizontal altura da imagem
			imageX = imageHeight;
			// largura completa
			text2Width = outerWidth;
			/*
			 * se existir imagem a altura será apenas o restante, caso contrário será toda a
			 * altura
			 */
			text2Height = outerHeight - imageHeight;

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				imageX = 0;
				nLine2Left = text2Height;
			}

		} else if ((rotacao == 90 && isImageRight) || (rotacao == 180 && !isImageRight)) {

			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = outerHeight;
			imageX = 0;
			// altura completa
			text2Height = outerHeight;
			nLine2Left = text2Width;

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				nLine2Left = 0;
				imageX = imageWidth;
			}

		} else if ((rotacao == 180 && isImageRight) || (rotacao == 270 && !isImageRight)) {

			imageWidth = outerWidth;
			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = (float) (outerHeight * proporcaoImagem);
			imageX = 0;
			text2Width = outerWidth;
			nLine2Left = text2Height = outerHeight - imageHeight;

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				nLine2Left = 0;
				imageX = imageHeight;
			}

		}


		/* variável que armazenará o objeto da imagem do PDF a ser apresentado */
		FileHandlerOutputStream fileHandlerOutputStreamImagemFundo = null;
		/* se a imagem de fundo existir */
		if (imagemAssinatura.getImagemDeFundoAsFileHandler() != null) {
			fileHandlerOutputStreamImagemFundo = imagemAssinatura.getImagemDeFundoAsFileHandler();
		}
		/*
		 * se a imagem de fundo não existir porém espera aplicar para a imagem de exibição
		 * da assinatura
		 */
		else if (imagemAssinatura.isImagemFundo() && imagemAssinatura.getImagemAsFileHandler() != null) {
			fileHandlerOutputStreamImagemFundo = imagemAssinatura.getImagemAsFileHandler();
		}
		/* se a variável não estiver nula, devem ser feitas as operações */
		if (fileHandlerOutputStreamImagemFundo != null) {

			/*
			 * objeto de imagem utilizado pelo PDFBox para gerar a imagem do arquivo
			 */
			PDImageXObject imagemXObject;
			try {
				imagemXObject = PDImageXObject.createFromFileByContent(fileHandlerOutputStreamImagemFundo.getFile(),
						document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}

			/* salva o contexto para o desenho da imagem de fundo */
			cs.saveGraphicsState();

			/* realiza a translação do conteúdo para a página do documento */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			/* redimensiona a imagem e rotaciona */
			drawImage(cs, imagemXObject, outerWidth, outerHeight, 0, imagemAssinatura, rotacao);

			/* retorno o restore do conteúdo a ser desenhado */
			cs.restoreGraphicsState();

		}

		/*
		 * se a imagem de exibição da assinatura existir e não for aplicada a imagem de
		 * fundo, porém a configuração foi não nula e que todas informações sejam
		 * colocadas e há uma proporção definida pelo usuario
		 */
		if ((imagemAssinatura.getImagemAsFileHandler() != null) && !imagemAssinatura.isImagemFundo() && (null != configuracaoTexto) && (proporcaoImagem != 0)) {

			/*
			 * objeto da imagem de exibição da assinatura a ser utilizado pelo PDFBox para
			 * aplicação da imagem no documento
			 */
			PDImageXObject imagemXObject;
			/* objeto que representa a imagem de assinatura */
			try {
				imagemXObject = PDImageXObject
						.createFromFileByContent(imagemAssinatura.getImagemAsFileHandler().getFile(), document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}
			cs.saveGraphicsState();
			/*
			 * translada a imagem para a posição onde a assinatura está sendo apresentada
			 * nos dois casos horizontal ou vertical
			 */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			/*
			 * desenha a imagem de exibição da assinatura redimensionada conforme calculado
			 * anteriormente * {@link PDImageXObject}, * desenha o texto do assinante do
			 * texto e de validação, * ainda aplica a rotação do conteúdo caso necessário.
			 */
			drawImage(cs, imagemXObject, imageWidth, imageHeight, nLine2Left, imagemAssinatura, rotacao);
			// The text area receives the certificate-based text, drawn in the same translated
			// frame as the image.
			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), text2Width, text2Height, imageX, imagemAssinatura, rotacao);

			/*
			 * aplica novamente a translação antes de fazer o restore
			 */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			/* aplica o contexto de desenho do contéudo */
			cs.restoreGraphicsState();

		}
		/*
		 * se a imagem de exibição da assinatura existir e não for igual a imagem de
		 * fundo, ou seja, a imagem é apresentada na assinatura porém não o texto
		 */
		else if ((null != imagemAssinatura.getImagemAsFileHandler())
				&& (!imagemAssinatura.getImagemAsFileHandler().equals(fileHandlerOutputStreamImagemFundo))
				&& (proporcaoImagem != 0)) {

			PDImageXObject imagemXObject;

			/* objeto que representa a imagem de assinatura */
			try {
				imagemXObject = PDImageXObject
						.createFromFileByContent(imagemAssinatura.getImagemAsFileHandler().getFile(), document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}
			cs.saveGraphicsState();
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			drawImage(cs, imagemXObject, outerWidth, outerHeight, 0, imagemAssinatura, rotacao);
			cs.restoreGraphicsState();
		}
		/*
		 * se a configuração de texto existir e a opção de imprimir informações do
		 * assinatura estiver selecionada
		 */
		else if ((configuracaoTexto != null) && (configuracaoTexto.isIncluirNomeSignatario())
				&& (configuracaoTexto.isTextoPresente()) && (proporcaoImagem != 0)) {

			cs.saveGraphicsState();

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			drawWrappedText(cs, contextoAssinaturaPDF.getCertificado().getAssuntoCN(), imageWidth, imageHeight, nLine2Left, imagemAssinatura, rotacao);

			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), text2Width, text2Height, imageX, imagemAssinatura, rotacao);

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			cs.restoreGraphicsState();

		}
		/*
		 * se a configuração de texto existir porém a opção de imprimir informações do
		 * assinatura NÃO estiver selecionada
		 */

		else if ((configuracaoTexto != null)) {
			cs.saveGraphicsState();

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), outerWidth, outerHeight, 0, imagemAssinatura, rotacao);
			cs.restoreGraphicsState();
		}

		/* encerra o processo de transferência de conteúdo */
		cs.close();

	}

	/**
	 * Executa a rotação definida na assinatura de acordo com a propriedade.
	 * 
	 * @param stream        contexto de desenho do {@link PDDocument}
	 * @param configuracao  {@link ConfiguracaoImagem} contendo a configuração do
	 *                      desenho.
	 * @param rect          {@link PDRectangle} retângulo a ser utilizado.
	 * @param rotation      int - rotação a ser aplicada.
	 * @param widthImage    float - largura da imagem.
	 * @param yBorda        float - valor da borda do eixo y.
	 * @param xBorda        float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyPageRotation(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, int rotation, float widthImage, float yBorda, float xBorda) throws IOException {
		// The turn is picked by page rotation, with negative values folded onto their positive
		// equivalents, and for border placements the image rotation direction chooses between two
		// turns. Every branch ends with a uniform scale by widthImage, which acts as a scale
		// factor rather than a width.
		switch (rotation) {
		case -180:
		case 180:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + rect.getHeight() + yBorda));
				} else {
					stream.transform(
							Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - xBorda,
									rect.getLowerLeftY() - yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		case 90:
		case -270:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
				} else {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() - yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		case 270:
		case -90:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + yBorda));
				} else {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		default:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + yBorda));
				} else {
					stream.transform(
							Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
									rect.getLowerLeftY() + rect.getHeight() + yBorda));
				}
			} else {
				// Upright page without border: a plain move by the two offsets, no turn.
				stream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + xBorda, rect.getLowerLeftY() + yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		}

	}

	/**
	 * Efetua transformação caso a rotação seja 270.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder270Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Matches the 270 and -90 branch of applyPageRotation; widthImage is the uniform scale
		// applied after the turn.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + xBorda,
					rect.getLowerLeftY() + rect.getHeight() + yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Efetua transformação caso a rotação seja 90.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder90Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Matches the 90 and -270 branch of applyPageRotation; widthImage is the uniform scale
		// applied after the turn.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
					rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() - yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Efetua transformação caso a rotação seja 180.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder180Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Matches the 180 and -180 branch of applyPageRotation; widthImage is the uniform scale
		// applied after the turn.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			} else {
				stream.transform(
						Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - xBorda,
								rect.getLowerLeftY() - yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
					rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Executa condição padrão para as demais rotações.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorderDefaultTransform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Matches the default branch of applyPageRotation; widthImage is the uniform scale applied
		// after the turn or move.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			}
		} else {
			stream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + xBorda, rect.getLowerLeftY() + yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}


/**
 * Responsável pela imagem visível da assinatura no PDF (PDFBox).
 *
 * <p>A geometria do retângulo da imagem considera a rotação da página:</p>
 * <ul>
 *   <li>margem de {@code 1} ponto das bordas quando a posição é por canto;</li>
 *   <li>quando existe posição de borda ({@code PosicaoBorda}), usa borda direita/esquerda/
 *       superior/inferior conforme o valor.</li>
 * </ul>
 */


	/**
	 * Constrói o retângulo (em pontos PDF) da imagem dentro da página, normalizado
	 * considerando a rotação da página.
	 */
	private static PDRectangle computeImageRectangle(ConfiguracaoImagem imagem, PDRectangle size, int rotate) throws ExcecaoPDF {
		// Returns the box as llx, lly, urx, ury in unrotated page coordinates, from the configured
		// size and offsets and either a border placement or a corner. On 90 and 270 pages the
		// configured width runs along the page's y axis and the height along x, with the offsets
		// applied along the turned axes; on 180 they are subtracted. Each case first checks size
		// and offsets with validarDimensoesImagem.
		float[] pontos;

		float resourceWidth;
		float resourceHeight;
		float anchorY;
		float anchorX;

		switch (rotate) {
		case 90:
		case -270:

			// resourceHeight holds the page width, anchorX the page height, anchorY the image
			// height and resourceWidth the image width.
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			float verticalTranslationX = 0;
			float verticalTranslationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				// Centred across the page width with its top at the page top: x from (page width -
				// image width) / 2, y from page height - image height.
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				// Centred across the page width, resting on the bottom edge.
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				// Against the left edge and centred along the page height, with width and height
				// swapped: x runs 0..image height and y is centred over the image width.
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationX / 2, anchorY,
							verticalTranslationX / 2 + resourceWidth };
					break;
				// Against the right edge and centred along the page height, also swapped.
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				// Any other border value gives a zero-size box at 0,0.
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				// Corner placement, 1 point in from the chosen edges: for INFERIOR_DIREITO on a
				// 595 x 842 page with a 200 x 100 image and no offsets the box is [494, 641, 594,
				// 841].
				validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = anchorX - resourceWidth - 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - resourceWidth - 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = 1;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					break;
				default:
					break;
				}
				// The user X offset moves the box along the page's y axis and the user Y offset
				// moves it back along x.
				pontos = new float[] { verticalTranslationX - imagem.getYPontosPDF(),
						verticalTranslationY + imagem.getXPontosPDF(), verticalTranslationX + anchorY - imagem.getYPontosPDF(),
						verticalTranslationY + resourceWidth + imagem.getXPontosPDF() };
			}
			break;

		// At 270 the mapping mirrors the 90 case, so each border and corner lands on the opposite
		// side.
		case -90:
		case 270:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			verticalTranslationX = 0;
			verticalTranslationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationY / 2, anchorY,
							verticalTranslationY / 2 + resourceWidth };
					break;
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				// The same INFERIOR_DIREITO example here gives [1, 1, 101, 201].
				validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = anchorX - resourceWidth;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - resourceWidth;
					break;
				default:
					break;
				}
				// Y is added along x and X subtracted along y, the reverse of the 90 case.
				pontos = new float[] { verticalTranslationX + imagem.getYPontosPDF(),
						verticalTranslationY - imagem.getXPontosPDF(), verticalTranslationX + anchorY + imagem.getYPontosPDF(),
						verticalTranslationY + resourceWidth - imagem.getXPontosPDF() };
			}
			break;

		// On an upside-down page the box keeps its width along x, and corners and border sides are
		// mirrored.
		case 180:
		case -180:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			verticalTranslationX = 0;
			verticalTranslationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationX / 2, anchorY,
							verticalTranslationX / 2 + resourceWidth };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				// Corners from the opposite edges; INFERIOR_DIREITO with a 200 x 100 image on a
				// 595 x 842 page and no offsets gives [1, 741, 201, 841], and offsets are
				// subtracted.
				validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - anchorY - 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - resourceWidth;
					verticalTranslationY = 1;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - resourceWidth;
					verticalTranslationY = anchorX - anchorY - 1;
					break;
				default:
					break;
				}
				pontos = new float[] { verticalTranslationX - imagem.getXPontosPDF(),
						verticalTranslationY - imagem.getYPontosPDF(),
						(verticalTranslationX - imagem.getXPontosPDF() + resourceWidth),
						((verticalTranslationY - imagem.getYPontosPDF()) + anchorY) };
			}
			break;
			
		// Rotation 0 and any value not listed use the upright layout.
		default:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			float translationX = 0;
			float translationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				// Flush to the right edge and centred vertically, turned: a 200 x 50 image on a
				// 595 x 842 page gives [545, 321, 595, 521].
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getAlturaPontosPDF();
					translationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { translationX, translationY / 2, translationX + anchorY,
							translationY / 2 + resourceWidth };
					break;
				// Flush to the left edge and centred vertically, also turned so the configured
				// width runs along y.
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, translationY / 2, anchorY, translationY / 2 + resourceWidth };
					break;
				// Centred horizontally against the top edge in upright size: a 200 x 50 image on a
				// 595 x 842 page gives [197.5, 792, 397.5, 842].
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getLarguraPontosPDF();
					translationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { translationX / 2, translationY, (translationX / 2) + resourceWidth,
							translationY + anchorY }; 
					break;
				// Centred horizontally, resting on the bottom edge in upright size.
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { translationX / 2, 0, (translationX / 2) + resourceWidth, anchorY };
					break;
				default:
					pontos = new float[] { translationX, translationY, translationX, translationY };
					break;
				}
			} else {
				// 1-point corner insets: INFERIOR_DIREITO with a 200 x 100 image on a 595 x 842
				// page and no offsets gives [394, 1, 594, 101], and positive X and Y then shift it
				// right and up.
				validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					translationX = resourceHeight - resourceWidth - 1;
					translationY = 1;
					break;
				case INFERIOR_ESQUERDO:
					translationY = 1;
					break;
				case SUPERIOR_DIREITO:
					translationX = resourceHeight - resourceWidth - 1;
					translationY = anchorX - anchorY - 1;
					break;
				case SUPERIOR_ESQUERDO:
					translationY = anchorX - anchorY - 1;
					break;
				default:
					break;
				}
				
				pontos = new float[] { translationX + imagem.getXPontosPDF(), translationY + imagem.getYPontosPDF(),
						(translationX + imagem.getXPontosPDF()) + resourceWidth,
						(translationY + imagem.getYPontosPDF()) + anchorY }; 
			}

			break;
		}

		// PDRectangle built from a COSArray orders each pair into lower-left and upper-right
		// corners.
		COSArray cosArray = new COSArray();
		cosArray.add(new COSFloat(pontos[0]));
		cosArray.add(new COSFloat(pontos[1]));
		cosArray.add(new COSFloat(pontos[2]));
		cosArray.add(new COSFloat(pontos[3]));

		return new PDRectangle(cosArray);
	}



	private COSDictionary dictionary;
	private COSDictionary otherDictionary;

	// ========================================================================
	// ROTACAO — coordenadas de imagem rotacionadas
	// ========================================================================

	@SuppressWarnings("fallthrough")
	private static float[] rotatedImageCoordinates(ConfiguracaoImagem configuracaoImagem, PDRectangle layout, int rotation) throws ExcecaoPDF {

		// Computes the same corner values as computeImageRectangle but returns a plain array,
		// leaving each border case early; the default label sits next to case 0, so any rotation
		// not listed uses the upright layout.
		switch (rotation) {

			case 90:
			case -270:

				float imageWidth = configuracaoImagem.getLarguraPontosPDF();
				float maxWidth = layout.getWidth();

				float imageHeight = configuracaoImagem.getAlturaPontosPDF();
				float maxHeight = layout.getHeight();

				float x = configuracaoImagem.getXPontosPDF();
				float y = configuracaoImagem.getYPontosPDF();

				float rotX = 0;
				float rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getLarguraPontosPDF();
							rotY = ((layout.getHeight() - configuracaoImagem.getAlturaPontosPDF()));

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());

							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth, };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

				// The default label comes first yet only matches values not listed below; a value
				// with no case keeps rotX and rotY at 0.
				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageHeight - 1);
						break;

					case SUPERIOR_ESQUERDO:

						rotX = 1;
						break;

					case SUPERIOR_DIREITO:

						rotX = 1;
						rotY = (layout.getHeight() - imageWidth - 1);

						break;

					case INFERIOR_DIREITO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = (layout.getHeight() - imageWidth - 1);

						break;
				}

				// Same axis swap as the 90 branch of computeImageRectangle: offsets move the box
				// along the turned axes.
				return new float[]{ rotX - y, rotY + x, rotX + imageHeight - y, rotY + imageWidth + x };

			case 180:
			case -180:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageWidth);
						rotY = (layout.getHeight() - imageHeight - 1);

						break;

					case SUPERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageWidth);
						rotY = 1;

						break;

					case SUPERIOR_DIREITO:

						rotX = 1;
						rotY = 1;

						break;

					case INFERIOR_DIREITO:

						rotX = 1;
						rotY = (layout.getHeight() - imageHeight - 1);

						break;
				}

				// Offsets are subtracted, as on an upside-down page.
				return new float[]{ rotX - x, rotY - y, rotX - x + imageWidth, rotY - y + imageHeight };

			case 270:
			case -90:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_DIREITO:

						rotX = 1;
						rotY = 1;

						break;

					case SUPERIOR_DIREITO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = 1;

						break;

					case SUPERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = (layout.getHeight() - imageWidth);

						break;

					case INFERIOR_ESQUERDO:

						rotX = 1;
						rotY = (layout.getHeight() - imageWidth);

						break;
				}

				// Mirror of the 90 case: Y is added along x and X subtracted along y.
				return new float[]{ rotX + y, rotY - x, rotX + imageHeight + y, rotY + imageWidth - x };

			default:
			case 0:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = ((layout.getHeight() - configuracaoImagem.getLarguraPontosPDF()));

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

				switch (configuracaoImagem.getPosicaoImagem()) {

					// Falls through on purpose, hence the warning suppression: a right corner sets
					// the x inset and then shares rotY with its left twin, so INFERIOR_DIREITO
					// ends with rotX = width - imageWidth - 1 and rotY = 1.
					case INFERIOR_DIREITO:

						rotX = (layout.getWidth() - imageWidth - 1);

					case INFERIOR_ESQUERDO:

						rotY = 1;
						break;

					case SUPERIOR_DIREITO:

						// Falls through the same way, so SUPERIOR_DIREITO ends with rotX = width -
						// imageWidth - 1 and rotY = height - imageHeight - 1.
						rotX = (layout.getWidth() - imageWidth - 1);

					case SUPERIOR_ESQUERDO:

						rotY = layout.getHeight() - imageHeight - 1;
						break;

					default:
						break;
				}

				return new float[]{ rotX + x, rotY + y, rotX + x + imageWidth, rotY + y + imageHeight };
		}
	}

	// ========================================================================
	// CALCULAR COORDENADAS DA IMAGEM
	// ========================================================================

	@SuppressWarnings("fallthrough")
	private static float[] imageCoordinates(ConfiguracaoImagem configuracaoImagem, PDRectangle layout) throws ExcecaoPDF {

		// Upright-page layout on its own, with the same border and corner cases as the rotation 0
		// branch of rotatedImageCoordinates.
		float imageWidth = configuracaoImagem.getLarguraPontosPDF();
		float maxWidth = layout.getWidth();

		float imageHeight = configuracaoImagem.getAlturaPontosPDF();
		float maxHeight = layout.getHeight();

		float x = configuracaoImagem.getXPontosPDF();
		float y = configuracaoImagem.getYPontosPDF();

		float rotX = 0;
		float rotY = 0;

		if (configuracaoImagem.getPosicaoBorda() != null) {

			switch (configuracaoImagem.getPosicaoBorda()) {

				case BORDA_DIREITA:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
					rotY = ((layout.getHeight() - configuracaoImagem.getLarguraPontosPDF()));

					rotY = rotY / 2;

					return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

				case BORDA_ESQUERDA:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
					rotY = (rotY / 2);

					return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

				case BORDA_SUPERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

					rotX = rotX / 2;

					return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

				case BORDA_INFERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotX = (rotX / 2);

					return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

				default:
					return new float[]{ 0, 0, 0, 0 };
			}
		}
		// Validação
		validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

		switch (configuracaoImagem.getPosicaoImagem()) {

			// Falls through to the left case for rotY, so the right corners differ from the left
			// ones only in rotX.
			case INFERIOR_DIREITO:

				rotX = (layout.getWidth() - imageWidth - 1);

			case INFERIOR_ESQUERDO:

				rotY = 1;
				break;

			case SUPERIOR_DIREITO:

				rotX = (layout.getWidth() - imageWidth - 1);

			case SUPERIOR_ESQUERDO:

				rotY = layout.getHeight() - imageHeight - 1;
				break;

			default:
				break;
		}

		// With a 200 x 100 image on a 595 x 842 page, INFERIOR_ESQUERDO and offsets 10, 20 give
		// [10, 21, 210, 121].
		return new float[]{ rotX + x, rotY + y, rotX + x + imageWidth, rotY + y + imageHeight };

	}

	// Coordenadas da imagem para página girada em um quarto de volta.
	private static float[] imageCoordinatesQuarterTurn(ConfiguracaoImagem configuracaoImagem, PDRectangle layout) throws ExcecaoPDF {

		// Layout for a page turned 90 degrees, matching the 90 branch of rotatedImageCoordinates:
		// the configured width runs along y and the offsets apply to the turned axes.
		float imageWidth = configuracaoImagem.getLarguraPontosPDF();
		float maxWidth = layout.getWidth();

		float imageHeight = configuracaoImagem.getAlturaPontosPDF();
		float maxHeight = layout.getHeight();

		float x = configuracaoImagem.getXPontosPDF();
		float y = configuracaoImagem.getYPontosPDF();

		float rotX = 0;
		float rotY = 0;

		if (configuracaoImagem.getPosicaoBorda() != null) {

			switch (configuracaoImagem.getPosicaoBorda()) {

				case BORDA_DIREITA:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getLarguraPontosPDF();
					rotY = ((layout.getHeight() - configuracaoImagem.getAlturaPontosPDF()));

					rotX = rotX / 2;

					return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

				case BORDA_ESQUERDA:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotX = (rotX / 2);

					return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

				case BORDA_SUPERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());

					rotY = (rotY / 2);

					return new float[]{ 0, rotY, imageHeight, rotY + imageWidth, };

				case BORDA_INFERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
					rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

					rotY = rotY / 2;

					return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

				default:
					return new float[]{ 0, 0, 0, 0 };
			}
		}

		// Validação
		validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

		switch (configuracaoImagem.getPosicaoImagem()) {

			case INFERIOR_DIREITO:

				rotX = (layout.getWidth() - imageHeight - 1);
				rotY = (layout.getHeight() - imageWidth - 1);

				break;

			case INFERIOR_ESQUERDO:

				rotX = (layout.getWidth() - imageHeight - 1);
				break;

			default: // Sem deslocamento.
				break;

			case SUPERIOR_ESQUERDO:

				rotX = 1;
				break;

			case SUPERIOR_DIREITO:

				rotX = 1;
				rotY = (layout.getHeight() - imageWidth - 1);

				break;
		}

		// With a 200 x 100 image at INFERIOR_DIREITO on a 595 x 842 page and no offsets the result
		// is [494, 641, 594, 841].
		return new float[]{ rotX - y, rotY + x, rotX + imageHeight - y, rotY + imageWidth + x };
	}




    /**
     * Box for an upside-down page as llx, lly, urx, ury: alturaImagem holds the configured width
     * and larguraImagem the configured height, corners sit 1 point from the top or bottom edge,
     * and offsets are subtracted. A 200 x 100 image at INFERIOR_DIREITO on a 595 x 842 page with
     * no offsets gives [1, 741, 201, 841], as the 180 branch of computeImageRectangle does.
     */
    private static float[] calcularAreaImagem(ConfiguracaoImagem configuracao, PDRectangle mediaBox) throws ExcecaoPDF {

        final float alturaImagem = configuracao.getLarguraPontosPDF();
        final float alturaPagina = mediaBox.getWidth();

        final float larguraImagem = configuracao.getAlturaPontosPDF();
        final float larguraPagina = mediaBox.getHeight();

        final float eixoX = configuracao.getXPontosPDF();
        final float eixoY = configuracao.getYPontosPDF();

        float x = 0;
        float y = 0;

        //Caso tenha BORDA
        if (configuracao.getPosicaoBorda() != null) {

            switch (configuracao.getPosicaoBorda()) {
                case BORDA_DIREITA:
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    // Against the left edge and centred vertically, turned.
                    float alturaAuxiliarX = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        0, alturaAuxiliarX,
                        larguraImagem,
                        alturaAuxiliarX + alturaImagem
                    };

                case BORDA_ESQUERDA:
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    float larguraAuxiliarX = mediaBox.getWidth() - configuracao.getAlturaPontosPDF();
                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + larguraImagem,
                        alturaAuxiliarY + alturaImagem
                    };

                case BORDA_SUPERIOR:
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;

                    return new float[]{

                        larguraAuxiliarX, 0,
                        larguraAuxiliarX + alturaImagem,
                        larguraImagem
                    };

                // Centred horizontally against the top edge, in upright size.
                case BORDA_INFERIOR:
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    alturaAuxiliarY = mediaBox.getHeight() - configuracao.getAlturaPontosPDF();

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };

                default:
                    return new float[]{0, 0, 0, 0};
            }

            //Margens customizadas
        } else {
            validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);
            switch (configuracao.getPosicaoImagem()) {
                case INFERIOR_DIREITO:
                    x = 1;
                    y = larguraPagina - larguraImagem - 1;
                    break;
                case SUPERIOR_DIREITO:
                    x = 1;
                    y = 1;
                    break;
                case SUPERIOR_ESQUERDO:
                    x = alturaPagina - alturaImagem;
                    y = 1;
                    break;
                case INFERIOR_ESQUERDO:
                    x = alturaPagina - alturaImagem;
                    y = larguraPagina - larguraImagem - 1;
                    break;
                default:
                    break;
            }
        }
        return new float[]{

            x - eixoX, y - eixoY, x - eixoX + alturaImagem,
            y - eixoY + larguraImagem
        };
    }

    /**
     * Se a {@code PDPage} possuir rotação, as linhas e colunas serão
     * invertidas. Ao aplicar uma rotação sentido horário num PDF, o eixo X
     * permanece na posição horizontal, porém decrescente. Já o eixo Y continua
     * na posição vertical, porém cresce para baixo.
     *
     * @throws br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF
     */
    private static float[] calcularAreaImagemRotacionada(ConfiguracaoImagem configuracao, PDRectangle mediaBox) throws ExcecaoPDF {

        //Inversões de X e Y aqui propositais
        final float alturaImagem = configuracao.getLarguraPontosPDF();
        // Mirrors the 270 branch of computeImageRectangle: the same 200 x 100 image at
        // INFERIOR_DIREITO on a 595 x 842 page with no offsets gives [1, 1, 101, 201], and the Y
        // offset moves the box along x while X moves it down along y.
        final float alturaPagina = mediaBox.getWidth();

        final float larguraImagem = configuracao.getAlturaPontosPDF();
        final float larguraPagina = mediaBox.getHeight();

        final float eixoX = configuracao.getXPontosPDF();
        final float eixoY = configuracao.getYPontosPDF();

        float x = 0;
        float y = 0;

        //Caso tenha BORDA
        if (configuracao.getPosicaoBorda() != null) {

            switch (configuracao.getPosicaoBorda()) {
                case BORDA_DIREITA: {
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    float larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    float alturaAuxiliarY = 0;

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };
                }

                case BORDA_ESQUERDA: {
                    validarDimensoesImagem(alturaImagem, alturaPagina, larguraImagem, larguraPagina, eixoX, eixoY);

                    float larguraAuxiliarX = (mediaBox.getWidth() - configuracao.getLarguraPontosPDF()) / 2;
                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getAlturaPontosPDF());

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY,
                        larguraAuxiliarX + alturaImagem,
                        alturaAuxiliarY + larguraImagem
                    };
                }

                case BORDA_SUPERIOR: {
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    float larguraAuxiliarX = mediaBox.getWidth() - configuracao.getAlturaPontosPDF();
                    float alturaAuxiliarY = mediaBox.getHeight() - configuracao.getLarguraPontosPDF();

                    return new float[]{

                        larguraAuxiliarX, alturaAuxiliarY / 2,
                        larguraAuxiliarX + larguraImagem,
                        alturaAuxiliarY / 2 + alturaImagem
                    };
                }

                case BORDA_INFERIOR: {
                    validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);

                    float alturaAuxiliarY = (mediaBox.getHeight() - configuracao.getLarguraPontosPDF());

                    return new float[]{
                        0, alturaAuxiliarY / 2,
                        larguraImagem,
                        alturaAuxiliarY / 2 + alturaImagem
                    };
                }

                default:
                    return new float[]{0, 0, 0, 0};
            }

            //Margens customizadas
        } else {
            validarDimensoesImagem(alturaImagem, larguraPagina, larguraImagem, alturaPagina, eixoX, eixoY);
            switch (configuracao.getPosicaoImagem()) {

                case INFERIOR_DIREITO:
                    x = 1;
                    y = 1;
                    break;
                case SUPERIOR_DIREITO:

                    x = alturaPagina - larguraImagem - 1;
                    y = 1;
                    break;

                case SUPERIOR_ESQUERDO:

                    x = alturaPagina - larguraImagem - 1;
                    y = larguraPagina - alturaImagem;
                    break;
                case INFERIOR_ESQUERDO:

                    x = 1;
                    y = larguraPagina - alturaImagem;
                    break;
                default:
                    break;
            }
        }

        return new float[]{

            x + eixoY, y - eixoX, x + larguraImagem + eixoY,
            y + alturaImagem - eixoX
        };
    }

    /**
     * Valida se o tamanho da imagem de assinatura terá dimensões maiores que a
     * página do PDF, ou se as coordenadas estão fora do limite da página.
     *
     * @throws br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF
     */
    private static void validarDimensoesImagem(float alturaImagem, float alturaPagina,
            float larguraImagem, float larguraPagina, float eixoX, float eixoY) throws ExcecaoPDF {
        // Compares magnitudes by position: the first value with the second, the third with the
        // fourth, eixoX with the second and eixoY with the fourth, each with a 0.0001 tolerance. A
        // size equal to the page passes, and a negative offset is judged by its absolute value;
        // the figures in the message are scaled by 0.35 and printed with four decimals in the
        // default locale.
        Locale locale = Locale.getDefault();

        // Pequena margem de tolerância para erros de arredondamento
        double margemErro = 0.0001;

        if (Math.abs(alturaImagem) - Math.abs(alturaPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.largura",
                    String.format(locale, "%.4f", Math.abs(alturaImagem * 0.35)),
                    String.format(locale, "%.4f", Math.abs(alturaPagina * 0.35)));
        }

        if (Math.abs(larguraImagem) - Math.abs(larguraPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.altura",
                    String.format(locale, "%.4f", Math.abs(larguraImagem * 0.35)),
                    String.format(locale, "%.4f", Math.abs(larguraPagina * 0.35)));
        }

        if (Math.abs(eixoX) - Math.abs(alturaPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.x",
                    String.format(locale, "%.4f", Math.abs(eixoX * 0.35)),
                    String.format(locale, "%.4f", Math.abs(alturaPagina * 0.35)));
        }

        if (Math.abs(eixoY) - Math.abs(larguraPagina) > margemErro) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.y",
                    String.format(locale, "%.4f", Math.abs(eixoY * 0.35)),
                    String.format(locale, "%.4f", Math.abs(larguraPagina * 0.35))
            );
        }
    }

    /**
     * Resolves the 1-based page for the image: an explicit number above 0 wins and must not exceed
     * totalPaginas; otherwise PRIMEIRA gives 1 and anything else the last page, with TODAS
     * deferring to the link setting, which may not itself be TODAS. A 10-page document with number
     * 0, TODAS and link PRIMEIRA gives 1; number 12 throws.
     */
    private static int obterPaginaImagem(ConfiguracaoImagem configuracaoImagem, int totalPaginas) throws ExcecaoPDF {
        int pagina;
        PaginaImagem paginaImagem;

        if ((pagina = configuracaoImagem.getPaginaImagemInt()) > 0) {
            if (pagina > totalPaginas) {
                throw new ExcecaoPDF("pagina inexistente");
            }

            return pagina;
        }

        if ((paginaImagem = configuracaoImagem.getPaginaImagem()) == PaginaImagem.TODAS) {
            PaginaImagem paginaLink = configuracaoImagem.getPaginaAssinaturaLink();

            if (paginaLink == PaginaImagem.TODAS) {
                throw new ExcecaoPDF("excecao.signer.pdf.pagina.invalida");
            }

            if (paginaLink == PaginaImagem.PRIMEIRA) {
                return 1;
            }

            return totalPaginas;
        }

        return paginaImagem == PaginaImagem.PRIMEIRA ? 1 : totalPaginas;
    }

    /**
     * Builds the visible text: a non-empty fixed text is returned as is; otherwise the prefix is
     * followed either by certificate fields and optional reason, location and date joined by the
     * separator, or by a newline and the formatted CN.
     */
    private String montarTextoAssinatura(ContextoAssinaturaPDF contextoAssinatura, ConfiguracaoTexto configuracao, int pagina, double escala) {
        if (configuracao.getTextoAssinatura() != null && !configuracao.getTextoAssinatura().isEmpty()) {
            return configuracao.getTextoAssinatura();
        }

        String texto = "";

        if (configuracao.getPrefixo() != null) {
            texto += configuracao.getPrefixo();
        }

        // The branch is taken when the signer name is not requested or textoPresente is set; only
        // with the name requested and textoPresente unset does the result become the prefix plus a
        // newline and the formatted CN.
        if ((!configuracao.isIncluirNomeSignatario() || configuracao.isTextoPresente())
                && (!configuracao.isIncluirNomeSignatario() || configuracao.isTextoPresente() || escala != 1.0))
        {
            if (contextoAssinatura.getCertificado() != null) {
                texto += montarTextoCertificado(contextoAssinatura.getCertificado(), configuracao);
            }

            String separador = configuracao.getTipoSeparador().getTipo();

            // A single reason or location is shared by every signature; otherwise entry pagina is
            // used, so those lists must be as long as the number of signatures.
            int indiceRazao = (contextoAssinatura.razoes.size() == 1) ? 0 : pagina;
            int indiceLocal = (contextoAssinatura.locais.size() == 1) ? 0 : pagina;
            if (configuracao.isIncluirRazao()
                    && contextoAssinatura.getRazao(indiceRazao) != null
                    && !contextoAssinatura.getRazao(indiceRazao).isEmpty())
            {
                texto += "Razão: " + contextoAssinatura.getRazao(indiceRazao) + separador;
            }
            if (configuracao.isIncluirLocal()
                    && contextoAssinatura.getLocal(indiceLocal) != null
                    && !contextoAssinatura.getLocal(indiceLocal).isEmpty())
            {
                texto += "Local: " + contextoAssinatura.getLocal(indiceLocal) + separador;
            }
            // The date needs the text option, signing time enabled in the context and
            // contexto.data, which criarAssinatura fills when signing time is included; it is
            // appended without a separator.
            if (configuracao.isIncluirData()
                    && contextoAssinatura.isIncluirSigningTime() && contextoAssinatura.data != null)
            {
                texto += "Data: " + dateFormat.format(contextoAssinatura.data);
            }

            // Removes one trailing separator: with ";" and no date, "Razão: A;Local: B;" becomes
            // "Razão: A;Local: B".
            if (texto.endsWith(separador)) {
                texto = texto.substring(0, texto.length() - separador.length());
            }
        } else {
            texto += "\n" + contextoAssinatura.getCertificado().getAssuntoCNFormatado();
        }

        return texto;
    }

    /**
     * Lists the requested subject fields, each as a label, a colon, the value and the separator,
     * read through X509CertificadoICPBrasil; empty or missing values are skipped, and any
     * exception ends the list silently with whatever was gathered so far.
     */
    private static String montarTextoCertificado(X509Certificado certificado, ConfiguracaoTexto conf) {
        String texto = "";

        try {
            X509CertificadoICPBrasil certificadoICPBrasil = new X509CertificadoICPBrasil(certificado);
            final String quebra = conf.getTipoSeparador().getTipo();

            if (conf.isIncluirDN() && certificadoICPBrasil.getAssuntoDN() != null && !certificadoICPBrasil.getAssuntoDN().isEmpty()) {
                texto += "DN: " + certificadoICPBrasil.getAssuntoDN() + quebra;
            }
            if (conf.isIncluirCN() && certificadoICPBrasil.getAssuntoCN() != null && !certificadoICPBrasil.getAssuntoCN().isEmpty()) {
                texto += "CN: " + certificadoICPBrasil.getAssuntoCN() + quebra;
            }
            if (conf.isIncluirO() && certificadoICPBrasil.getAssuntoO() != null && !certificadoICPBrasil.getAssuntoO().isEmpty()) {
                texto += "O: " + certificadoICPBrasil.getAssuntoO() + quebra;
            }
            if (conf.isIncluirOU() && certificadoICPBrasil.getAssuntoOU() != null && !certificadoICPBrasil.getAssuntoOU().isEmpty()) {
                texto += "OU: " + certificadoICPBrasil.getAssuntoOU() + quebra;
            }
            if (conf.isIncluirC() && certificadoICPBrasil.getAssuntoC() != null && !certificadoICPBrasil.getAssuntoC().isEmpty()) {
                texto += "C: " + certificadoICPBrasil.getAssuntoC() + quebra;
            }
            if (conf.isIncluirST() && certificadoICPBrasil.getAssuntoST() != null && !certificadoICPBrasil.getAssuntoST().isEmpty()) {
                texto += "ST: " + certificadoICPBrasil.getAssuntoST() + quebra;
            }
            if (conf.isIncluirCPF() && certificadoICPBrasil.getCPF() != null && !certificadoICPBrasil.getCPF().isEmpty()) {
                texto += "CPF: " + certificadoICPBrasil.getCPF() + quebra;
            }
            if (conf.isIncluirEmail() && certificadoICPBrasil.getEmail() != null && !certificadoICPBrasil.getEmail().isEmpty()) {
                texto += "Email: " + certificadoICPBrasil.getEmail() + quebra;
            }

        } catch (Exception erro) {
        }

        return texto;
    }

    /**
     * Standalone form of the DocMDP check inside signAllDocuments: P is read from /Perms /DocMDP
     * /Reference[0] /TransformParams and is 0 when any link is missing; a P equal to the no-change
     * ordinal always fails, and any other positive P fails when a restriction is requested.
     */
    private static void validarRestricoesDocumento(PDDocument documento, TipoRestricaoPDF tipoRestricao) throws ExcecaoPDF {

        COSDictionary dicionarioPermissoes;
        COSArray referencia;
        COSDictionary dicionarioTransformacaoParametros;
        COSInteger permissao;

        //Verifica se há restrição para certificar
        int p = 0;
        if ((dicionarioPermissoes = (COSDictionary) documento.getDocumentCatalog().getCOSObject()
                .getDictionaryObject("Perms")) == null) {
            p = 0;
        } else if ((dicionarioPermissoes = (COSDictionary) dicionarioPermissoes
                .getDictionaryObject("DocMDP")) == null) {
            p = 0;
        } else if ((referencia = (COSArray) dicionarioPermissoes
                .getDictionaryObject("Reference")) == null || referencia.size() == 0) {
            p = 0;
        } else {
            if (referencia.get(0) instanceof COSObject) {
                if ((dicionarioTransformacaoParametros = (COSDictionary) ((COSObject) referencia.get(0))
                        .getDictionaryObject(COSName.getPDFName("TransformParams"))) == null) {
                    p = 0;
                } else if ((permissao = (COSInteger) dicionarioTransformacaoParametros
                        .getDictionaryObject("P")) == null) {
                    p = 0;
                } else {
                    p = permissao.intValue();
                }
            } else if ((dicionarioPermissoes = (COSDictionary) referencia.get(0)) == null) {
                p = 0;
            } else if ((dicionarioTransformacaoParametros = (COSDictionary) dicionarioPermissoes
                    .getDictionaryObject("TransformParams")) == null) {
                p = 0;
            } else if ((permissao = (COSInteger) dicionarioTransformacaoParametros
                    .getDictionaryObject("P")) == null) {
                p = 0;
            } else {
                p = permissao.intValue();
            }
        }

        if (p == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
        }
        else if (p > 0) {
            if (tipoRestricao.ordinal() > 0) {
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao",
                        MensagensPdf.getInstancia().getString(TipoRestricaoPDF.values()[p].getChave()));
            }
        }
    }

    /**
     * Returns that P value alone, 0 when any dictionary in the chain is absent or the Reference
     * array is empty.
     */
    private static int obterPermissaoDocumento(PDDocument documento) {
        COSDictionary perms;
        COSArray referencias;
        COSDictionary ref;
        COSDictionary transformParams;
        COSInteger p;

        //Verifica se há restrição para certificar
        if ((perms = (COSDictionary) documento.getDocumentCatalog().getCOSObject()
                .getDictionaryObject("Perms")) == null) {
            return 0;
        } else if ((perms = (COSDictionary) perms.getDictionaryObject("DocMDP")) == null) {
            return 0;
        } else if ((referencias = (COSArray) perms.getDictionaryObject("Reference")) == null
                || referencias.size() == 0) {
            return 0;
        } else {
            if (referencias.get(0) instanceof COSObject) {
                transformParams = (COSDictionary) ((COSObject) referencias.get(
                        0)).getDictionaryObject(COSName.getPDFName("TransformParams"));
            } else if ((ref = (COSDictionary) referencias.get(0)) == null) {
                return 0;
            } else {
                transformParams = (COSDictionary) ref.getDictionaryObject("TransformParams");
            }
            if (transformParams == null) {
                return 0;
            }
            if ((p = (COSInteger) transformParams.getDictionaryObject("P")) == null) {
                return 0;
            }
            return p.intValue();
        }
    }

    /**
     * Same Extensions update as inside signAllDocuments; other profiles leave the catalog
     * untouched, including its update flag.
     */
    private static void adicionarExtensoes(Perfil perfil, PDDocumentCatalog catalog) {
        boolean atualizarExtension = false;
        if (perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
            COSDictionary extensionsCOS = (COSDictionary) catalog.getCOSObject().getItem("Extensions");

            catalog.getCOSObject().setNeedToBeUpdated(true);

            if (extensionsCOS == null) {
                extensionsCOS = new COSDictionary();
                extensionsCOS.setDirect(true);
                catalog.getCOSObject().setItem(COSName.getPDFName("Extensions"), extensionsCOS);
                atualizarExtension = true;
            }
            if (extensionsCOS.getItem(COSName.getPDFName("ESIC")) == null) {

                extensionsCOS.setItem(COSName.getPDFName("ESIC"), criarDicionarioExtensao(COSInteger.TWO));
                atualizarExtension = true;
            }
            if (perfil == Perfil.ADRA
                    && extensionsCOS.getItem(COSName.getPDFName("PBAD")) == null) {
                extensionsCOS.setItem(COSName.getPDFName("PBAD"), criarDicionarioExtensao(COSInteger.ONE));
                atualizarExtension = true;
            }

            extensionsCOS.setNeedToBeUpdated(atualizarExtension);
        }
    }

    /**
     * Direct and flagged for update so it is written inline within the Extensions dictionary
     * during the incremental save.
     */
    private static COSDictionary criarDicionarioExtensao(COSInteger extensionLevel) {
        COSDictionary dicionario;
        dicionario = new COSDictionary();

        dicionario.setNeedToBeUpdated(true);
        dicionario.setDirect(true);

        dicionario.setItem(COSName.getPDFName("BaseVersion"), COSName.getPDFName("1.7"));
        dicionario.setItem(COSName.getPDFName("ExtensionLevel"), extensionLevel);
        return dicionario;
    }


/**
 * Utilitario para a renderizacao de assinatura visivel e definicao de configuracoes assossiadas a ser adicionadas no dicionario da assinatura
 */
	
	
	/**
	 * Cria o dicionario da assinatura com filtros, restricoes, razao, local, contato, data e PropBuild
	 * 
	 * @param contextoAssinaturaPDF contexto da assinatura
	 * @param document documento a ser assinado
	 * @param tipoRestricao restricao de permissoes do documento
	 * @param indexAssinatura indice da assinatura no contexto
	 * @return PDSignature criado
	 */
	private static PDSignature criarAssinatura(ContextoAssinaturaPDF contextoAssinaturaPDF, 
			PDDocument document, TipoRestricaoPDF tipoRestricao, int indexAssinatura){
		// Builds the signature dictionary; with a restriction it also makes the signature a
		// certification: a SigRef with DocMDP TransformParams (P equal to the restriction ordinal,
		// V 1.2) goes into the signature's Reference array, and the catalog's /Perms /DocMDP
		// points to this same signature dictionary, replacing any Perms entry already there.
		PDSignature assinatura = new PDSignature();
		PoliticaAssinaturaPDF politica = (PoliticaAssinaturaPDF) contextoAssinaturaPDF.getPoliticaAssinatura();
		
		// Filter and SubFilter come from the policy's mandatory PDF attributes; without a policy,
		// fixed names are used.
		if(politica != null) {
			// define o COS do PDF para assinar
			assinatura.setFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().filterValue));
			assinatura.setSubFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().subFilterValue));
		}else {
			// define o COS do PDF para assinar
			assinatura.setFilter(COSName.getPDFName("PBAD_PAdES")); //$NON-NLS-1$
			assinatura.setSubFilter(COSName.getPDFName("PBAD.PAdES")); //$NON-NLS-1$
		}
		
		// Default appearance string for a form field as defined in PDF: font resource Helv at
		// automatic size (0) with gray level 0.
		assinatura.getCOSObject().setString(COSName.DA, "/Helv 0 Tf 0 g"); //$NON-NLS-1$
		
		//adiciona o dicionario de referencia quando ha restricao de permissoes
		if(tipoRestricao != null && tipoRestricao.ordinal() > 0) {
			//Cria DocMDPTransformParams
			COSDictionary docMdpParametros = new COSDictionary();
			docMdpParametros.setNeedToBeUpdated(false);
		    docMdpParametros.setName(COSName.TYPE, "SigRef"); //$NON-NLS-1$
		    docMdpParametros.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
		    
		    //Tipo de restricao
		    COSDictionary tipoRestricaoDict = new COSDictionary();
		    tipoRestricaoDict.setNeedToBeUpdated(false);
		    tipoRestricaoDict.setName(COSName.TYPE, "TransformParams");//$NON-NLS-1$
		    tipoRestricaoDict.setInt(COSName.P, tipoRestricao.ordinal());
		    tipoRestricaoDict.setName(COSName.V, "1.2"); //$NON-NLS-1$
		    docMdpParametros.setItem(COSName.getPDFName("TransformParams"), tipoRestricaoDict); //$NON-NLS-1$
		    
		    //Adiciona tipo de restricao ao Array de Reference
			COSArray referencia = new COSArray();
			referencia.setNeedToBeUpdated(false);
			referencia.add(docMdpParametros);
			
			COSDictionary assinaturaDict = assinatura.getCOSObject();
			
			assinaturaDict.setItem(COSName.getPDFName("Reference"), referencia); //$NON-NLS-1$
			
			COSDictionary permissoes = new COSDictionary();
			permissoes.setNeedToBeUpdated(false);
			permissoes.setItem(COSName.getPDFName("DocMDP"), assinaturaDict); //$NON-NLS-1$
			
			COSDictionary catalogo = document.getDocumentCatalog().getCOSObject();
			catalogo.setItem(COSName.getPDFName("Perms"), permissoes); //$NON-NLS-1$
			
		}
			
		// Reason, location and contact each follow the same rule: a single entry applies to every
		// signature, else entry indexAssinatura; null or empty values are left out.
		int indexAtributoAssinatura = (contextoAssinaturaPDF.razoes.size()==1)?0:indexAssinatura;
		
		if(contextoAssinaturaPDF.getRazao(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getRazao(indexAtributoAssinatura).isEmpty())
			assinatura.setReason(contextoAssinaturaPDF.getRazao(indexAtributoAssinatura));
		
		indexAtributoAssinatura = (contextoAssinaturaPDF.locais.size()==1)?0:indexAssinatura;
		if(contextoAssinaturaPDF.getLocal(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getLocal(indexAtributoAssinatura).isEmpty())
			assinatura.setLocation(contextoAssinaturaPDF.getLocal(indexAtributoAssinatura));
		
		indexAtributoAssinatura = (contextoAssinaturaPDF.contatos.size()==1)?0:indexAssinatura;
		if(contextoAssinaturaPDF.getContato(indexAtributoAssinatura) != null && !contextoAssinaturaPDF.getContato(indexAtributoAssinatura).isEmpty())
			assinatura.setContactInfo(contextoAssinaturaPDF.getContato(indexAtributoAssinatura));
		
		// Signing time is set when the context asks for it or the policy lists M as mandatory; the
		// same Date goes into contextoAssinaturaPDF.data for the visible text.
		if(contextoAssinaturaPDF.isIncluirSigningTime() ||
				(politica != null && politica.getAtributosPDFObrigatorios().containsName(COSName.M.getName()))) {
			Calendar calendar = Calendar.getInstance();
			Date signingTime = new Date();
			calendar.setTime(signingTime);
			contextoAssinaturaPDF.data = signingTime;
			assinatura.setSignDate(calendar);
		}
		try {
			if(contextoAssinaturaPDF.getCertificado() != null) {
				// The name is the CN, a space and the number of existing signature fields plus
				// one, so with two fields already present it ends in 3; if counting fails the
				// current time in milliseconds is used instead.
				int numeroAssinaturas = document.getSignatureFields().size() + 1;
				assinatura.setName(contextoAssinaturaPDF.getCertificado().getAssuntoCN() + " " + numeroAssinaturas); //$NON-NLS-1$
			}
		}catch(Exception e) {
			// sem o numero de campos de assinatura, utiliza o horario atual
			if(contextoAssinaturaPDF.getCertificado() != null) {
				assinatura.setName(contextoAssinaturaPDF.getCertificado().getAssuntoCN() + " " + System.currentTimeMillis()); //$NON-NLS-1$
			}
		}
		// PropBuild is added last because it copies the sign date set above.
		adicionarPropBuild(assinatura);
		return assinatura;
	}
	
	/**
	 * Realiza a configuracao assossiada a restricao das permissoes do documento
	 * 
	 * @param document documento a ser assinado
	 * @param tipoRestricao	TipoRestricaoPDF a ser associado a assinatura
	 * @param assinatura PDSignature previamente criado
	 */
	private static void adicionarPermissoes(PDDocument document, TipoRestricaoPDF tipoRestricao, PDSignature assinatura) {
		//Cria DocMDPTransformParams
		COSDictionary docMdpParametros = new COSDictionary();
		// Same DocMDP structure as in criarAssinatura, applied to a signature created elsewhere,
		// and it replaces the catalog's Perms entry the same way.
		docMdpParametros.setNeedToBeUpdated(false);
	    docMdpParametros.setName(COSName.TYPE, "SigRef"); //$NON-NLS-1$
	    docMdpParametros.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
	    
	    //Tipo de restricao
	    COSDictionary tipoRestricaoDict = new COSDictionary();
	    tipoRestricaoDict.setNeedToBeUpdated(false);
	    tipoRestricaoDict.setName(COSName.TYPE, "TransformParams");//$NON-NLS-1$
	    tipoRestricaoDict.setInt(COSName.P, tipoRestricao.ordinal());
	    tipoRestricaoDict.setName(COSName.V, "1.2"); //$NON-NLS-1$
	    docMdpParametros.setItem(COSName.getPDFName("TransformParams"), tipoRestricaoDict); //$NON-NLS-1$
	    
	    //Adiciona tipo de restricao ao Array de Reference
		COSArray referencia = new COSArray();
		referencia.setNeedToBeUpdated(false);
		referencia.add(docMdpParametros);
		
		COSDictionary assinaturaDict = assinatura.getCOSObject();
		
		assinaturaDict.setItem(COSName.getPDFName("Reference"), referencia); //$NON-NLS-1$
		
		COSDictionary permissoes = new COSDictionary();
		permissoes.setNeedToBeUpdated(false);
		permissoes.setItem(COSName.getPDFName("DocMDP"), assinaturaDict); //$NON-NLS-1$
		
		COSDictionary catalogo = document.getDocumentCatalog().getCOSObject();
		catalogo.setItem(COSName.getPDFName("Perms"), permissoes); //$NON-NLS-1$
	}
	
	/**
	 * Realiza a configuracao assossiada ao PropBuild
	 * 
	 * @param assinatura PDSignature previamente criado
	 */
	private static void adicionarPropBuild(PDSignature assinatura) {
		// The App entry carries the SDK name, the OS name and the version when one is known; the
		// Filter entry carries Adobe.PPKLite and, when a sign date is set, that date as
		// Date.toString text.
		PDPropBuild propBuild = new PDPropBuild();
		PDPropBuildDataDict propBuildDictApp = new PDPropBuildDataDict();
		propBuildDictApp.setName(obterNomeSdk());
		propBuildDictApp.setOS(System.getProperty("os.name")); //$NON-NLS-1$
		
		String versao = obterVersaoSdk();
		if(versao != null) {
			propBuildDictApp.setVersion(versao);
		}
		propBuild.setPDPropBuildApp(propBuildDictApp);

		PDPropBuildDataDict propBuildDictFilter = new PDPropBuildDataDict();
		propBuildDictFilter.setName(COSName.ADOBE_PPKLITE.getName());

		if (assinatura.getSignDate() != null) {
			propBuildDictFilter.setDate(assinatura.getSignDate().getTime().toString());
		}

		propBuild.setPDPropBuildFilter(propBuildDictFilter);
		assinatura.setPropBuild(propBuild);
	}

	/**
	 * Copia a lista de anotacoes para um documento visual
	 * 
	 * @throws IOException 
	 */
	private static void copiarAnotacoes(List<COSObject> cosAnotacoes, List<PDAnnotation> visualAnotacoes) throws IOException {
		// Wraps each referenced annotation dictionary with PDAnnotation.createAnnotation and
		// appends it to visualAnotacoes; entries whose object is not a COSObject reference are
		// skipped.
		COSBase aBase;
		for(COSObject object : cosAnotacoes) {
			aBase = object.getCOSObject();
			if(aBase instanceof COSObject)
				visualAnotacoes.add(PDAnnotation.createAnnotation(((COSObject)aBase).getObject().getCOSObject()));
			}	
	}
	
	/**
	 * Carrega o manifesto existente neste projeto
	 * 
	 * @return Attributes do manifesto
	 */
	private static Attributes lerManifesto() {
		// Finds the manifest of the JAR holding AssinadorPDF: a class URL such as
		// jar:file:/app/sdk.jar!/pkg/AssinadorPDF.class is cut after the "!" and
		// /META-INF/MANIFEST.MF appended. Outside a JAR, or on any error, null is returned.
		try {
			//classe de referencia para localizar o arquivo do projeto
			final Class<?> classe = AssinadorPDF.class;
			//recupera o caminho da classe (compilada ou exportada)
			final String classPath = classe.getResource(classe.getSimpleName() + ".class").toString(); //$NON-NLS-1$
			
			//verifica se esta classe esta sendo executada a partir de um arquivo exportado (JAR) ou nao
			if (!classPath.startsWith("jar")) { //$NON-NLS-1$
				return null;
			}

			//realiza a conversao do caminho em URL para obter o manifesto
			final String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF"; //$NON-NLS-1$ //$NON-NLS-2$
			final InputStream manifestStream = new URL(manifestPath).openStream();
			final Manifest manifest;
			try {
				manifest = new Manifest(manifestStream);
			} finally {
				manifestStream.close();
			}
			return manifest.getMainAttributes();

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Recupera o nome do SDK
	 * 
	 * @return Nome do SDK
	 */
	private static String obterNomeSdk() {
		// The system property works as a cache: the manifest's Implementation-Title is read once
		// and stored there, and with neither available a fixed default name is used, so the result
		// is never null.
		String nomeSdk = System.getProperty("bry.sdk.pdf.name"); //$NON-NLS-1$
		if(nomeSdk == null) {
			Attributes attr = lerManifesto();
			if(attr != null) {
				nomeSdk = attr.getValue("Implementation-Title"); //$NON-NLS-1$
				if(nomeSdk != null) {
					System.setProperty("bry.sdk.pdf.name", nomeSdk); //$NON-NLS-1$
				}
			}
		}
		if(nomeSdk==null) {
			nomeSdk ="Acme PDF SDK"; //$NON-NLS-1$
		}
		return nomeSdk;
	}
	
	/**
	 * Recupera a versao do SDK
	 * 
	 * @return Versao do SDK
	 */
	private static String obterVersaoSdk() {
		// Same lookup for Implementation-Version, but without a default, so null is possible and
		// callers check for it.
		String nomeSdk = System.getProperty("bry.sdk.pdf.version"); //$NON-NLS-1$
		if(nomeSdk == null) {
			Attributes attr = lerManifesto();
			if(attr != null) {
				nomeSdk = attr.getValue("Implementation-Version"); //$NON-NLS-1$
				if(nomeSdk != null) {
					System.setProperty("bry.sdk.pdf.version", nomeSdk); //$NON-NLS-1$
				}
			}
		}
		return nomeSdk;
	}
	
	/**
	 * Atualiza o produtor e a data de modificacao do documento
	 * 
	 * @param document documento a ser atualizado
	 * @param assinatura assinatura cuja data e utilizada, ou null para a data atual
	 */
	private static void atualizarInformacoes(PDDocument document, PDSignature assinatura) {
		// Get the PDDocumentInformation dictionary
		PDDocumentInformation pdDocInfo = document.getDocumentInformation();
		// Flagged so the information dictionary is written by the incremental save.
		pdDocInfo.getCOSObject().setNeedToBeUpdated(true);

		// Update Producer
		String versao = obterNomeSdk();
		// Producer becomes the SDK name, plus a space and the version when one is known.
		if(obterVersaoSdk() != null) {
			versao = versao + " " + obterVersaoSdk(); //$NON-NLS-1$
		}
		pdDocInfo.setProducer(versao);
		
		// Update ModDate
		if(assinatura != null) {
			// ModDate is the signature's date when a signature is given, else the current time.
			pdDocInfo.setModificationDate(assinatura.getSignDate());
		}else {
			pdDocInfo.setModificationDate(Calendar.getInstance());
		}
		
		document.setDocumentInformation(pdDocInfo);
	}
	
	
	
	/**
	 * Processa as assinaturas utilizando o Signer de PDF
	 * 
	 * @param contextoAssinaturaPDF
	 *            Contexto da assinatura
	 * @param bytes
	 *            Assinaturas
	 * @return Assinaturas do documento.
	 * @throws ExcecaoPDF
	 */
	public final List<InputStream> finalizarAssinaturas(ContextoAssinaturaPDF contextoAssinaturaPDF, List<InputStream> bytes) throws ExcecaoPDF {
		// Second phase: bytes.get(i) must be the CMS for the file prepared at index i, so its
		// count must equal the temporary files. Each signature is reduced to its signed attributes
		// plus the signature timestamp, written as hex into the reserved gap, and with a policy
		// and validation data a DSS, optionally with VRI, is appended incrementally. Any failure
		// deletes the context's files before rethrowing.
		if (bytes.isEmpty())
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes"); //$NON-NLS-1$
		if (bytes.size() != contextoAssinaturaPDF.temporarios.size())
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.invalidas"); //$NON-NLS-1$
		
		List<InputStream> arquivosFinais = new ArrayList<InputStream>();
		for (int index = 0; index < bytes.size(); index++) {
			try {
				// ContainerCMS parses the stream before it is closed; only its first signer is
				// used afterwards.
				ContainerCMS container = new ContainerCMS(bytes.get(index), true);
				bytes.get(index).close();
				
				AssinaturaCMS assinatura = container.signers.get(0);
				
				// May set the context policy from the signature's own policy attribute, which
				// later iterations then reuse.
				PoliticaAssinaturaPDF politicaAssinatura = obterPoliticaAssinatura(contextoAssinaturaPDF, assinatura);
				// Both lookups return null instead of throwing when the timestamp or the LPA
				// signature is absent.
				AssinaturaCMS timestampSigner = getTimestampSigner(assinatura);
				AssinaturaCMS lpaSigner = extractEmbeddedSigner(assinatura);
				
				// Assinatura compacta
				byte[] assinaturaCompacta = buildSignedBytes(assinatura, timestampSigner != null);

				// Valida o tamanho permitido para assinatura
				checkSignatureSize(contextoAssinaturaPDF, assinaturaCompacta);
				
				// The compact CMS is written as hex text, two characters per byte, so a 7000-byte
				// signature fills all 14000 characters of the placeholder.
				final byte[] signedBytes = X509Util.toHexString(assinaturaCompacta).getBytes();
				final File aTemporario = contextoAssinaturaPDF.getTemporario(index);
				if(aTemporario == null){
					throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente"); //$NON-NLS-1$
				}
				if(contextoAssinaturaPDF.getRange(0) == null || contextoAssinaturaPDF.getRange(0).length == 0)
					throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura.range.invalido"); //$NON-NLS-1$
				
				// Escreve o hash no documento
				writeBytesAt(signedBytes, contextoAssinaturaPDF.getRange(index)[1] , aTemporario);
				
				// Sem necessidade de incluir os atributos LTV				
				if(politicaAssinatura == null) {
					// Without a policy no validation data is added, and the signed file is
					// returned as it is.
					arquivosFinais.add(new TempFileInputStream(aTemporario));
					continue;
				}
				
				politicaAssinatura.getPadrao();
				// Certificates come from the container minus the signer and timestamp
				// certificates, plus the signer's chain, the timestamp signer's chain and, for a
				// complete signature, the LPA signer's chain; the HashSet drops duplicates.
				Set certificados = new HashSet();
				List containerSigners = container.getCertificates();
				containerSigners.remove(assinatura.certificate);
				
				if(timestampSigner != null)
					containerSigners.remove(timestampSigner.certificate);
				
				certificados.addAll(containerSigners);
				certificados.addAll(assinatura.getCertificates());
				
				if(timestampSigner != null)
					certificados.addAll(timestampSigner.getCertificates());

				if(lpaSigner != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					certificados.addAll(lpaSigner.getCertificates());
				
				politicaAssinatura.getPadrao();
				Set crls = new HashSet();
				crls.addAll(container.getCrls());
				crls.addAll(assinatura.getCrlValues());
				
				if(timestampSigner != null)
					crls.addAll(timestampSigner.getCrlValues());

				if(lpaSigner != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					crls.addAll(lpaSigner.getCrlValues());
				
				politicaAssinatura.getPadrao();
				Set ocsps = new HashSet();
				ocsps.addAll(container.getOcspResponses());

				if(assinatura.basicOcspResponse != null)
					ocsps.add(assinatura.basicOcspResponse);
				
				if(timestampSigner != null && timestampSigner.basicOcspResponse != null)
					ocsps.add(timestampSigner.basicOcspResponse);

				if(lpaSigner != null && lpaSigner.basicOcspResponse != null && contextoAssinaturaPDF.isGerarAssinaturaCompleta())
					ocsps.add(lpaSigner.basicOcspResponse);

				// Sem certificados, LCRs ou OCSPs nao ha dados a incluir no dicionario DSS
				if(certificados.isEmpty() && crls.isEmpty() && ocsps.isEmpty()) {
					// Without certificates, CRLs or OCSP responses there is nothing for the
					// generators, so the signed file is returned without a DSS.
					arquivosFinais.add(new TempFileInputStream(aTemporario));
					continue;
				}
				
				// Reopens the signed temporary file for a second incremental update that carries
				// the validation data.
				DocumentoPDFIncremental documento = new DocumentoPDFIncremental(aTemporario);
				PDDocument pdDocument = documento.documento;
				PDDocumentCatalog catalogo = pdDocument.getDocumentCatalog();
				
				//inicializa o dicionario DSS
				initDssDictionary(catalogo);
				
				//realiza a geracao em correspondencia aos identificadores definidos
				ContextoGeracao geracao = new ContextoGeracao(
						pdDocument, 
						dss, 
						dadosCertificados, 
						certificados, 
						crls, 
						ocsps, 
						contextoAssinaturaPDF.isGerarAssinaturaCompleta());
				
				// The LPA and policy attributes are read from the original unsigned attributes,
				// because the compact CMS written above keeps only the timestamp.
				final boolean possuiAtributos = assinatura.signerInformation.getUnsignedAttributes() != null;
				final Attribute lpa = (possuiAtributos) ? assinatura.signerInformation.getUnsignedAttributes().get(SignatureOids.lpaArtifactAttrOid) : null;
				final Attribute pa = (possuiAtributos) ? assinatura.signerInformation.getUnsignedAttributes().get(SignatureOids.policyAttrOid) : null;
				geracao.setPA(pa);
				geracao.setLPA(lpa);
				geracao.setAssinaturaLPA(lpaSigner);
				AtributosDss atributosDss = politicaAssinatura.getAtributosDSSObrigatoriosAssinatura();
				// The DSS is stored only when the policy defines DSS attributes; otherwise the
				// signed file is returned without a second update.
				if(atributosDss != null) {
					gerarAtributosDss(geracao, atributosDss);
					
					AttributeSet atributosVri = atributosDss.vri;
					if(atributosVri != null) {
						gerarAtributosVri(geracao, atributosVri);

						// The VRI entry is keyed by the SHA-1 of the zero-padded signature exactly
						// as it sits in the file.
						vri.setItem(computeSignatureIdentifier(assinaturaCompacta, contextoAssinaturaPDF.getRange(index)), dadosCertificados);

						dss.setItem("VRI", vri); //$NON-NLS-1$
					}
					catalogo.getCOSObject().setItem("DSS", dss); //$NON-NLS-1$
					catalogo.getCOSObject().setNeedToBeUpdated(true);
					
					// Opened in append mode, so the incremental update is written after the
					// existing bytes and the signed byte ranges stay untouched.
					FileOutputStream fos = new FileOutputStream(documento.arquivoTemporario, true);
					
					pdDocument.saveIncremental(fos);
					documento.fechar();
				}

				arquivosFinais.add(new TempFileInputStream(aTemporario));
			} catch (ExcecaoCMS exCMS) {
				contextoAssinaturaPDF.apagarArquivos();
				throw new ExcecaoPDF("excecao.signer.pdf.estrutura.assinatura", exCMS); //$NON-NLS-1$
			} catch (IOException e) {
				contextoAssinaturaPDF.apagarArquivos();
				throw new ExcecaoPDF("excecao.signer.pdf.finalizar.escrita", e); //$NON-NLS-1$
			}catch(ExcecaoPDF excPDF) {
				contextoAssinaturaPDF.apagarArquivos();
				throw excPDF;
			}
		}

		// Called after the loop on success too; the returned streams were all opened before this
		// call.
		contextoAssinaturaPDF.apagarArquivos();
		
		return arquivosFinais;
	}
	
	/**
	 * Gera os atributos definidos para o dicionario DSS
	 * 
	 * @param geracao - Contexto de geracao de atributos
	 * @param atributosDss - Atributos definido para o dicionario DSS
	 * @throws ExcecaoPDF 
	 */
	private void gerarAtributosDss(ContextoGeracao geracao, AtributosDss atributosDss) throws ExcecaoPDF {
		// Processes the policy's DSS entries in order, instantiating each known name's generator
		// through its ContextoGeracao constructor. For VALIDATION_VALUES the OCSP generator runs
		// first when responses exist, then the CRL generator under the CRLS identifier; reflection
		// and generator failures are wrapped in ExcecaoPDF.
		for (AtributoPDF attribute : atributosDss.entries) {
			String nomeAtributo = attribute.name;
			
			if(!nomesAtributosDss.contains(nomeAtributo))
				continue;
			
			if(nomeAtributo.equals(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern())) {
				// Insere a lista de respostas OCSP
				if(!geracao.getOcsps().isEmpty()) {
					geracao.setIdentificador(IdentificadoresAtributosPdf.OCSPS);
					
					Class<? extends GeracaoAtributo> geracaoAtributoClass = GeracaoOCSPs.class;
					try {
						Constructor<? extends GeracaoAtributo> atributoContrutor = geracaoAtributoClass.getConstructor(ContextoGeracao.class);
						GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
						atributo.gerarAtributoDSS();
					}catch(Exception e) {
						throw new ExcecaoPDF(e);
					}
				}
				// The identifier switches to CRLS after the OCSP step, so the generator mapped to
				// VALIDATION_VALUES writes the CRLs.
				geracao.setIdentificador(IdentificadoresAtributosPdf.CRLS);
			}else {
				geracao.setIdentificador(nomeAtributo);
			}
			
			Class<? extends GeracaoAtributo> geracaoAtributoClass = atributosGeracao.get(nomeAtributo);
			try {
				Constructor<? extends GeracaoAtributo> atributoContrutor = (Constructor<? extends GeracaoAtributo>) geracaoAtributoClass.getConstructor(ContextoGeracao.class);
				GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
				atributo.gerarAtributoDSS();
			}catch(Exception e) {
				throw new ExcecaoPDF(e);
			}
		}
	}
	
	/**
	 * Gera os atributos definidos para o dicionario VRI
	 * 
	 * @param geracao - Contexto de geracao de atributos
	 * @param atributosVri - Atributos definido para o dicionario VRI
	 * @throws ExcecaoPDF 
	 */
	private void gerarAtributosVri(ContextoGeracao geracao, AttributeSet atributosVri) throws ExcecaoPDF {
		// Same as gerarAtributosDss for the VRI entries, using the singular OCSP identifier and
		// gerarAtributoVRI.
		for (AtributoPDF attribute : atributosVri.entries) {
			String nomeAtributo = attribute.name;
			
			if(!nomesAtributosVri.contains(nomeAtributo))
				continue;

			if(nomeAtributo.equals(IdentificadoresAtributosPdf.VALIDATION_VALUES.intern())) {
				if(!geracao.getOcsps().isEmpty()) {
					geracao.setIdentificador(IdentificadoresAtributosPdf.OCSP);
					
					Class<? extends GeracaoAtributo> geracaoAtributoClass = GeracaoOCSPs.class;
					try {
						Constructor<? extends GeracaoAtributo> atributoContrutor = geracaoAtributoClass.getConstructor(ContextoGeracao.class);
						GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
						atributo.gerarAtributoVRI();
					}catch(Exception e) {
						throw new ExcecaoPDF(e);
					}
				}
				geracao.setIdentificador(IdentificadoresAtributosPdf.CRLS);
			}else {
				geracao.setIdentificador(nomeAtributo);
			}

			Class<? extends GeracaoAtributo> geracaoAtributoClass = atributosGeracao.get(nomeAtributo);
			try {
				Constructor<? extends GeracaoAtributo> atributoContrutor = (Constructor<? extends GeracaoAtributo>) geracaoAtributoClass.getConstructor(ContextoGeracao.class);
				GeracaoAtributo atributo = atributoContrutor.newInstance(geracao);
				atributo.gerarAtributoVRI();
			}catch(Exception e) {
				throw new ExcecaoPDF(e);
			}
		}
	}
	
	/**
	 * Busca a POLITICA de assinatura a partir do contexto ou a partir do atributo nao assinado da assinatura
	 * 
	 * Uma politica ja definida no contexto tem prioridade com relacao 
	 * ao atributo de POLITICA PAdES (policyAttrOid)
	 * 
	 * @param contextoAssinaturaPDF contexto da assinatura
	 * @param ASNSigner assinatura
	 * @return Politica para a cadeia de certificados
	 * @throws ExcecaoPDF
	 */
	private static PoliticaAssinaturaPDF obterPoliticaAssinatura(ContextoAssinaturaPDF contextoAssinaturaPDF, AssinaturaCMS ASNSigner) throws ExcecaoPDF{
		//obtem a politica de assinatura carregada
		if(contextoAssinaturaPDF.getPoliticaAssinatura() != null) {
			// A policy already in the context takes priority over any attribute in the signature.
			return (PoliticaAssinaturaPDF) contextoAssinaturaPDF.getPoliticaAssinatura();
		}
		
		// Without unsigned attributes there is no embedded policy, and null means the caller adds
		// no validation data.
		final AttributeTable attrTableUnsigned = ASNSigner.signerInformation.getUnsignedAttributes();
		if(attrTableUnsigned == null) {
			return null;
		}
		final Attribute pa = attrTableUnsigned.get(SignatureOids.policyAttrOid);
		if(pa != null) {
			PoliticaAssinaturaPAdES politicaAssinatura;
			try {
				// obtem a politica a partir do atributo nao assinado
				politicaAssinatura = new PoliticaAssinaturaPAdES(((DEROctetString) pa.getAttrValues().getObjectAt(0)).getOctets());
			}catch (ExcecaoPoliticaAssinatura e) {
				throw new ExcecaoPDF("excecao.signer.pdf.decodificar.politica", e); //$NON-NLS-1$
			}
			// Stored in the context, so later signatures in the same run take the early return
			// above.
			contextoAssinaturaPDF.setPoliticaAssinatura(politicaAssinatura);
			return politicaAssinatura;
		}
		return null;
	}

// Prepares and finishes PDF signatures: adds the signature to the document, writes
// signatures and timestamps into the temporary files, collects certificates, CRLs and
// OCSP responses and maintains the DSS/VRI dictionaries.








    /**
     * Escreve os dados de DSS e VRI no documento, se houver informações de validação.
     *
     * @param arquivoAssinatura Arquivo assinado.
     * @param idField Identificador da assinatura no VRI.
     * @param certsAll Certificados.
     * @param crlsAll CRLs.
     * @param ocspAll Respostas OCSP.
     * @param signerInfo Informações da assinatura da LPA.
     * @param lpaSigner LPA.
     * @param asSigner PA.
     * @param dados Informações de validação.
     * @throws ExcecaoPDF
     */
    public final void finalizeDocument(final File arquivoAssinatura, final String idField, final Set<X509Certificado> certsAll, final Set<X509LCR> crlsAll, final Set<RespostaOCSPBasica> ocspAll, final AssinaturaCMS signerInfo, Object lpaSigner, Object asSigner, final AtributosDss dados) throws ExcecaoPDF {
        // Reopens the signed file, resets the DSS state from its catalog and runs the generators
        // in complete-signature mode; nothing is written when dados is null. Producer and ModDate
        // are refreshed only when VRI attributes are defined, and the update is appended to the
        // file; any exception becomes an ExcecaoPDF with the finish-document key.
        try {
            final DocumentoPDFIncremental documentoPdf = new DocumentoPDFIncremental(arquivoAssinatura);
            final PDDocument pdfDocument = documentoPdf.documento;
            final PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();

            // Verifica se já existe DSS/VRI e se tem que ser atualizado ou não.
            initDssDictionary(catalog);

            // Preenche o contexto de geração dos dados do DSS.
            final ContextoGeracao cg = new ContextoGeracao(pdfDocument, dss, dadosCertificados, certsAll, crlsAll, ocspAll, true);
            cg.setPA(asSigner);
            cg.setLPA(lpaSigner);
            cg.setAssinaturaLPA(signerInfo);

            if (dados != null) {
                gerarAtributosDss(cg, dados);
                final AttributeSet atributosVri = dados.vri;
                if (atributosVri != null) {
                    gerarAtributosVri(cg, atributosVri);
                    // Registra os dados da assinatura no VRI.
                    vri.setItem(idField, dadosCertificados);

                    atualizarInformacoes(pdfDocument, null);

                    this.dss.setItem("VRI", vri);
                }

                // Armazenar o DSS ao PDF
                catalog.getCOSObject().setItem("DSS", this.dss);
                catalog.getCOSObject().setNeedToBeUpdated(true);

                final File arquivoTemporario = documentoPdf.arquivoTemporario;
                final FileOutputStream fos = new FileOutputStream(arquivoTemporario, true);
                pdfDocument.saveIncremental(fos);
                documentoPdf.fechar();
            }
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.documento", e);
        }

    }

    /**
     * Obtém o signatário do carimbo de tempo da assinatura.
     *
     * @param signerInfo Informações do signatário.
     * @return as Informações do signatário do carimbo.
     */
    private static AssinaturaCMS getTimestampSigner(final AssinaturaCMS signerInfo) {
        // Takes the first signature-timestamp token; a missing or empty list, a token that is not
        // a Carimbo or a parse failure all give null.
        try {
            @SuppressWarnings("unchecked")
            final List<Object> low = signerInfo.getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            final Object tst = low.get(0);

            if (!(tst instanceof Carimbo)) {
                return null;
            }

            final Carimbo carimbo = (Carimbo) tst;
            // Re-encoded as a BouncyCastle CMSSignedData to reach the token's single
            // SignerInformation.
            final CMSSignedData tmbcms = new CMSSignedData(carimbo.getCMSSignedData().getEncoded());
            final SignerInformation tmbinfo = (SignerInformation) tmbcms.getSignerInfos().getSigners().iterator().next();
            return new AssinaturaCMS(tmbinfo, false, false);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Obtém o signatário da assinatura embutida nos atributos não assinados.
     *
     * @param signerInfo Informações do signatário.
     * @return as Informações do signatário embutido.
     */
    private static AssinaturaCMS extractEmbeddedSigner(final AssinaturaCMS signerInfo) {
        // Reads the first value of the LPA-signature unsigned attribute as a CMS and returns its
        // first signer; a missing attribute or any parse error gives null.
        try {
            final Attribute atributoAssinaturaLpa = signerInfo.signerInformation.getUnsignedAttributes().get(SignatureOids.lpaSignatureAttrOid);
            final ASN1Set valores = atributoAssinaturaLpa.getAttrValues();

            final ASN1Encodable assinaturaLpa = valores.getObjectAt(0);

            final ContainerCMS cms = new ContainerCMS(new ByteArrayInputStream(assinaturaLpa.toASN1Primitive().getEncoded()), true);
            return cms.signers.get(0);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Constrói o conteúdo assinado de bytes.
     *
     * @param signerInfo Informações do signatário.
     * @param longVersion Indica se o carimbo de tempo da assinatura deve ser incluído.
     * @return As informações assinadas.
     * @throws ExcecaoPDF
     */
    private static byte[] buildSignedBytes(final AssinaturaCMS signerInfo, final boolean longVersion) throws ExcecaoPDF {
        // Rebuilds a detached CMS for the same signer: certificate, hash algorithm, signature
        // value and signed attributes are copied, and the only unsigned attribute kept is the
        // signature timestamp when longVersion is set. All other unsigned attributes are left out
        // of the result.
        try {
            final ContextoAssinaturaCades configuracoes = new ContextoAssinaturaCades(signerInfo.certificate, null);
            configuracoes.setAlgoritmoHash(signerInfo.getHashAlgorithm());

            final ContainerCMS signature = new ContainerCMS(configuracoes);
            signature.addDigestAlgorithm(signerInfo.getHashAlgorithm());

            final AssinaturaCMS cms = new AssinaturaCMS(configuracoes);
            cms.configureAlgorithms(configuracoes);
            cms.encryptedDigest = new DEROctetString(signerInfo.signerInformation.getSignature());
            cms.parseAuthenticatedAttributes(signerInfo.authenticatedAttributes.getEncoded());

            if (longVersion) {
                final Attribute attr = signerInfo.signerInformation.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                final ASN1EncodableVector unsignedAttributes = new ASN1EncodableVector();
                unsignedAttributes.add(buildTimestampAttribute(attr));
                cms.unsignedAttributes = unsignedAttributes;
            }

            signature.addSigner(cms);
            return IOUtils.toByteArray(signature.buildDetachedSignature());
        } catch (final ExcecaoCMS e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura", e);
        } catch (final IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura", e);
        }
    }

    /**
     * Constrói os atributos do carimbo.
     *
     * @param tsAttribute Carimbo.
     * @return Atributos do carimbo
     * @throws ExcecaoPDF
     */
    private static ASN1Encodable buildTimestampAttribute(final Attribute tsAttribute) throws ExcecaoPDF {
        // Strips the timestamp token's own unsigned attributes, re-encodes it as a ContentInfo and
        // wraps it as an id_aa_signatureTimeStampToken attribute holding that single value.
        final ASN1Encodable tsEnc = tsAttribute.getAttrValues().getObjectAt(0);
        try {
            CMSSignedData tscms = new CMSSignedData(tsEnc.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            final SignerInformation tmbinfo = (SignerInformation) tscms.getSignerInfos().getSigners().iterator().next();
            final SignerInformation tmbinfo2 = SignerInformation.replaceUnsignedAttributes(tmbinfo, null);
            tscms = CMSSignedData.replaceSigners(tscms, new SignerInformationStore(Collections.singleton(tmbinfo2)));

            ASN1InputStream dasn1t = new ASN1InputStream(tscms.getEncoded());
            final ContentInfo ci = ContentInfo.getInstance(dasn1t.readObject());
            dasn1t.close();

            final DERSet value = new DERSet(ci);
            return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, value);
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbo", e);
        }
    }

    private static File writeSignatureToTemp(final ContextoAssinaturaPDF configuracoes, final int responseIndex, final byte[] signature) throws ExcecaoPDF {
        // Checks the size, converts to hex and writes into the gap of the temporary file at
        // responseIndex, returning that file.
        checkSignatureSize(configuracoes, signature);
        final byte[] hex = X509Util.toHexString(signature).getBytes();
        final File file = configuracoes.getTemporario(responseIndex);
        if (file == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente");
        }
        if ((configuracoes.getRange(0) == null) || (configuracoes.getRange(0).length == 0)) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura.range.invalido");
        }

        writeBytesAt(hex, configuracoes.getRange(responseIndex)[1], file);
        return file;
    }

    private static void checkSignatureSize(final ContextoAssinaturaPDF configuracoes, final byte[] signature) throws ExcecaoPDF {
        // 7000 matches the size reserved with setPreferredSignatureSize, so a larger value cannot
        // fit the placeholder; profiles that carry timestamps get their own message key, both
        // messages reporting the actual and allowed sizes.
        final int size = signature.length;
        if (size > 7000) {
            if ((configuracoes.getPerfilPolitica() == Perfil.CARIMBO) || (configuracoes.getPerfilPolitica() == Perfil.COMPLETA) || (configuracoes.getPerfilPolitica() == Perfil.ADRT) || (configuracoes.getPerfilPolitica() == Perfil.ADRC)
                    || (configuracoes.getPerfilPolitica() == Perfil.ADRA)) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado.carimbo", Integer.valueOf(size), Integer.valueOf(7000));
            }
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado", Integer.valueOf(size), Integer.valueOf(7000));
        }
    }

    public static void writeBytesAt(final byte[] hex, final int position, final File file) throws ExcecaoPDF {
        // position is the second ByteRange value, the offset of the "<" opening the contents
        // string, so writing starts one byte later: with ByteRange [0, 1000, 15002, ...] the hex
        // starts at byte 1001, and shorter hex leaves the placeholder's remaining "0" characters
        // in place.
        try {
            final RandomAccessFile io = new RandomAccessFile(file, "rw");
            io.seek(position + 1L);
            io.write(hex, 0, hex.length);
            io.close();
        } catch (final IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.documento", e);
        }
    }

    /**
     * Recolhe certificados.<br/>
     * Neste métodos são recolhidos certificados de assinatura, de carimbos e de assinaturas
     * completas.
     *
     * @param cms Dados assinados.
     * @param signerInfo Informações do signatário.
     * @param tsInfo Informações do carimbo.
     * @param completeSignerInfo Informações de assinatura completa.
     * @param configuracoes Configurações de assinatura.
     * @return CertsAll.
     */
    private static Set<X509Certificado> collectCertificates(final ContainerCMS cms, final AssinaturaCMS signerInfo, final AssinaturaCMS tsInfo, final AssinaturaCMS completeSignerInfo, final ContextoAssinaturaPDF configuracoes) {
        // Same collection as the inline code in finalizarAssinaturas; the remove calls act on the
        // list returned by getCertificates.
        final Set<X509Certificado> resultado = new HashSet<X509Certificado>();
        final List<X509Certificado> certificados = cms.getCertificates();
        certificados.remove(signerInfo.certificate);
        if (tsInfo != null) {
            certificados.remove(tsInfo.certificate);
        }
        resultado.addAll(certificados);
        resultado.addAll(signerInfo.getCertificates());
        if (tsInfo != null) {
            resultado.addAll(tsInfo.getCertificates());
        }
        if ((completeSignerInfo != null) && (configuracoes.isGerarAssinaturaCompleta())) {
            resultado.addAll(completeSignerInfo.getCertificates());
        }

        return resultado;
    }

    /**
     * Recolhe Crls.<br/>
     * Neste métodos são recolhidas listas de revogação de certificado (Crls) de assinatura, de
     * carimbos e de assinaturas completas.
     *
     * @param sig Dados assinados.
     * @param signerInfo Informações do signatário.
     * @param singleTsInfo Informações do carimbo.
     * @param singleSignerCompleteInfo Informações de assinatura completa.
     * @param configuracoes Configurações de assinatura.
     * @return CrlsAll.
     */
    private static Set<X509LCR> collectCrls(final ContainerCMS sig, final AssinaturaCMS signerInfo, final AssinaturaCMS singleTsInfo, final AssinaturaCMS singleSignerCompleteInfo, final ContextoAssinaturaPDF configuracoes) {
        // CRLs from the container, the signer, the timestamp signer and, for a complete signature,
        // the LPA signer, deduplicated by the HashSet.
        final Set<X509LCR> resultado = new HashSet<X509LCR>();

        resultado.addAll(sig.getCrls());
        resultado.addAll(signerInfo.getCrlValues());
        if (singleTsInfo != null) {
            resultado.addAll(singleTsInfo.getCrlValues());
        }
        if ((singleSignerCompleteInfo != null) && (configuracoes.isGerarAssinaturaCompleta())) {
            resultado.addAll(singleSignerCompleteInfo.getCrlValues());
        }

        return resultado;
    }

    /**
     * Recolhe Ocsp.<br/>
     * Neste métodos são recolhidos Online Certificate Satus Protocol (Ocsp) de assinatura, de
     * carimbos e de assinaturas completas.
     *
     * @param sig Dados assinados.
     * @param signerInfo Informações do signatário.
     * @param singleTsInfo Informações do carimbo.
     * @param singleSignerCompleteInfo Informações de assinatura completa.
     * @param configuracoes Configurações de assinatura.
     * @return OcspAll.
     */
    private static Set<RespostaOCSPBasica> collectOcspResponses(final ContainerCMS sig, final AssinaturaCMS signerInfo, final AssinaturaCMS singleTsInfo, final AssinaturaCMS singleSignerCompleteInfo, final ContextoAssinaturaPDF configuracoes) {
        // OCSP responses from the container plus each signer's single basic response when present,
        // the LPA signer's only for a complete signature.
        final Set<RespostaOCSPBasica> resultado = new HashSet<RespostaOCSPBasica>();

        resultado.addAll(sig.getOcspResponses());
        if (signerInfo.basicOcspResponse != null) {
            resultado.add(signerInfo.basicOcspResponse);
        }
        if ((singleTsInfo != null) && (singleTsInfo.basicOcspResponse != null)) {
            resultado.add(singleTsInfo.basicOcspResponse);
        }
        if ((singleSignerCompleteInfo != null) && (singleSignerCompleteInfo.basicOcspResponse != null) && (configuracoes.isGerarAssinaturaCompleta())) {
            resultado.add(singleSignerCompleteInfo.basicOcspResponse);
        }

        return resultado;
    }

    /**
     * Carrega o dicionário DSS do catálogo, ou cria um novo, e prepara o VRI e a entrada VRI da
     * assinatura atual.
     *
     * @param catalog Catálogo do documento.
     */
    public final void initDssDictionary(final PDDocumentCatalog catalog) {
        // Must run before any generator, since it sets dss, vri and dadosCertificados for the
        // document. An existing DSS is read through its indirect reference and flagged so the
        // incremental save rewrites it; otherwise a new dictionary typed DSS is created.
        dss = null;
        final COSObject dssObject = (COSObject) catalog.getCOSObject().getItem("DSS");
        if (dssObject != null) {
            dss = (COSDictionary) dssObject.getObject();
            dss.setNeedToBeUpdated(true);
        }
        if (dss == null) {
            dss = new COSDictionary();
            dss.setName(COSName.TYPE, "DSS");
        }
        // VRI may be stored as a direct dictionary or through an indirect reference, which is
        // dereferenced here; either way it is flagged for rewriting.
        final COSBase vriItem = dss.getItem("VRI");
        if (vriItem != null) {
            if (vriItem instanceof COSDictionary) {
                vri = (COSDictionary) vriItem;
            } else {
                vri = (COSDictionary) ((COSObject) ((COSObject) vriItem).getCOSObject()).getObject();
            }
            vri.setNeedToBeUpdated(true);
        } else {
            vri = new COSDictionary();
        }
        // A fresh entry for the signature being finished, which the caller adds to vri under its
        // identifier.
        dadosCertificados = new COSDictionary();
        dadosCertificados.setName(COSName.TYPE, "VRI");
    }

    /**
     * Calcula o identificador (SHA-1) da assinatura, completada com zeros até o tamanho
     * reservado no intervalo de bytes.
     *
     * @param signature Assinatura.
     * @param byteRange Intervalo de bytes da assinatura.
     * @return O identificador da assinatura.
     * @throws ExcecaoPDF
     */
    public static String computeSignatureIdentifier(final byte[] signature, final int[] byteRange) throws ExcecaoPDF {
        // The gap between the ranges holds "<", the hex and ">", so subtracting 2 and halving
        // gives the reserved bytes: [0, 1000, 15002, ...] gives (15002 - 1000 - 2) / 2 = 7000. The
        // signature is copied into a zero buffer of that size and hashed with SHA-1, so the
        // identifier matches the padded contents in the file.
        final byte[] padded = new byte[(byteRange[2] - byteRange[1] - 2) / 2];
        System.arraycopy(signature, 0, padded, 0, signature.length);
        try {
            return X509Util.calcularHashString(AlgoritmoHash.SHA1, padded);
        } catch (final ExcecaoX509UtilCalcularHash e) {
            throw new ExcecaoPDF("excecao.signer.pdf.identificador", e);
        }
    }

    /**
     * Este método adiciona a respectiva Assinatura ao Documento, adiciona os hashes para
     * processamento de carimbo e armazena o arquivo temporário. O valor da Assinatura é atualizado
     * posteriormente durante a finalização da assinatura.
     *
     * @param contexto Ambiente Assinatura PDF.
     * @return Hashes obtidos dos documentos.
     * @throws ExcecaoPDF
     */
    public final List<byte[]> generateSignatureHashes(final ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
        // Preparation variant whose dictionary uses Adobe.PPKLite with Type and SubFilter from the
        // policy's timestamp settings, so the context must carry a policy. No image stamping,
        // DocMDP check, reason, location or date is applied; the duplicate-field check and
        // addSignatureToDocument behave as in signAllDocuments.
        if (contexto.getAlgoritmoHash() == null) {
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");
        }

        final List<byte[]> hashes = new ArrayList<byte[]>();
        final boolean useTemporaryFieldId = contexto.configuracoesDocumentos.size() == 1;

        for (int index = 0; index < contexto.getConteudos().size(); index++) {
            try {
                final FileHandlerOutputStream conteudo = contexto.getConteudo(index);
                final ConfiguracaoDocumento configuracaoDocumento = (useTemporaryFieldId) ? contexto.getConfiguracaoDocumento(0) : contexto.getConfiguracaoDocumento(index);

                final DocumentoPDFIncremental documentoPdf = new DocumentoPDFIncremental(contexto.getConteudo(index));
                final PDDocument pdfDocument = documentoPdf.documento;

                // Verifica se o campo informado já está assinado
                if ((configuracaoDocumento != null) && (configuracaoDocumento.getCampoAssinatura() != null) && (!configuracaoDocumento.getCampoAssinatura().isEmpty())) {
                    final List<PDSignatureField> signatureFields = pdfDocument.getSignatureFields();
                    for (final PDSignatureField field : signatureFields) {
                        if (field.getPartialName().equals(configuracaoDocumento.getCampoAssinatura()) && (field.getCOSObject().getItem(COSName.V) != null)) {
                            documentoPdf.fechar();
                            throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", field.getPartialName());
                        }
                    }
                }

                final PDSignature pdfSignature = new PDSignature();

                // The context policy is cast and used directly, so a context without a policy
                // cannot get past this line.
                FilterDictionary politicaBasica = ((PoliticaAssinaturaPDF) contexto.getPoliticaAssinatura()).getAtributosCarimboObrigatoriosAssinatura();

                pdfSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                pdfSignature.setType(COSName.getPDFName(politicaBasica.typeValue));
                pdfSignature.setSubFilter(COSName.getPDFName(politicaBasica.subFilter));

                final SignatureOptions signatureOptions = new SignatureOptions();
                signatureOptions.setPreferredSignatureSize(7000);
                // Passing null as the last argument makes atualizarInformacoes use the current
                // time for ModDate.
                addSignatureToDocument(contexto, hashes, useTemporaryFieldId, index, conteudo, configuracaoDocumento, documentoPdf, pdfDocument, pdfSignature, signatureOptions, null);
            } catch (final IOException e) {
                contexto.apagarArquivos();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
            } catch (final ExcecaoPDF e) {
                contexto.apagarArquivos();
                throw e;
            }
        }

        return hashes;
    }

    /**
     * Adiciona as informações a assinatura para ser gerado o hash posteriormente para assinatura
     * posterior
     *
     * @param contexto Configurações de assinatura.
     * @param hashes Hashes obtidas.
     * @param useTemporaryFieldId Indica se há uma única configuração de documento para todos os conteúdos.
     * @param index Indice de iteração das configurações.
     * @param outputStream Retorno da saída.
     * @param atributosAssinaturaDocumento As características do campo assinatura.
     * @param documentoPdf Configurações do documento Pdf.
     * @param pdfDocument Documento Pdf.
     * @param pdfSignature Configurações assinatura Pdf.
     * @param signatureOptions As opções de assinatura Pdf.
     * @param cadesTtatusPDF Assinatura usada na atualização das informações do documento, ou null.
     * @throws ExcecaoPDF
     */
    private void addSignatureToDocument(final ContextoAssinaturaPDF contexto, final List<byte[]> hashes, final boolean useTemporaryFieldId, final int index, final FileHandlerOutputStream outputStream, final ConfiguracaoDocumento atributosAssinaturaDocumento, final DocumentoPDFIncremental documentoPdf, final PDDocument pdfDocument, final PDSignature pdfSignature, final SignatureOptions signatureOptions, final PDSignature cadesTtatusPDF) throws ExcecaoPDF {
        // Adds the signature, with a visible appearance when configured, saves incrementally and
        // appends hash, byte range and temporary file, each at the end of its list, so index i
        // matches across all three.
        if ((atributosAssinaturaDocumento != null) && (atributosAssinaturaDocumento.isAssinaturaVisivel())) {
            final ConfiguracaoImagem configuracaoImagem = atributosAssinaturaDocumento.getConfiguracaoImagemAssinatura();
            // 1-based page number, converted to PDFBox's 0-based index on the next line.
            int numeroPaginaImagem = obterPaginaImagem(configuracaoImagem, pdfDocument.getNumberOfPages()); // Page Number
            final PDPage page = pdfDocument.getPage(numeroPaginaImagem - 1);

            PDRectangle imagePosition = null;
            try {

                if ((atributosAssinaturaDocumento.getCampoAssinatura() != null) && (!atributosAssinaturaDocumento.getCampoAssinatura().isEmpty())) {
                    // A resolvable field supplies both the rectangle and the page; otherwise the
                    // box is computed on the configured page.
                    imagePosition = getFieldRectangle(pdfDocument, atributosAssinaturaDocumento.getCampoAssinatura());
                    numeroPaginaImagem = getFieldPageNumber(pdfDocument, atributosAssinaturaDocumento.getCampoAssinatura(), numeroPaginaImagem);
                }

                if (imagePosition == null) {
                    imagePosition = computeImageRectangle(configuracaoImagem, page.getMediaBox(), page.getRotation());

                    // The configured size is checked only when the placement is computed, not for
                    // an existing field.
                    if ((configuracaoImagem.getLarguraPontosPDF() <= 0) || (configuracaoImagem.getAlturaPontosPDF() <= 0)) {
                        throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", configuracaoImagem.getLarguraMilimetros(), configuracaoImagem.getAlturaMilimetros());
                    }
                }

                final InputStream appearanceStream = buildAppearanceStream(contexto, atributosAssinaturaDocumento, configuracaoImagem, page, index, imagePosition);
                signatureOptions.setVisualSignature(appearanceStream);

            } catch (final Exception e) {
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel", e);
            }

            signatureOptions.setPage(numeroPaginaImagem - 1);
        }
        // Usa o nome do campo como nome da assinatura enquanto ela é adicionada.
        String oldName = pdfSignature.getName();
        // During addSignature the signature carries the field name; the original name is restored
        // before saving, so the saved dictionary keeps the name set earlier.
        if ((atributosAssinaturaDocumento != null) && (atributosAssinaturaDocumento.getCampoAssinatura() != null) && (!atributosAssinaturaDocumento.getCampoAssinatura().isEmpty())) {
            pdfSignature.setName(atributosAssinaturaDocumento.getCampoAssinatura());
        }
        atualizarInformacoes(pdfDocument, cadesTtatusPDF);
        // Passed to addSignature as the SignatureInterface: during saveIncremental PDFBox hands it
        // the signed byte ranges, so hashBytes is read only after the save.
        final CalculoHashAssinatura calculoHashAssinatura = new CalculoHashAssinatura(contexto.getAlgoritmoHash());

        try {
            pdfDocument.addSignature(pdfSignature, calculoHashAssinatura, signatureOptions);
            pdfSignature.setName(oldName);
            // Writes to documentoPdf.saida, the temporary file later patched by writeBytesAt; the
            // byte range is final only after this save.
            pdfDocument.saveIncremental(documentoPdf.saida);
            contexto.addRange(pdfSignature.getByteRange());
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
        }
        hashes.add(calculoHashAssinatura.hashBytes);
        contexto.addTemporario(documentoPdf.arquivoTemporario);
        documentoPdf.fechar();
        // Apaga o campo de assinatura armazenado.
        if ((useTemporaryFieldId) && (atributosAssinaturaDocumento != null)) {
            // Clears the shared field name after its first use, so later contents signed with the
            // same configuration do not reuse it.
            atributosAssinaturaDocumento.setCampoAssinatura(null);
        }

        // Releases the source content's file handle.
        outputStream.closeQuietly(); // Manter para Liberar o arquivo

        // Falha ao fechar as opções de assinatura é ignorada.
        try {
            signatureOptions.close();
        } catch (final Exception exception) {
        }
    }

    /**
     * Este método é utilizado para inserir o carimbo(hex) no arquivo Pdf.
     *
     * @param contexto Configurações da assinatura.
     * @param timestampTokens Carimbos obtidos.
     * @return Os arquivos temporários atualizados.
     * @throws ExcecaoPDF
     */
    public static List<InputStream> insertTimestamps(final ContextoAssinaturaPDF contexto, final List<byte[]> timestampTokens) throws ExcecaoPDF {
        try {
            // Each token must match the temporary file at the same index; an empty list or a count
            // mismatch fails before anything is written.
            if (timestampTokens.isEmpty()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.ausentes");
            }

            if (timestampTokens.size() != contexto.temporarios.size()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.invalidos");
            }

            final List<InputStream> timestampStreams = new ArrayList<InputStream>();

            for (int index = 0; index < timestampTokens.size(); index++) {
                try {
                    // writeTimestampToTemp returns the patched file, which is then opened for
                    // reading.
                    timestampStreams.add(new TempFileInputStream(writeTimestampToTemp(contexto, index, timestampTokens.get(index))));
                } catch (final FileNotFoundException e) {
                    throw new ExcecaoPDF("excecao.signer.pdf.inserir.carimbo", e);
                }
            }

            return timestampStreams;

        } catch (final ExcecaoPDF e) {
            // Any failure deletes the context's files before the exception leaves.
            contexto.apagarArquivos();
            throw e;
        }
    }

    /**
     * Escreve o token do carimbo no Documento PDF.
     *
     * @param configuracoes Configurações do ambiente.
     * @param responseIndex Indica o index da resposta conforme requisição.
     * @param timestampToken Token do carimbo.
     * @return O arquivo temporário atualiziado.
     * @throws ExcecaoPDF
     */
    private static File writeTimestampToTemp(final ContextoAssinaturaPDF configuracoes, final int responseIndex, final byte[] timestampToken) throws ExcecaoPDF {
        // Same size limit and hex layout as signatures, written into the same reserved gap.
        checkSignatureSize(configuracoes, timestampToken);
        final byte[] hex = X509Util.toHexString(timestampToken).getBytes();
        final File file = configuracoes.getTemporario(responseIndex);
        if (file == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente");
        }
        writeBytesAt(hex, configuracoes.getRange(responseIndex)[1], file);
        return file;
    }

    /**
     * Tabela de referencia entre o Identificador do attributo com seu tipo de geração.<br/>
     *
     * @see AttributeSet
     * @see GeracaoAtributo
     */
    private void initAttributeMappings() {
        // Registers generators like the constructor, but with CRLS in place of VALIDATION_VALUES
        // for the CRL generator and in both name lists. Names already present are appended again;
        // the lists are only tested with contains, so repeats change nothing.
        final String certsDss = IdentificadoresAtributosPdf.CERTS.intern();
        final String certsVri = IdentificadoresAtributosPdf.CERT.intern();
        final String crls = IdentificadoresAtributosPdf.CRLS.intern();
        final String lpaDss = IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS.intern();
        final String lpaSignatureDss = IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES.intern();
        final String policyArtifactDss = IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS.intern();

        final String lpaVri = IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACT.intern();
        final String lpaSignatureVri = IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURE.intern();
        final String policyArtifactVri = IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACT.intern();

        atributosGeracao.put(certsDss, GeracaoCerts.class);
        atributosGeracao.put(certsVri, GeracaoCerts.class);
        atributosGeracao.put(crls, GeracaoCRLs.class);
        atributosGeracao.put(lpaDss, GeracaoAtributoLpa.class);
        atributosGeracao.put(lpaVri, GeracaoAtributoLpa.class);
        atributosGeracao.put(lpaSignatureDss, LpaSignatureAttributeGenerator.class);
        atributosGeracao.put(lpaSignatureVri, LpaSignatureAttributeGenerator.class);
        atributosGeracao.put(policyArtifactDss, PolicyArtifactAttributeGenerator.class);
        atributosGeracao.put(policyArtifactVri, PolicyArtifactAttributeGenerator.class);

        nomesAtributosDss.add(certsDss);
        nomesAtributosDss.add(crls);
        nomesAtributosDss.add(lpaDss);
        nomesAtributosDss.add(lpaSignatureDss);
        nomesAtributosDss.add(policyArtifactDss);

        nomesAtributosVri.add(certsVri);
        nomesAtributosVri.add(crls);
        nomesAtributosVri.add(lpaVri);
        nomesAtributosVri.add(lpaSignatureVri);
        nomesAtributosVri.add(policyArtifactVri);
    }

}
