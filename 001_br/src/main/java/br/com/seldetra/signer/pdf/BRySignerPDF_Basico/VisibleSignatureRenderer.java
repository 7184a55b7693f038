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

// Prepares PDF documents for signing and builds the appearance of visible signatures.
public final class VisibleSignatureRenderer {
    /**
     * SimpleDateFormat is not thread-safe. Each renderer has its own instance, so one renderer
     * should not be shared between threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private COSDictionary dss;
    private COSDictionary vri;
    private COSDictionary dadosCertificados;
    private final Map<String, Class<? extends GeracaoAtributo>> atributosGeracao;
    private final List<String> nomesAtributosDss;
    private final List<String> nomesAtributosVri;
    private static final String streamReadErrorKey = "excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler";

    /**
     * Maps each DSS or VRI dictionary key to the generator class that produces it. The plural
     * (DSS) and singular (VRI) form of a key map to the same generator. The two name lists are
     * kept in matching order: CERTS/CERT, VALIDATION_VALUES, LPA artifacts, LPA signatures, policy
     * artifacts.
     */
    public VisibleSignatureRenderer() {
        this.atributosGeracao = new HashMap();
        this.nomesAtributosDss = new ArrayList();
        this.nomesAtributosVri = new ArrayList();
        this.atributosGeracao.put(ConstantesDicionario.CERTS.intern(), GeracaoCerts.class);
        this.atributosGeracao.put(ConstantesDicionario.CERT.intern(), GeracaoCerts.class);
        this.atributosGeracao.put(ConstantesDicionario.VALIDATION_VALUES.intern(), GeracaoCRLs.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_LPA_ARTIFACTS.intern(), GeracaoAtributoLpa.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_LPA_ARTIFACT.intern(), GeracaoAtributoLpa.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_LPA_SIGNATURES.intern(), LpaSignatureAttributeGenerator.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_LPA_SIGNATURE.intern(), LpaSignatureAttributeGenerator.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_POLICY_ARTIFACTS.intern(), PolicyArtifactAttributeGenerator.class);
        this.atributosGeracao.put(ConstantesDicionario.PBAD_POLICY_ARTIFACT.intern(), PolicyArtifactAttributeGenerator.class);
        this.nomesAtributosDss.add(ConstantesDicionario.CERTS.intern());
        this.nomesAtributosDss.add(ConstantesDicionario.VALIDATION_VALUES.intern());
        this.nomesAtributosDss.add(ConstantesDicionario.PBAD_LPA_ARTIFACTS.intern());
        this.nomesAtributosDss.add(ConstantesDicionario.PBAD_LPA_SIGNATURES.intern());
        this.nomesAtributosDss.add(ConstantesDicionario.PBAD_POLICY_ARTIFACTS.intern());
        this.nomesAtributosVri.add(ConstantesDicionario.CERT.intern());
        this.nomesAtributosVri.add(ConstantesDicionario.VALIDATION_VALUES.intern());
        this.nomesAtributosVri.add(ConstantesDicionario.PBAD_LPA_ARTIFACT.intern());
        this.nomesAtributosVri.add(ConstantesDicionario.PBAD_LPA_SIGNATURE.intern());
        this.nomesAtributosVri.add(ConstantesDicionario.PBAD_POLICY_ARTIFACT.intern());
    }

    private List<byte[]> signToBytes(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        return this.signAllDocuments(pdf);
    }

    private List<InputStream> signToStreams(ContextoAssinaturaPDF pdf, List<InputStream> signedBytes) throws ExcecaoPDF {
        return this.finalizarAssinaturas(pdf, signedBytes);
    }

    private List<byte[]> signToBytesAlternate(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        return this.generateSignatureHashes(pdf);
    }

    private List<InputStream> signToStreamsAlternate(ContextoAssinaturaPDF pdf, List<byte[]> signatureValues) throws ExcecaoPDF {
        return insertTimestamps(pdf, signatureValues);
    }

    /**
     * Prepares every content of the context for signing and returns the values collected by
     * addSignatureToDocument, one pass per content. A missing hash algorithm fails before any
     * document is touched. On any IOException or ExcecaoPDF, the context's files are deleted and
     * the error is rethrown, so no partial result survives.
     */
    public final List<byte[]> signAllDocuments(ContextoAssinaturaPDF pdf) throws ExcecaoPDF {
        if (pdf.getAlgoritmoHash() == null) {
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");
        } else {
            ArrayList<byte[]> signatureValues = new ArrayList();
            // This checks the number of configurations, not contents. With exactly one
            // configuration, configuration 0 is applied to every content.
            boolean isApenasUmPdf = pdf.configuracoes.size() == 1;

            for(int i = 0; i < pdf.getConteudos().size(); ++i) {
                try {
                    FileHandlerOutputStream fileStream = pdf.getConteudo(i);
                    ConfiguracaoDocumento configDoc;
                    // Stamping happens before the all-pages visible image and before the document
                    // is parsed. The later steps must see the stamped stream.
                    if ((configDoc = pdf.getConfiguracaoDocumento(isApenasUmPdf ? 0 : i)) != null && configDoc.isImagemAdicionada()) {
                        fileStream = stampPdf(fileStream, configDoc.getConfiguracaoImagemPDF());
                    }

                    if (configDoc != null && configDoc.isAssinaturaVisivel() && configDoc.getConfiguracaoImagemAssinatura().getPaginaImagem() == PaginaImagem.TODAS) {
                        fileStream = applyVisibleImage(fileStream, configDoc.getConfiguracaoImagemAssinatura(), pdf, i);
                    }

                    DocumentoPdf documentoPdf = new DocumentoPdf(fileStream);
                    PDDocument bgDocument = documentoPdf.documento;
                    // A field with this name may already exist if it is still empty. It is
                    // rejected only when it already has a value (/V), which means it is already
                    // signed.
                    if (configDoc != null && configDoc.getCampoAssinatura() != null && !configDoc.getCampoAssinatura().isEmpty()) {
                        for (PDSignatureField signatureField : bgDocument.getSignatureFields()) {
                            if (signatureField.getPartialName().equals(configDoc.getCampoAssinatura()) && signatureField.getCOSObject().getItem(COSName.V) != null) {
                                throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", new Object[]{signatureField.getPartialName()});
                            }
                        }
                    }

                    // Reads the P value from /Perms/DocMDP/Reference[0]/TransformParams. Any
                    // missing level (Perms, DocMDP, an empty Reference, TransformParams or P)
                    // counts as 0, meaning the document is not certified.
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
                            // Reference[0] can be an indirect object or a direct dictionary, and
                            // both forms are read the same way.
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

                    // P is compared with, and used as an index into, TipoRestricaoPDF ordinals.
                    // The enum's declaration order must therefore match the DocMDP P numbers, and
                    // P must lie within the enum's range.
                    if (permissaoDocMDP == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
                        throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
                    }

                    // A certified document (P > 0) cannot take another certifying signature. A
                    // signature whose restriction has ordinal 0 is still allowed.
                    if (permissaoDocMDP > 0 && tipoRestricao.ordinal() > 0) {
                        throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao", new Object[]{MensagensPdf.getInstancia().getString(TipoRestricaoPDF.values()[permissaoDocMDP].getChave())});
                    }

                    Perfil perfilPolitica = pdf.getPerfilPolitica();
                    PDDocumentCatalog catalog = bgDocument.getDocumentCatalog();
                    boolean modificado = false;
                    // ADRC and ADRA add catalog /Extensions entries: ESIC at level 2 for both, and
                    // PBAD at level 1 only for ADRA. Existing entries are left unchanged. The
                    // catalog is always flagged for update. The direct Extensions dictionary is
                    // flagged only if something was added.
                    if (perfilPolitica == Perfil.ADRC || perfilPolitica == Perfil.ADRA) {
                        COSDictionary extensions = (COSDictionary)catalog.getCOSObject().getItem("Extensions");
                        catalog.getCOSObject().setNeedToBeUpdated(true);
                        if (extensions == null) {
                            extensions = new COSDictionary();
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

                        extensions.setNeedToBeUpdated(modificado);
                    }

                    PDSignature signature = criarAssinatura(pdf, bgDocument, tipoRestricao, i);
                    SignatureOptions options;
                    (options = new SignatureOptions()).setPreferredSignatureSize(7000);
                    this.addSignatureToDocument(pdf, signatureValues, isApenasUmPdf, i, fileStream, configDoc, documentoPdf, bgDocument, signature, options, signature);
                } catch (IOException e) {
                    pdf.apagarArquivos();
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
                } catch (ExcecaoPDF e) {
                    pdf.apagarArquivos();
                    throw e;
                }
            }

            return signatureValues;
        }
    }

    /**
     * obterPaginaImagem returns a 1-based page, so both getPage and setPage subtract 1. When a
     * named field exists, its rectangle and page take precedence. Otherwise the rectangle is
     * computed from the image configuration.
     */
    private void configureVisibleSignature(ContextoAssinaturaPDF pdf, int signingIndex, PDDocument originalDocument, SignatureOptions options, ConfiguracaoDocumento configuracaoDocumento) throws ExcecaoPDF {
        ConfiguracaoImagem config = configuracaoDocumento.getConfiguracaoImagemAssinatura();
        int page = obterPaginaImagem(config, originalDocument.getNumberOfPages());
        PDPage firstPage = originalDocument.getPage(page - 1);
        PDRectangle rectangle = null;

        try {
            if (configuracaoDocumento.getCampoAssinatura() != null && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
                rectangle = this.getFieldRectangle(originalDocument, configuracaoDocumento.getCampoAssinatura());
                String campoAssinatura = configuracaoDocumento.getCampoAssinatura();
                configuracaoDocumento.getConfiguracaoImagemAssinatura();
                page = this.getFieldPageNumber(originalDocument, campoAssinatura, page);
            }

            if (rectangle == null) {
                rectangle = this.computeImageRectangle(config, firstPage.getMediaBox(), firstPage.getRotation());
                // Sizes of zero or less are rejected. Like every other failure in this block,
                // including this ExcecaoPDF, the error reaches the caller wrapped under the
                // "assinatura.visivel" key.
                if (config.getLarguraPontosPDF() <= 0.0F || config.getAlturaPontosPDF() <= 0.0F) {
                    throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", new Object[]{config.getLarguraMilimetros(), config.getAlturaMilimetros()});
                }
            }

            InputStream signatureImageStream = this.buildAppearanceStream(pdf, configuracaoDocumento, config, firstPage, signingIndex, rectangle);
            options.setVisualSignature(signatureImageStream);
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel", e);
        }

        options.setPage(page - 1);
    }

    /**
     * Builds a one-page temporary document whose only content is a signature field. Its widget
     * holds the normal appearance, and the serialized bytes are handed to
     * SignatureOptions.setVisualSignature. The page reuses the original page's media box.
     */
    private InputStream buildAppearanceStream(ContextoAssinaturaPDF pdf, ConfiguracaoDocumento configuracaoDocumento, ConfiguracaoImagem config, PDPage originalPage, int signingIndex, PDRectangle rect) throws IOException, ExcecaoPDF {
        PDDocument tempDocument = new PDDocument();
        PDPage templatePage = new PDPage(originalPage.getMediaBox());
        tempDocument.addPage(templatePage);
        PDAcroForm acroForm = new PDAcroForm(tempDocument);
        tempDocument.getDocumentCatalog().setAcroForm(acroForm);
        PDSignatureField signatureField;
        (signatureField = new PDSignatureField(acroForm)).setPartialName(configuracaoDocumento.getCampoAssinatura());
        // The widget holds the rectangle and appearance of the new field.
        PDAnnotationWidget widget = (PDAnnotationWidget)signatureField.getWidgets().get(0);
        List<PDField> acroFormFields = acroForm.getFields();
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        acroForm.getCOSObject().setDirect(true);
        acroFormFields.add(signatureField);
        widget.setRectangle(rect);
        PDStream stream = new PDStream(tempDocument);
        PDFormXObject form = new PDFormXObject(stream);
        PDResources res = new PDResources();
        form.setResources(res);
        // Form type 1 is the only form type PDF defines.
        form.setFormType(1);
        // The BBox starts at the origin with the widget's size, so every offset below is relative
        // to the widget, not to the page.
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
        // With a ratio of 1 or more and an image present, the image takes the whole area. The text
        // configuration is cleared on the caller's ConfiguracaoImagem object itself.
        if (relacaoConteudo >= 1.0 && config.getImagem() != null) {
            config.setConfiguracaoTexto((ConfiguracaoTexto)null);
        }

        // Split of the area between the image (or signer name) and the text block
        float imageWidth = (float)((double)width * relacaoConteudo);
        float imageHeight = height;
        float imageOffset = 0.0F;
        float textOffset = imageWidth;
        float textWidth = width - imageWidth;
        float textHeight = height;
        ConfiguracaoTexto signatureConfig = config.getConfiguracaoTexto();
        // 1 when the signature is placed on the right or left border, otherwise 0.
        int posicaoX = (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) ? 1 : 0;
        if (config.isImagemInvertida()) {
            textOffset = 0.0F;
            imageOffset = textWidth;
        }

        // Rotation and border position together choose the split. Rotation 0 without border, and
        // 270 with border, keep the side-by-side default. Here the split is vertical with the
        // image at the bottom: height 100 and ratio 0.4 give an image 40 high and text from y=40
        // with height 60.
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

        // An explicit background image takes precedence. Otherwise the main image becomes the
        // background when isImagemFundo is set.
        FileHandlerOutputStream configImg = null;
        if (config.getImagemDeFundoAsFileHandler() != null) {
            configImg = config.getImagemDeFundoAsFileHandler();
        } else if (config.isImagemFundo() && config.getImagemAsFileHandler() != null) {
            configImg = config.getImagemAsFileHandler();
        }

        // The background is drawn first over the whole widget, so everything drawn afterwards
        // paints over it.
        if (configImg != null) {
            PDImageXObject backgroundImage;
            try {
                backgroundImage = PDImageXObject.createFromFileByContent(configImg.getFile(), tempDocument);
            } catch (IllegalArgumentException e) {
                cosStream.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                cosStream.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }

            drawImage(cosStream, backgroundImage, width, height, 0.0F, config, rotacao);
        }

        // The branches are tried in order. First, image plus text in their split areas. Then the
        // image alone over the whole area, unless it was already drawn as the background. Then the
        // signer's CN in the image slot with text beside it. Last, text alone over the whole area.
        // A ratio of 0 skips the first three branches.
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

        // The content stream must be closed before saving, or its drawing operators are not
        // written into the appearance stream.
        cosStream.close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        tempDocument.save(baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

}
