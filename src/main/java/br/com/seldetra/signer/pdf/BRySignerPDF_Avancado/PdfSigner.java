/*
 * Produces PAdES signatures and PDF document timestamps in two phases, using PDFBox incremental
 * saves. prepareSignatureHashes or prepareTimestampHashes can first stamp images or a visible
 * appearance onto each document. Each then adds a signature dictionary with a 7000-byte
 * placeholder, saves a new revision to a temporary file and returns the digest to be signed
 * outside. Byte ranges and temporary files are recorded in the ContextoAssinaturaPDF in document
 * order. finalizeSignatures or embedTimestamps later receives the signed results in that same
 * order and writes their hex form into each placeholder. For policy-driven signatures,
 * finalizeSignatures also appends a DSS/VRI revision through generator classes created by
 * reflection, using the shared dssDictionary, vriDictionary and currentVri fields that
 * loadDssDictionary resets for each document.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pades.assinatura.atributos.GeracaoLPA;
import br.com.seldetra.signer.pades.assinatura.atributos.GeracaoLPASignature;
import br.com.seldetra.signer.pades.assinatura.atributos.GeracaoPolicyArtifact;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCRLs;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCerts;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoOCSPs;
import br.com.seldetra.signer.pdf.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import br.com.seldetra.signer.pdf.util.RotacaoTexto;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.TextWrapper;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.DocumentoPDFIncremental;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Both public phases must run on the same ContextoAssinaturaPDF, because the finalize step looks
 * up hashes, byte ranges and temporary files by the position at which the prepare step appended
 * them.
 */
public final class PdfSigner {

    /**
     * Pattern for the "Data:" line of the visible text; it formats contexto.data, the instant
     * stored by createSignatureDictionary.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * The catalog's /DSS for the document being extended, either loaded or newly created by
     * loadDssDictionary; finalizeSignatures and embedValidationData put it back into the catalog
     * before the incremental save.
     */
    private COSDictionary dssDictionary;
    /**
     * The /VRI map inside the DSS; each signature's currentVri is stored in it under a hex key,
     * either from computeDocumentHash or the documentKey a caller passes.
     */
    private COSDictionary vriDictionary;
    /**
     * A new /Type /VRI dictionary for the signature being finalized; generators fill it through
     * ContextoGeracao, and every loadDssDictionary call replaces it.
     */
    private COSDictionary currentVri;

    /**
     * Maps a policy PdfEntry id to the GeracaoAtributo subclass created for it; the DSS and VRI
     * ids of one kind share a class, and the caller chooses between gerarAtributoDSS and
     * gerarAtributoVRI.
     */
    private final Map<String, Class<? extends GeracaoAtributo>> generatorsById = new HashMap<>();
    /**
     * Only mandated entries whose id is listed here are generated, and other policy entries are
     * skipped silently. VALIDATION_VALUES appears in both lists and expands into OCSPs plus CRLs.
     */
    private final List<String> dssEntryIds = new ArrayList<>();
    /**
     * VRI counterpart of dssEntryIds, read by addVriAttributes; it holds VRI_CERT where the DSS
     * list holds DSS_CERTS, and likewise for each kind.
     */
    private final List<String> vriEntryIds = new ArrayList<>();

    /**
     * Message key used on every image-loading path when reading the image file fails with
     * IOException; unsupported formats are reported under a separate key.
     */
    private static final String streamReadErrorKey = "excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler";

    /**
     * Every id added to dssEntryIds or vriEntryIds below also gets an entry in generatorsById.
     * addDssAttributes and addVriAttributes depend on this, since they call the class looked up
     * for any listed id.
     */
    public PdfSigner() {
        this.generatorsById.put(AttributeIds.DSS_CERTS.intern(), GeracaoCerts.class);
        this.generatorsById.put(AttributeIds.VRI_CERT.intern(), GeracaoCerts.class);
        this.generatorsById.put(AttributeIds.VALIDATION_VALUES.intern(), GeracaoCRLs.class);
        this.generatorsById.put(AttributeIds.DSS_LPA.intern(), GeracaoLPA.class);
        this.generatorsById.put(AttributeIds.VRI_LPA.intern(), GeracaoLPA.class);
        this.generatorsById.put(AttributeIds.DSS_LPA_SIGNATURE.intern(), GeracaoLPASignature.class);
        this.generatorsById.put(AttributeIds.VRI_LPA_SIGNATURE.intern(), GeracaoLPASignature.class);
        this.generatorsById.put(AttributeIds.DSS_POLICY_ARTIFACT.intern(), GeracaoPolicyArtifact.class);
        this.generatorsById.put(AttributeIds.VRI_POLICY_ARTIFACT.intern(), GeracaoPolicyArtifact.class);
        this.dssEntryIds.add(AttributeIds.DSS_CERTS.intern());
        this.dssEntryIds.add(AttributeIds.VALIDATION_VALUES.intern());
        this.dssEntryIds.add(AttributeIds.DSS_LPA.intern());
        this.dssEntryIds.add(AttributeIds.DSS_LPA_SIGNATURE.intern());
        this.dssEntryIds.add(AttributeIds.DSS_POLICY_ARTIFACT.intern());
        this.vriEntryIds.add(AttributeIds.VRI_CERT.intern());
        this.vriEntryIds.add(AttributeIds.VALIDATION_VALUES.intern());
        this.vriEntryIds.add(AttributeIds.VRI_LPA.intern());
        this.vriEntryIds.add(AttributeIds.VRI_LPA_SIGNATURE.intern());
        this.vriEntryIds.add(AttributeIds.VRI_POLICY_ARTIFACT.intern());
    }

    private List<byte[]> computeHashes(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
        return prepareSignatureHashes(contexto);
    }

    private List<InputStream> finalizeWithSignatures(ContextoAssinaturaPDF contexto, List<InputStream> assinaturas)
            throws ExcecaoPDF {
        return finalizeSignatures(contexto, assinaturas);
    }

    private List<byte[]> computeTimestampHashes(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
        return prepareTimestampHashes(contexto);
    }

    private List<InputStream> embedTimestampList(ContextoAssinaturaPDF contexto, List<byte[]> tokens)
            throws ExcecaoPDF {
        return embedTimestamps(contexto, tokens);
    }

    // Calculo de hash -----------------------------------------------------------------------------------------------

    /**
     * Calcula os bytes que serão assinados na assinatura PAdES.
     * <p>
     * Utilize este método para obter os bytes que serão assinados na assinatura PAdES. Após a geração da assinatura
     * utilizando o token ou software, obtenha a assinatura PAdES final com o método finalizeSignatures.
     * <p>
     * Erros possíveis: <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.algoritmo.hash.ausente
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.inicializar.desabilitar.alteracao
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.inicializar.documento.certificacao
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.inicializar.escrita
     *
     * @param contexto Contexto de assinatura preenchido
     * @return Lista de bytes a serem assinados por um token ou HSM
     * @throws ExcecaoPDF Caso ocorram erros durante o calculo do hash do documento
     */
    public final List<byte[]> prepareSignatureHashes(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
        // The algorithm is checked up front because a DigestCalculator is built from it for every
        // document; nothing is written when it is missing.
        if (contexto.getAlgoritmoHash() == null)
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");
        final List<byte[]> hashes = new ArrayList<>();
        // para cada conteúdo a ser assinado executar
        final boolean isSameConfig = contexto.configuracoesDocumentos.size() == 1;
        // Each pass appends one hash, one byte range and one temporary file for document i, and
        // finalizeSignatures pairs its inputs with them by that same index.
        for (int i = 0; i < contexto.getConteudos().size(); i++) {
            try {
                // Carregar o PDF
                FileHandlerOutputStream pdfTemporario = contexto.getConteudo(i);
                final ConfiguracaoDocumento configuracaoDocumento;
                configuracaoDocumento = isSameConfig ? contexto.getConfiguracaoDocumento(0)
                        : contexto.getConfiguracaoDocumento(i);

                // Colocar a imagem, se informada
                if (configuracaoDocumento != null && configuracaoDocumento.isImagemAdicionada()) {
                    // imagem completa
                    final ConfiguracaoImagem configImage = configuracaoDocumento.getConfiguracaoImagemPDF();
                    // Stamping writes a complete new PDF and returns a new handler in place of
                    // pdfTemporario. That is why it runs before DocumentoPDFIncremental opens the
                    // file for the signature revision.
                    pdfTemporario = stampImageFile(pdfTemporario, configImage);
                }

                // With a visible signature set to PaginaImagem.TODAS, the image and text are drawn
                // straight into every page except the one resolved for the signature. That page
                // gets the widget appearance from setVisualSignatureOptions instead.
                if (configuracaoDocumento != null && configuracaoDocumento.isAssinaturaVisivel()
                        && configuracaoDocumento.getConfiguracaoImagemAssinatura().
                        getPaginaImagem() == PaginaImagem.TODAS) {
                    // imagem, se a pagina for TODAS, entao exceto a pagina da assinatura
                    final ConfiguracaoImagem configImage = configuracaoDocumento.getConfiguracaoImagemAssinatura();
                    // The returned handler replaces pdfTemporario, so the holder below opens the
                    // stamped copy.
                    pdfTemporario = stampImageExceptPage(pdfTemporario, configImage, contexto, i);
                }

                // The holder owns the opened document, so every early exit below calls
                // holder.fechar before throwing.
                DocumentoPDFIncremental holder = new DocumentoPDFIncremental(pdfTemporario);
                final PDDocument document = holder.documento;

                if (configuracaoDocumento != null && configuracaoDocumento.getCampoAssinatura() != null
                        && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
                    // verificar se este campo já foi assinado
                    for (final PDSignatureField field : document.getSignatureFields()) {
                        // A field with the requested name that already has a /V value holds a
                        // signature and is refused. An unsigned field with that name passes, and
                        // its widget rectangle is later reused for the appearance.
                        if (field.getPartialName().equals(configuracaoDocumento.getCampoAssinatura()) &&
                                field.getCOSObject().getItem(COSName.V) != null) {
                            holder.fechar();
                            throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", field.getPartialName());
                        }
                    }
                }

                // readCertificationLevel returns 0 for a document without DocMDP certification, or
                // else the /P value of the existing certification, which is compared below with
                // TipoRestricaoPDF ordinals.
                final TipoRestricaoPDF nivelPermitidoPDF = contexto.getTipoRestricao();
                //nivel permitido declarado pelo usuário

                final int nivelCertificacao = readCertificationLevel(document);
                // nivel permitido previamente definido no pdf

                if (nivelCertificacao == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
                    // /P equal to the ordinal of DESABILITAR_QUALQUER_ALTERACAO forbids any
                    // further revision, so no signature at all can be added.
                    holder.fechar();
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
                }

                // A document already certified (/P > 0) cannot take a second certification; a
                // plain signature, requested with ordinal 0, still passes.
                if (nivelCertificacao > 0 && nivelPermitidoPDF.ordinal() > 0) {
                    holder.fechar();
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao",
                            MensagensPdf.getInstancia().getString(
                                    TipoRestricaoPDF.values()[nivelCertificacao].getChave()));
                }

                final Perfil perfil = contexto.getPerfilPolitica();
                final PDDocumentCatalog documentCatalog = document.getDocumentCatalog();

                // For the ADRC and ADRA profiles the catalog gains its extension entries before
                // the signature is added, so they go out in the same incremental revision.
                addAdrExtensions(perfil, documentCatalog);

                // Opções de assinatura
                final PDSignature signature = createSignatureDictionary(contexto, document, nivelPermitidoPDF, i);

                // Opções de preparação da assinatura
                final SignatureOptions options;
                options = new SignatureOptions();
                // Reserves 7000 bytes for the CMS; checkSignatureSize later rejects anything
                // larger, using the same number.
                options.setPreferredSignatureSize(7000);
                // The same PDSignature is passed twice: once as the dictionary to add, and once as
                // the source of the modification date for setDocumentInfo.
                addSignatureToDocument(contexto, hashes, isSameConfig, i, pdfTemporario, configuracaoDocumento,
                        holder, document, signature, options, signature);
            } catch (IOException e) {
                // Both I/O errors (wrapped) and ExcecaoPDF (rethrown unchanged) lead to
                // apagarArquivos on the context before leaving.
                contexto.apagarArquivos();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
            } catch (ExcecaoPDF bry) {
                contexto.apagarArquivos();
                throw bry;
            }
        }

        // One digest per document, in the order of contexto.getConteudos(); the caller signs each
        // one and hands the CMS results back in that order.
        return hashes;

    }

    /**
     * Método utilizado para informar, caso haja, as configurações de assinatura visível.
     *
     * @param contexto Contexto de assinatura preenchido
     * @param idx      Índice do signatário
     * @param document Documento este com o signatário
     * @param options  Opção de assinatura
     * @param config   Configuração para assinaturas visíveis
     * @throws ExcecaoPDF Caso haja algum erro com relação a adição dos dados da assinatura visível
     */
    private void setVisualSignatureOptions(final ContextoAssinaturaPDF contexto,
                                           final int idx, final PDDocument document,
                                           final SignatureOptions options,
                                           final ConfiguracaoDocumento config) throws ExcecaoPDF {
        final ConfiguracaoImagem imagem;
        imagem = config.getConfiguracaoImagemAssinatura();
        int pageIndex;
        // resolvePageNumber returns a 1-based page: an explicit number, the first page, or the
        // last page (the page count).
        pageIndex = resolvePageNumber(imagem, document.getNumberOfPages());

        PDPage page = document.getPage(pageIndex - 1);
        PDRectangle rectangle = null;
        try {
            if (config.getCampoAssinatura() != null && !config.getCampoAssinatura().isEmpty()) {
                // If the named field exists, its first widget's rectangle and page override the
                // configured position. A failed lookup leaves rectangle null and keeps the page
                // already resolved.
                rectangle = findFieldRectangle(document, config.getCampoAssinatura());
                pageIndex = findFieldPage(document, config.getCampoAssinatura(), pageIndex);
                page = document.getPage(pageIndex - 1);
            }

            // Without an existing field, the rectangle comes from the image configuration, placed
            // against this page's media box and rotation.
            if (rectangle == null) { // cria campo de assinatura
                rectangle = computeImageRectangle(imagem, page.getMediaBox(), page.getRotation());
                // A zero or negative configured size is refused with the millimetre values. Like
                // every exception in this block, it is rewrapped by the catch below under the
                // visible-signature key, with the original as cause.
                if (imagem.getLarguraPontosPDF() <= 0 || imagem.getAlturaPontosPDF() <= 0) {
                    throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido",
                            imagem.getLarguraMilimetros(), imagem.getAlturaMilimetros());
                }
            }

            final InputStream appearance;
            appearance = createVisibleAppearance(contexto, config, imagem, page, idx, rectangle);

            // PDFBox reads the visual template from this stream when the signature is added;
            // addSignatureToDocument closes the options afterwards.
            options.setVisualSignature(appearance);
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel", e);
        }
        // SignatureOptions expects a 0-based page index, so page 3 becomes index 2.
        options.setPage(pageIndex - 1);
    }

    /**
     * Método responsável por desenhar a assinatura visível.
     *
     * @param contexto Contexto de assinatura preenchido
     * @param config   Configuração de assinatura
     * @param imagem   Configuração de imagem de assinatura visível
     * @param page     Página esta em que será aplicado o desenho
     * @param idx      Índice do signatário
     * @param rect     Área utilizada para realizar a fixação da assinatura visível
     * @return Fluxo com o documento da aparência da assinatura visível
     * @throws IOException Caso ocorra algum erro com relação a manipulação da imagem
     * @throws ExcecaoPDF  Caso ocorra algum erro com relação a manipulação do documento
     */
    private InputStream createVisibleAppearance(
            final ContextoAssinaturaPDF contexto,
            final ConfiguracaoDocumento config,
            final ConfiguracaoImagem imagem,
            final PDPage page,
            final int idx,
            final PDRectangle rect) throws IOException, ExcecaoPDF {
        PDPageContentStream contents = null;
        // The appearance is built as a separate one-page PDDocument the size of the target page.
        // It holds an AcroForm with one signature field, whose widget appearance PDFBox takes as
        // the visual template.
        final PDDocument doc = new PDDocument();
        try {
        doc.addPage(new PDPage(page.getMediaBox()));
        final PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        final PDSignatureField field = new PDSignatureField(form); // um único widget
        if (config.getCampoAssinatura() != null) field.setPartialName(config.getCampoAssinatura()); // o pdfbox 2 recusa nome nulo
        final PDAnnotationWidget widget = field.getWidgets().get(0);
        final List<PDField> acroformFields = form.getFields();
        // These set the AcroForm /SigFlags bits declaring that the document contains signatures
        // and must only be saved incrementally.
        form.setSignaturesExist(true);
        form.setAppendOnly(true);
        form.getCOSObject().setDirect(true);
        acroformFields.add(field);
        // The widget takes the final rectangle on the page, while the form XObject below gets a
        // bounding box of the same size anchored at the origin, so all drawing uses box-local
        // coordinates.
        widget.setRectangle(rect);
        final PDStream streamAp;
        streamAp = new PDStream(doc);
        final PDFormXObject formXObjeto;
        formXObjeto = new PDFormXObject(streamAp);
        formXObjeto.setResources(new PDResources());
        // Form type 1 plus a bbox of rect's width and height at (0, 0) define the coordinate space
        // that the draw helpers fill.
        formXObjeto.setFormType(1);
        final PDRectangle bbox;
        bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        formXObjeto.setBBox(bbox);
        final PDAppearanceDictionary appearance;
        appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        final PDAppearanceStream appearanceStream;
        appearanceStream = new PDAppearanceStream(formXObjeto.getCOSObject());
        appearance.setNormalAppearance(appearanceStream);
        widget.setAppearance(appearance);
        // Drawing goes into the appearance stream's form XObject, not into any page.
        contents = new PDPageContentStream(doc, appearanceStream);

        final float width, height;
        width = bbox.getWidth();
        height = bbox.getHeight();
        final int rotation = page.getRotation();
        float imageWidth;
        float imageHeight;
        float imageOffset;
        float textWidth;
        float textHeight;
        float textOffset;
        final boolean isRight;
        double proporcao = imagem.getProporcaoImagem();
        // When an image is set and proporcao is at least 1, the image claims the whole box and the
        // text configuration is cleared on the ConfiguracaoImagem itself, so later readers of that
        // object also see no text.
        if (proporcao >= 1 && imagem.getImagem() != null) {
            ConfiguracaoTexto tempConfigTexto = null;
            imagem.setConfiguracaoTexto(tempConfigTexto);
        }
        // The default layout places image and text side by side: the image on the left, width ×
        // proporcao wide, and the text to its right. For a 200 × 50 box with proporcao 0.3, the
        // image is 60 wide at x = 0 and the text area is 140 wide at x = 60.
        imageWidth = (float) (width * proporcao);
        imageHeight = height;
        imageOffset = 0;
        textOffset = imageWidth;
        textWidth = width - imageWidth;
        textHeight = height;
        final ConfiguracaoTexto configuracaoTexto;
        configuracaoTexto = imagem.getConfiguracaoTexto();
        // isRight is true for either side border, right or left, and selects the layouts where
        // content runs along a vertical strip.
        isRight = imagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                imagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
        // Inversion swaps the order: text at x = 0 and the image at x = textWidth, which is 140 in
        // the example above.
        switch (imagem.isImagemInvertida() ? 1 : 0) {
            case 1:
                textOffset = 0;
                imageOffset = textWidth;
                break;
        }
        // baseado na rotacao da pagina, pega o tamanho dos retangulos
        if ((rotation == 0 && isRight) || (rotation == 90 && !isRight)) {
            // An unrotated page with a side border, or a 90-degree page without one, splits the
            // box top to bottom: the image is height × proporcao high at y = 0 and the text fills
            // the rest above it. Combinations matched by none of these branches, such as 270
            // degrees with a side border, keep the default side-by-side layout.
            imageWidth = width;
            imageHeight = (float) (height * proporcao);
            imageOffset = 0;
            textOffset = imageHeight;
            textWidth = width;
            textHeight = height - imageHeight;
            switch (imagem.isImagemInvertida() ? 1 : 0) {
                case 1:
                    textOffset = 0;
                    imageOffset = textHeight;
                    break;
            }
        } else if ((rotation == 90 && isRight) || (rotation == 180 && !isRight)) {
            // The side-by-side widths stay, but the order is reversed relative to the default:
            // text at 0, image after it. Inversion brings the image back to the front.
            imageHeight = height;
            textOffset = 0;
            textHeight = height;
            imageOffset = textWidth;
            switch (imagem.isImagemInvertida() ? 1 : 0) {
                case 1:
                    imageOffset = 0;
                    textOffset = imageWidth;
                    break;
            }
        } else if ((rotation == 180 && isRight) || (rotation == 270 && !isRight)) {
            // Stacked with the image on top: height 50 and proporcao 0.4 give a 20-high image at y
            // = 30 and a 30-high text area at y = 0. Inversion moves the image to y = 0 and the
            // text to y = 20.
            imageWidth = width;
            imageHeight = (float) (height * proporcao);
            textOffset = 0;
            textWidth = width;
            imageOffset = textHeight = height - imageHeight;
            switch (imagem.isImagemInvertida() ? 1 : 0) {
                case 1:
                    imageOffset = 0;
                    textOffset = imageHeight;
                    break;
            }
        }

        // Retorna as imagens a partir do file handler
        FileHandlerOutputStream backgroundImage = null;
        // A dedicated background image takes precedence; otherwise the main image serves as
        // background only when isImagemFundo is set.
        if (imagem.getImagemDeFundoAsFileHandler() != null) {
            backgroundImage = imagem.getImagemDeFundoAsFileHandler();
        } else if (imagem.isImagemFundo() && imagem.getImagemAsFileHandler() != null) {
            backgroundImage = imagem.getImagemAsFileHandler();
        }

        // Desenha a imagem de fundo
        if (backgroundImage != null) {
            // The background is drawn first, at full box size and zero offset, so whatever follows
            // is painted over it.
            final PDImageXObject image;
            try {
                // createFromFileByContent picks the decoder from the file's contents; an
                // unrecognised format raises IllegalArgumentException and gets its own message
                // key, separate from read errors.
                image = PDImageXObject.createFromFileByContent(backgroundImage.getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem de fundo
            drawImageBlock(contents, image, width, height, 0, imagem, rotation);
        }

        // Desenha a imagem + texto
        if (imagem.getImagemAsFileHandler() != null && !imagem.isImagemFundo()
                && configuracaoTexto != null && proporcao != 0) {
            // First of four mutually exclusive cases: image and text each in its own part; image
            // alone at full size; signer name in the image part plus text in the text part; or
            // text alone at full size. A proporcao of 0 rules out the first three.
            final PDImageXObject pdImage;
            try {
                pdImage = PDImageXObject.createFromFileByContent(imagem.getImagemAsFileHandler().getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem, que nao eh imagem de fundo
            drawImageBlock(contents, pdImage, imageWidth, imageHeight, imageOffset, imagem, rotation);

            // agora constroi o texto
            final String text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            drawTextBlock(contents, text, textWidth, textHeight, textOffset, imagem, rotation);

        } else if (imagem.getImagemAsFileHandler() != null
                && !imagem.getImagemAsFileHandler().equals(backgroundImage) && proporcao != 0) {
            // desenha a imagem
            final PDImageXObject pdImage;
            // Reached when the first case fails, for example without a text configuration. The
            // equals check keeps an image already used as background from being drawn again in
            // front.
            try {
                pdImage = PDImageXObject.createFromFileByContent(imagem.getImagemAsFileHandler().getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem, que nao eh imagem de fundo
            drawImageBlock(contents, pdImage, width, height, 0, imagem, rotation);
        } else if (configuracaoTexto != null && configuracaoTexto.isIncluirNomeSignatario() &&
                configuracaoTexto.isTextoPresente() && proporcao != 0) { // aqui eh o grupo texto
            // desenha o nome do signatario
            final String nomeSignatario = contexto.getCertificado().getAssuntoCN();
            drawTextBlock(contents, nomeSignatario, imageWidth, imageHeight, imageOffset, imagem, rotation);

            // desenha o texto normal
            final String text;
            text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            drawTextBlock(contents, text, textWidth, textHeight, textOffset, imagem, rotation);
        } else if (configuracaoTexto != null) {  // aqui eh o grupo texto largura total
            // Last case: the composed text fills the whole box.
            final String text;
            text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            drawTextBlock(contents, text, width, height, 0, imagem, rotation);
        }
        // The content stream has to be closed before saving, or the appearance stream would be
        // incomplete.
        contents.close();
        final ByteArrayOutputStream saida = new ByteArrayOutputStream();
        doc.save(saida);
        // The template is serialised to memory before the finally block closes it, so the returned
        // stream holds its own copy of the bytes.
        return new ByteArrayInputStream(saida.toByteArray());
        } finally {
            doc.close();
        }
    }

    /**
     * Método responsável por desenhar o texto da assinatura visível.
     *
     * @param contents  Fluxo de conteúdo
     * @param text      Texto a ser desenhado
     * @param width     Largura da área do texto
     * @param height    Altura da área do texto
     * @param offset    Tamanho do deslocamento no eixo
     * @param imagem    Configuração de imagem de assinatura visível
     * @param rotation  Rotação da página
     * @throws IOException Caso ocorra algum erro com relação a manipulação da imagem
     */
    private static void drawTextBlock(final PDPageContentStream contents,
                                      final String text,
                                      float width, float height, float offset,
                                      final ConfiguracaoImagem imagem, final int rotation) throws IOException {
        // Reads the text settings from the image configuration rather than from the caller's local
        // variable; both refer to the same object in every call shown.
        final ConfiguracaoTexto configuracaoTexto;
        configuracaoTexto = imagem.getConfiguracaoTexto();
        final boolean isRight = imagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                imagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
        // An explicit text rotation changes both the dimension swap below and the matrix chosen in
        // applyTextRotation.
        final boolean hasRotacaoTexto = configuracaoTexto != null && configuracaoTexto.getRotacaoTexto() != null;
        contents.saveGraphicsState();

        // boxHeight keeps the unswapped height, which applyTextRotation uses to position the
        // -90-degree cases.
        final float boxHeight = height;
        // troca largura e altura conforme a rotação da página, a borda e a rotação do texto
        if ((isRight && (rotation == 0 || rotation == 180)) || ((!isRight && !hasRotacaoTexto) && (rotation == 90 || rotation == 270)) || (hasRotacaoTexto && (rotation == 0 || rotation == 180))) {
            // Width and height are exchanged whenever the text will be turned by 90 degrees
            // relative to the box, so wrapping follows the direction the text actually runs.
            final float tmp = width;
            width = height;
            height = tmp;
        }
        // Only HORARIO_90_GRAUS counts as clockwise; any other or absent image rotation takes the
        // counter-clockwise branches.
        final boolean clockwise = imagem.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS;
        // Every caller checks that imagem.getConfiguracaoTexto() is non-null before calling this
        // method, and this dereference depends on that.
        final RotacaoTexto rotacaoTexto = configuracaoTexto.getRotacaoTexto();
        applyTextRotation(contents, rotation, isRight, clockwise, width, height, boxHeight, offset, rotacaoTexto);
        final PDType1Font textFont;
        textFont = configuracaoTexto.getFamiliaFonte().getFamiliaFonte();
        final TextWrapper layout;
        // The wrapper receives the area after any swap, so the available line length is the
        // dimension along which text runs.
        layout = new TextWrapper(width, height, textFont, configuracaoTexto.getTamanhoFonte(), text);

        final List<String> wrapped;
        wrapped = new ArrayList<>();
        // A configured size of 0 means automatic. The wrapper then starts from its height as the
        // size and wraps in its other mode, and the size actually used is read back from
        // layout.fontSize below.
        if (layout.fontSize == 0) {
            layout.fontSize = (int) layout.height;
            wrapped.addAll(layout.wrapLines(true, true));
        } else {
            wrapped.addAll(layout.wrapLines(false, false));
        }

        final float fontSize = layout.fontSize;
        // Leading is one point more than the font size, and the first baseline sits one font size
        // below the top. Size 10 in a 50-high area puts baselines at 40, 29, 18 and so on.
        final float leading = fontSize + 1.0f;
        contents.beginText();
        contents.setFont(textFont, fontSize);
        contents.setNonStrokingColor(Color.black);
        int idx;
        contents.newLineAtOffset(offset, height - fontSize);
        contents.setLeading(leading);
        // Every line except the last is followed by newLine, and the last is shown after the loop,
        // so no trailing line advance is emitted; an empty list shows nothing.
        for (idx = 0; idx < wrapped.size() - 1; ++idx) {
            contents.showText(wrapped.get(idx));
            contents.newLine();
        }
        if (!wrapped.isEmpty())
            contents.showText(wrapped.get(idx));
        contents.endText();
        // The save/restore pair confines the rotation to this block, so the next block starts
        // again from the box's coordinates.
        contents.restoreGraphicsState();
    }

    /**
     * Picks one transform for a text block from the page rotation, side-border placement, image
     * rotation direction and optional text rotation. width and height arrive already swapped by
     * drawTextBlock, and margin is the block's offset.
     */
    private static void applyTextRotation(
            final PDPageContentStream stream,
            final int pageRotation,
            final boolean positionedRight,
            final boolean imageRotatedClockwise,
            final float width,
            final float height,
            final float boxHeight,
            final float margin,
            final RotacaoTexto textRotation) throws IOException {
        if (pageRotation == 0 || pageRotation == 180) {
            if (positionedRight) {
                if ((imageRotatedClockwise && pageRotation == 0) || (!imageRotatedClockwise && pageRotation == 180)) {
                    final Matrix matrix;
                    // getRotateInstance rotates and then translates by the given pair. Here (x, y)
                    // maps to (y, boxHeight + 2·margin − x), so lines run downward from the top
                    // edge.
                    matrix = Matrix.getRotateInstance(Math.toRadians(-90.0), 0, boxHeight + margin * 2);
                    stream.transform(matrix);
                } else {
                    // Maps (x, y) to (height − y, x). Lines run upward, the first near the left
                    // edge and later ones further right.
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(90), height, 0);
                    stream.transform(matrix);
                }
            } else if (textRotation != null) {
                if ((pageRotation == 180 && textRotation == RotacaoTexto.HORARIO_90_GRAUS) ||
                        (pageRotation == 0 && textRotation == RotacaoTexto.ANTI_HORARIO_90_GRAUS)) {
                    // Explicit text rotation on an unrotated or 180-degree page: turned 90 degrees
                    // and shifted by the margin in both directions.
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(90), height + margin, -margin);
                    stream.transform(matrix);
                } else {
                    // The opposite explicit rotation: turned -90 degrees and lifted by boxHeight +
                    // margin, so the text stays inside the box.
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(-90), margin, boxHeight + margin);
                    stream.transform(matrix);
                }
            } else { // nao inverte para texto
                // Without a side border or text rotation, a 180-degree page gets the text turned
                // 180 degrees about (width + 2·margin, height), so (x, y) maps to (width +
                // 2·margin − x, height − y).
                if (pageRotation == 180) {
                    // desfaz a rotacao da pagina
                    Matrix matrix = Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2, height);
                    stream.transform(matrix);
                }
            }
        } else if (pageRotation == 90 || pageRotation == 270) {
            if (positionedRight) {
                if ((!imageRotatedClockwise && pageRotation == 90) || (imageRotatedClockwise && pageRotation == 270)) {
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2, height);
                    stream.transform(matrix);
                }
            } else if (textRotation != null) {
                if ((pageRotation == 270 && textRotation == RotacaoTexto.HORARIO_90_GRAUS) ||
                        (pageRotation == 90 && textRotation == RotacaoTexto.ANTI_HORARIO_90_GRAUS)) {
                    // A 180-degree turn shifted by the margin on both axes, for the
                    // explicit-rotation cases on 90 and 270-degree pages.
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(180), width + margin, height + margin);
                    stream.transform(matrix);
                } else {
                    // The remaining explicit-rotation case needs no rotation, only a shift of
                    // −margin horizontally and +margin vertically.
                    final Matrix matrix = Matrix.getTranslateInstance(-margin, margin);
                    stream.transform(matrix);
                }
            } else { // nao inverte para texto
                // Without a side border or text rotation, a 90-degree page turns the text by 90
                // degrees about (height, 0), and a 270-degree page by -90 degrees about (0, width
                // + 2·margin).
                if (pageRotation == 90) {
                    // desfaz a rotacao da pagina
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(90), height, 0);
                    stream.transform(matrix);
                } else { // pega o angulo da pagina e corrige
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(-90), 0, width + margin * 2);
                    stream.transform(matrix);
                }
            }
        }
    }

    /**
     * Método responsável por desenhar a imagem da assinatura visível.
     *
     * @param contents  Fluxo de conteúdo
     * @param XImage    Imagem a ser desenhada
     * @param width     Largura da área da imagem
     * @param height    Altura da área da imagem
     * @param offset    Tamanho do deslocamento no eixo
     * @param config    Configuração de assinatura
     * @param rotation  Rotação da página
     * @throws IOException Caso ocorra algum erro com relação a manipulação da imagem
     * @throws ExcecaoPDF  Caso ocorra algum erro com relação a manipulação da imagem
     */
    private static void drawImageBlock(final PDPageContentStream contents,
                                       final PDImageXObject XImage,
                                       float width, float height,
                                       final float offset,
                                       final ConfiguracaoImagem config, final int rotation) throws IOException, ExcecaoPDF {
        contents.saveGraphicsState();

        // resize image
        final float imageWidth;
        final float imageHeight;
        final boolean isRight = config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
        // When the image will be turned by 90 degrees, its pixel width and height are exchanged
        // before fitting.
        if (((isRight && (rotation == 0 || rotation == 180)) || ((rotation == 90 || rotation == 270) && !isRight))) {
            imageWidth = XImage.getHeight();
            imageHeight = XImage.getWidth();
        } else {
            imageWidth = XImage.getWidth();
            imageHeight = XImage.getHeight();
        }
        // Scales uniformly to fit, then centres on the axis with room left. A 200 × 200 image in a
        // 100 × 50 area gets scale min(0.5, 0.25) = 0.25, occupies 50 × 50, and gets x = 25, y =
        // 0.
        final float scale = Math.min(width / imageWidth, height / imageHeight);
        final float x = centerOffset(imageWidth, scale, width);
        final float y = centerOffset(imageHeight, scale, height);

        final boolean clockwise = config.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS;
        try {
            applyImageTransform(contents, rotation, isRight, clockwise, scale, x, y, offset, height, width);

            // Drawn at its pixel size; the scale in the current matrix brings it to the fitted
            // size.
            contents.drawImage(XImage, 0, 0, XImage.getWidth(), XImage.getHeight());
            contents.restoreGraphicsState();
        } catch (IOException e) {
            // On a write failure the shared content stream is closed here before the exception
            // propagates.
            contents.close();
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
        }
    }

    /**
     * Places the image for drawImageBlock. Side-border cases rotate according to the image
     * rotation direction and then scale. Other cases undo the page rotation where needed and apply
     * scale and position together.
     */
    private static void applyImageTransform(
            final PDPageContentStream stream,
            final int pageRotation,
            final boolean positionedRight,
            final boolean imageRotatedClockwise,
            final float scale,
            final float x,
            final float y,
            final float offset,
            final float height,
            final float width) throws IOException {
        if (pageRotation == 0 || pageRotation == 180) {
            if (positionedRight) {
                if ((imageRotatedClockwise && pageRotation == 180)
                        || (!imageRotatedClockwise && pageRotation == 0)) {
                    // Maps image space by a 90-degree turn whose origin sits at (width − x, y +
                    // offset), so the scaled image stays centred in its block after turning.
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(90), width - x, y + offset);
                    stream.transform(matrix);
                } else {
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(-90), x, height - y + offset);
                    stream.transform(matrix);
                }
                final Matrix matrix = Matrix.getScaleInstance(scale, scale);
                stream.transform(matrix);
            } else {
                if (pageRotation == 180) {
                    // desfaz a rotacao da pagina
                    Matrix matrix = Matrix.getRotateInstance(Math.toRadians(180), width + offset * 2, height);
                    stream.transform(matrix);
                }
                // One matrix scales and moves: scale 0.25, x 25 and offset 60 put the image's
                // lower-left corner at (85, 0).
                final Matrix matrix = new Matrix(scale, 0, 0, scale, x + offset, y);
                stream.transform(matrix);
            }
        } else if (pageRotation == 90 || pageRotation == 270) {
            if (positionedRight) {
                if ((imageRotatedClockwise && pageRotation == 90)
                        || (!imageRotatedClockwise && pageRotation == 270)) {
                    // A 0-degree rotation is only a translation to (x + offset, y).
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(0), x + offset, y);
                    stream.transform(matrix);
                } else {
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(180), width - x + offset, height - y);
                    stream.transform(matrix);
                }
                final Matrix matrix = Matrix.getScaleInstance(scale, scale);
                stream.transform(matrix);
            } else {
                if (pageRotation == 90) {
                    // desfaz a rotacao da pagina
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(90), width - x, y);
                    stream.transform(matrix);
                } else { // pega o angulo da pagina e corrige
                    final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(-90), x, height - y + offset * 2);
                    stream.transform(matrix);
                }
                final Matrix matrix = new Matrix(scale, 0, 0, scale, offset, 0);
                stream.transform(matrix);
            }
        }
    }

    /**
     * Half the space left after scaling: available 100, size 200 and scale 0.25 give (100 − 50) /
     * 2 = 25.
     */
    private static float centerOffset(float size, float scale, float available) {
        return (available - size * scale) / 2.0f;
    }

    /**
     * Returns the rectangle of the named field's first widget. A missing AcroForm, field or widget
     * raises an exception that becomes null, which makes the caller compute a rectangle instead.
     */
    private static PDRectangle findFieldRectangle(final PDDocument document, final String fieldName) {
        try {
            return document.getDocumentCatalog().getAcroForm().getField(fieldName).getWidgets().
                    get(0).getRectangle();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns the 1-based page of the named field's first widget; any failure returns defaultPage.
     */
    private static int findFieldPage(final PDDocument document, final String fieldName, final int defaultPage) {
        // obtem a pagina que tem uma assinatura com o nome igual ao campo informado
        try {
            final PDPage page = document.getDocumentCatalog().getAcroForm().
                    getField(fieldName).getWidgets().get(0).getPage();

            // indexOf is 0-based, so a widget on the first page yields 1.
            return document.getDocumentCatalog().getPages().indexOf(page) + 1;
        } catch (Exception ignore) {
            return defaultPage;
        }
    }

    /**
     * Método responsável por inserir imagem em todas as páginas do documento ou na página configurada. Este método é
     * utilizado antes do inicio do fluxo de assinatura.
     *
     * @param filehandler Fluxo do documento
     * @param config      Configuração de assinatura
     * @return Fluxo de saída com a imagem incluida
     * @throws ExcecaoPDF Caso ocorra algum erro com relação a manipulação da imagem
     */
    private FileHandlerOutputStream stampImageFile(final FileHandlerOutputStream filehandler,
                                                   final ConfiguracaoImagem config) throws ExcecaoPDF {
        // Loads the whole document, draws the image on the selected pages and saves a complete new
        // file, which then replaces the caller's handler.
        try {
            final InputStream docInput = filehandler.getInputStream();
            // Temp-file-only memory settings keep PDFBox's buffers on disk rather than in the
            // heap.
            final PDDocument doc = PDDocument.load(docInput, MemoryUsageSetting.setupTempFileOnly());
            final File dest;
            dest = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
            try {
            // With TODAS every page is stamped; otherwise only the page from resolvePageNumber,
            // converted to the 0-based index of getPages().
            if (config.getPaginaImagem() == PaginaImagem.TODAS) { // adiciona a imagem em todas as paginas
                for (final PDPage page : doc.getPages()) {
                    stampImageOnPage(config, doc, page);
                }
            } else {
                final int pageNumber = resolvePageNumber(config, doc.getNumberOfPages());
                stampImageOnPage(config, doc, doc.getPages().get(pageNumber - 1));
            }
            // Written to a separate file, because the source stream stays open until the finally
            // block.
            doc.save(dest);
            } finally {
                doc.close();
                docInput.close();
            }
            // fecha o arquivo de input
            filehandler.closeQuietly();
            // The original handler is closed and its file deleted, with deleteOnExit as fallback;
            // only the returned handler is valid afterwards.
            if (filehandler.getFile().exists() && !filehandler.getFile().delete()) {
                filehandler.getFile().deleteOnExit();
            }
            // move o arquivo temporario para o file handler
            final InputStream in = new TempFileInputStream(dest);
            // The saved PDF is copied into a new FileHandlerOutputStream, so the result has the
            // same type as the context's contents, and the intermediate file is removed.
            final FileHandlerOutputStream temporario;
            temporario = new FileHandlerOutputStream("bry-pdf-");
            IOUtils.copyLarge(in, temporario);
            in.close();
            if (!dest.delete()) {
                dest.deleteOnExit();
            }
            in.close();
            return temporario;
        } catch (final Exception e) {
            // Every failure, including format and page errors, is reported under one key with the
            // original as cause.
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", e);
        }
    }

    /**
     * Método responsável por inserir imagem em todas as páginas do documento, exceto a página em que a assinatura será
     * inserida. Este método é utilizado antes do inicio do fluxo de assinatura.
     *
     * @param filehandler Fluxo do documento
     * @param config      Configuração de assinatura
     * @param contexto    Contexto de assinatura preenchido
     * @param idx         Índice do certificado
     * @return Fluxo de entrada com a imagem incluida em todas as páginas exceto a página desejada
     * @throws ExcecaoPDF Caso ocorra algum erro com relação a manipulação da imagem
     */
    private FileHandlerOutputStream stampImageExceptPage(final FileHandlerOutputStream filehandler,
                                                         final ConfiguracaoImagem config,
                                                         final ContextoAssinaturaPDF contexto,
                                                         final int idx) throws ExcecaoPDF {
        try {
            final InputStream docInput = filehandler.getInputStream();
            final PDDocument doc = PDDocument.load(docInput, MemoryUsageSetting.setupTempFileOnly());
            // The page that will carry the widget, resolved once; it is 1-based, matching the
            // comparison below.
            final int pageNumber = resolvePageNumber(config, doc.getNumberOfPages());
            final File dest;
            dest = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
            final PDPageTree pdPages = doc.getPages();
            try {
            for (final PDPage page : pdPages) {
                // Every other page gets image and text drawn into its own content, through
                // stampImageAndText.
                if (pdPages.indexOf(page) + 1 != pageNumber) {
                    stampImageAndText(config, doc, page, contexto, idx);
                }
            }
            doc.save(dest);
            } finally {
                doc.close();
                docInput.close();
            }
            // fecha o arquivo de input
            filehandler.closeQuietly();
            if (filehandler.getFile().exists() && !filehandler.getFile().delete()) {
                filehandler.getFile().deleteOnExit();
            }
            // move o arquivo temporario para o file handler
            final InputStream in = new TempFileInputStream(dest);
            final FileHandlerOutputStream temporario;
            temporario = new FileHandlerOutputStream("bry-pdf-");
            IOUtils.copyLarge(in, temporario);
            in.close();
            if (!dest.delete()) {
                dest.deleteOnExit();
            }
            in.close();
            return temporario;
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", e);
        }
    }

    /**
     * Draws the configured image alone onto one page. The rectangle is computed from that page's
     * own media box and rotation, so pages of different size or orientation each get their own
     * placement.
     */
    private void stampImageOnPage(
            final ConfiguracaoImagem config,
            final PDDocument doc,
            final PDPage page) throws ExcecaoPDF, Exception {
        final PDRectangle rectangle;
        rectangle = computeImageRectangle(config, page.getMediaBox(), page.getRotation());
        PDPageContentStream contents = null;
        final PDImageXObject pdImage;
        try {
            pdImage = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), doc);
        } catch (final IllegalArgumentException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
        } catch (final IOException e) {
            throw new ExcecaoPDF(streamReadErrorKey, e);
        }
        // APPEND with resetContext set wraps the page's existing content in a saved graphics
        // state, so transforms it leaves behind do not move the image; compress deflates the new
        // stream.
        contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
        final float width, height;
        width = rectangle.getWidth();
        height = rectangle.getHeight();
        final int rotation;
        rotation = page.getRotation();
        final float imageWidth;
        final float imageHeight;
        final float scale;
        final float x;
        final float y;
        final boolean isRight;
        isRight = config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
        // The same 90-degree dimension exchange as in drawImageBlock, decided by side border and
        // page rotation.
        if (((isRight && (rotation == 0 || rotation == 180)) || ((rotation == 90 || rotation == 270) && !isRight))) {
            imageWidth = pdImage.getHeight();
            imageHeight = pdImage.getWidth();
        } else {
            imageWidth = pdImage.getWidth();
            imageHeight = pdImage.getHeight();
        }
        // Fit-and-centre inside the rectangle; x and y are the halves of the remaining space, used
        // by the rotation helpers.
        scale = Math.min(width / imageWidth, height / imageHeight);
        final float offset;
        offset = centerOffset(imageWidth, scale, width);
        y = centerOffset(imageHeight, scale, height);
        x = offset;
        try {
            // applyBorderRotation takes y before x, and the arguments follow that order.
            applyBorderRotation(contents, config, rectangle, rotation, scale, y, x);
            // desenha a imagem definitivamente em cima da pagina
            contents.drawImage(pdImage, 0, 0, pdImage.getWidth(), pdImage.getHeight());
            // Closing the appended stream stores it in the page; the caller's later save writes it
            // out.
            contents.close();
        } catch (IOException e) {
            contents.close();
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
        }
    }

    /**
     * Draws the same image and text composition as createVisibleAppearance, but straight onto a
     * page, so stamped pages look like the signature widget.
     */
    private void stampImageAndText(final ConfiguracaoImagem config, final PDDocument doc, final PDPage page,
                                   final ContextoAssinaturaPDF contexto, final int idx) throws ExcecaoPDF, IOException {
        final PDRectangle rect;
        // Computed per page, so differently sized or rotated pages each get their own rectangle.
        rect = computeImageRectangle(config, page.getMediaBox(), page.getRotation());
        PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        PDPageContentStream contents = null;
        contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
        final float width, height;
        width = bbox.getWidth();
        height = bbox.getHeight();
        final int rotation = page.getRotation();
        float imageWidth;
        float imageHeight;
        float imageOffset;
        float textWidth;
        float textHeight;
        float textOffset;
        final boolean isRight;
        double proporcao = config.getProporcaoImagem();
        // As in createVisibleAppearance, a full-size image clears the text configuration on the
        // shared ConfiguracaoImagem.
        if (proporcao >= 1 && config.getImagem() != null) {
            ConfiguracaoTexto tempConfigTexto = null;
            config.setConfiguracaoTexto(tempConfigTexto);
        }
        imageWidth = (float) (width * proporcao);
        imageHeight = height;
        imageOffset = 0;
        textOffset = imageWidth;
        textWidth = width - imageWidth;
        textHeight = height;
        final ConfiguracaoTexto configuracaoTexto;
        configuracaoTexto = config.getConfiguracaoTexto();
        isRight = config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
        switch (config.isImagemInvertida() ? 1 : 0) {
            case 1:
                textOffset = 0;
                imageOffset = textWidth;
                break;
        }
        // baseado na rotacao da pagina, pega o tamanho dos retangulos
        if ((rotation == 0 && isRight) || (rotation == 90 && !isRight)) {
            imageWidth = width;
            imageHeight = (float) (height * proporcao);
            imageOffset = 0;
            textOffset = imageHeight;
            textWidth = width;
            textHeight = height - imageHeight;
            switch (config.isImagemInvertida() ? 1 : 0) {
                case 1:
                    textOffset = 0;
                    imageOffset = textHeight;
                    break;
            }
        } else if ((rotation == 90 && isRight) || (rotation == 180 && !isRight)) {
            imageHeight = height;
            textOffset = 0;
            textHeight = height;
            imageOffset = textWidth;
            switch (config.isImagemInvertida() ? 1 : 0) {
                case 1:
                    imageOffset = 0;
                    textOffset = imageWidth;
                    break;
            }
        } else if ((rotation == 180 && isRight) || (rotation == 270 && !isRight)) {
            imageWidth = width;
            imageHeight = (float) (height * proporcao);
            textOffset = 0;
            textWidth = width;
            imageOffset = textHeight = height - imageHeight;
            switch (config.isImagemInvertida() ? 1 : 0) {
                case 1:
                    imageOffset = 0;
                    textOffset = imageHeight;
                    break;
            }
        }

        // Retorna as imagens a partir do file handler
        FileHandlerOutputStream backgroundImage = null;
        if (config.getImagemDeFundoAsFileHandler() != null) {
            backgroundImage = config.getImagemDeFundoAsFileHandler();
        } else if (config.isImagemFundo() && config.getImagemAsFileHandler() != null) {
            backgroundImage = config.getImagemAsFileHandler();
        }

        // Desenha a imagem de fundo
        if (backgroundImage != null) {
            PDImageXObject XImage;
            try {
                XImage = PDImageXObject.createFromFileByContent(backgroundImage.getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem de fundo
            contents.saveGraphicsState();
            // Each block first translates to the rectangle's lower-left corner inside its own
            // saved state, because drawImageBlock and drawTextBlock work in box coordinates
            // starting at the origin.
            final Matrix matrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(matrix);
            drawImageBlock(contents, XImage, width, height, 0, config, rotation);
            contents.restoreGraphicsState();
        }

        // Desenha a imagem + texto
        if (config.getImagemAsFileHandler() != null && !config.isImagemFundo()
                && configuracaoTexto != null && proporcao != 0) {
            PDImageXObject pdImage;
            try {
                pdImage = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem, que nao eh imagem de fundo
            contents.saveGraphicsState();
            final Matrix matrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(matrix);
            drawImageBlock(contents, pdImage, imageWidth, imageHeight, imageOffset, config, rotation);

            // agora constroi o texto
            final String text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            // Text is drawn in the same translated state as the image, so both share the
            // rectangle's origin.
            drawTextBlock(contents, text, textWidth, textHeight, textOffset, config, rotation);
            final Matrix newMatrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(newMatrix);

            // restaura o estado grafico
            contents.restoreGraphicsState();

        } else if (config.getImagemAsFileHandler() != null
                && !config.getImagemAsFileHandler().equals(backgroundImage) && proporcao != 0) {
            // desenha a imagem
            PDImageXObject pdImage;
            try {
                pdImage = PDImageXObject.createFromFileByContent(config.getImagemAsFileHandler().getFile(), doc);
            } catch (IllegalArgumentException e) {
                contents.close();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
            } catch (IOException e) {
                contents.close();
                throw new ExcecaoPDF(streamReadErrorKey, e);
            }
            // desenha a imagem, que nao eh imagem de fundo
            contents.saveGraphicsState();
            final Matrix matrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(matrix);
            drawImageBlock(contents, pdImage, width, height, 0, config, rotation);
            contents.restoreGraphicsState();
        } else if (configuracaoTexto != null && configuracaoTexto.isIncluirNomeSignatario() &&
                configuracaoTexto.isTextoPresente() && proporcao != 0) { // aqui eh o grupo texto

            // desenha o nome do signatario
            contents.saveGraphicsState();
            final Matrix matrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(matrix);
            final String nomeSignatario = contexto.getCertificado().getAssuntoCN();
            drawTextBlock(contents, nomeSignatario, imageWidth, imageHeight, imageOffset, config, rotation);

            // desenha o texto normal
            final String text;
            text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            drawTextBlock(contents, text, textWidth, textHeight, textOffset, config, rotation);
            final Matrix newMatrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(newMatrix);
            contents.restoreGraphicsState();
        } else if (configuracaoTexto != null) {  // aqui eh o grupo texto largura total
            final String text;
            contents.saveGraphicsState();
            final Matrix matrix = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
            contents.transform(matrix);
            text = this.buildSignatureText(contexto, configuracaoTexto, idx, proporcao);
            drawTextBlock(contents, text, width, height, 0, config, rotation);
            contents.restoreGraphicsState();
        }
        contents.close();
    }

    /**
     * Dispatches on page rotation and accepts negative equivalents (−90 as 270, −270 as 90); 0 and
     * any unlisted value use the unrotated helper.
     */
    private static void applyBorderRotation(final PDPageContentStream stream,
                                            final ConfiguracaoImagem config,
                                            final PDRectangle rect,
                                            final int rotation,
                                            final float scale,
                                            final float y,
                                            final float x) throws IOException {
        switch (rotation) {
            case 270:
            case -90:
                rotateBorderBy270(stream, config, rect, scale, y, x);
                return;
            case 180:
            case -180:
                rotateBorderBy180(stream, config, rect, scale, y, x);
                return;
            case 90:
            case -270:
                rotateBorderBy90(stream, config, rect, scale, y, x);
                return;
            default:
                rotateBorderBy0(stream, config, rect, scale, y, x);
        }
    }

    /**
     * For a page rotated 270 degrees: a side border with a counter-clockwise image is only
     * translated, while a clockwise image is turned 180 degrees about the rectangle's far corner.
     * Other placements are rotated by 270 degrees; every case then scales by the fit factor.
     */
    private static void rotateBorderBy270(
            final PDPageContentStream stream,
            final ConfiguracaoImagem config,
            final PDRectangle rect,
            final float scale,
            final float y,
            final float x) throws IOException {
        final Matrix matrix;

        if (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                matrix = Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + x,
                        rect.getLowerLeftY() + y);
            } else {
                matrix = Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - x,
                        rect.getLowerLeftY() + rect.getHeight() - y);
            }
        } else {
            // With a 270-degree turn, (u, v) maps to (v + tx, ty − u), so the image starts from
            // the rectangle's top-left corner plus the offsets and its width runs downward.
            matrix = Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + x,
                    rect.getLowerLeftY() + rect.getHeight() + y);
        }
        stream.transform(matrix);
        stream.transform(Matrix.getScaleInstance(scale, scale));
    }

    /**
     * For a page rotated 90 degrees: a side border with a counter-clockwise image is turned 180
     * degrees about the far corner, while a clockwise one is only translated. Other placements
     * rotate 90 degrees about the lower-right corner, moved in by the centring offsets.
     */
    private static void rotateBorderBy90(
            final PDPageContentStream stream,
            final ConfiguracaoImagem config,
            final PDRectangle rect,
            final float scale,
            final float y,
            final float x) throws IOException {
        final Matrix matrix;
        if (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                matrix = Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - x,
                        rect.getLowerLeftY() + rect.getHeight() - y);
            } else {
                matrix = Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + x,
                        rect.getLowerLeftY() + y);
            }
        } else {
            matrix = Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - x,
                    rect.getLowerLeftY() - y);
        }
        stream.transform(matrix);

        stream.transform(Matrix.getScaleInstance(scale, scale));
    }

    /**
     * For a page rotated 180 degrees: side borders turn by -90 or 90 degrees depending on the
     * image rotation, and other placements turn 180 degrees about the far corner.
     */
    private static void rotateBorderBy180(
            final PDPageContentStream stream,
            final ConfiguracaoImagem config,
            final PDRectangle rect,
            final float scale,
            final float y,
            final float x) throws IOException {
        final Matrix matrix;
        if (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                matrix = Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + x,
                        rect.getLowerLeftY() + rect.getHeight() + y);
            } else {
                matrix = Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - x,
                        rect.getLowerLeftY() - y);
            }
        } else {
            // A 180-degree turn maps (u, v) to (tx − u, ty − v). With tx = llx + w − x, the scaled
            // image still spans from llx + x to llx + w − x, so it stays centred.
            matrix = Matrix.getRotateInstance(Math.toRadians(180),
                    rect.getLowerLeftX() + rect.getWidth() - x, rect.getLowerLeftY() + rect.getHeight() - y);
        }
        stream.transform(matrix);
        stream.transform(Matrix.getScaleInstance(scale, scale));
    }

    /**
     * For an unrotated page: side borders turn the image by 90 degrees (counter-clockwise setting)
     * or -90 degrees (otherwise). Top, bottom and free placements only translate.
     */
    private static void rotateBorderBy0(
            final PDPageContentStream stream,
            final ConfiguracaoImagem config,
            final PDRectangle rect,
            final float scale,
            final float y,
            final float x) throws IOException {
        final Matrix matrix;
        if (config.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA ||
                config.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
            if (config.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
                matrix = Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - x,
                        rect.getLowerLeftY() + y);
            } else {
                matrix = Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + x,
                        rect.getLowerLeftY() + rect.getHeight() + y);
            }
        } else {
            // Plain translation to the rectangle's corner plus the centring offsets: a rectangle
            // at (197.5, 0) with x = 10 and y = 0 places the image at (207.5, 0) before scaling.
            matrix = Matrix.getTranslateInstance(rect.getLowerLeftX() + x, rect.getLowerLeftY() + y);
        }
        stream.transform(matrix);
        // The scale is applied after the placement matrix, so it acts in the image's own space
        // before placement.
        stream.transform(Matrix.getScaleInstance(scale, scale));
    }

    /**
     * The four coordinates are [llx, lly, urx, ury] in the unrotated media box; a PDRectangle
     * built from a COSArray reads them in that order.
     */
    private PDRectangle computeImageRectangle(
            final ConfiguracaoImagem config,
            final PDRectangle rect, final int rotation) throws ExcecaoPDF {
        final float[] coordinates;
        coordinates = computeImageCoordinates(config, rect, rotation);
        final COSArray array = new COSArray();
        array.add(new COSFloat(coordinates[0]));
        array.add(new COSFloat(coordinates[1]));
        array.add(new COSFloat(coordinates[2]));
        array.add(new COSFloat(coordinates[3]));
        return new PDRectangle(array);
    }

    /**
     * Negative rotations map to their positive equivalents; 0 and any unlisted value use the
     * unrotated layout.
     */
    private static float[] computeImageCoordinates(
            final ConfiguracaoImagem config,
            final PDRectangle rect, int rotation) throws ExcecaoPDF {
        switch (rotation) {
            case -270:
            case 90:
                return computeCoordinates90(config, rect);
            case -180:
            case 180:
                return computeCoordinates180(config, rect);
            case -90:
            case 270:
                return computeCoordinates270(config, rect);
            default:
                return computeCoordinates0(config, rect);
        }
    }

    /**
     * In border mode the image is centred along the chosen edge; side borders use a box of height
     * × width, because the image lies along that edge.
     */
    private static float[] computeCoordinates0(
            final ConfiguracaoImagem config,
            final PDRectangle rect) throws ExcecaoPDF {
        final float widthImage;
        widthImage = config.getLarguraPontosPDF();
        final float widthRectangle;
        widthRectangle = rect.getWidth();
        final float heightImage;
        heightImage = config.getAlturaPontosPDF();
        final float heightRectangle;
        heightRectangle = rect.getHeight();
        final float x;
        x = config.getXPontosPDF();
        final float y;
        y = config.getYPontosPDF();
        float offsetX;
        float offsetY;
        offsetX = 0;
        offsetY = 0;
        final PosicaoBorda borda;
        borda = config.getPosicaoBorda();
        if (config.getPosicaoBorda() != null) { // usa a borda
            switch (borda) {
                // On a 595 × 842 page with a 200 × 50 image: offsetX = (595 − 200) / 2 = 197.5,
                // giving [197.5, 0, 397.5, 50].
                case BORDA_INFERIOR:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = 0;
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_SUPERIOR:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = rect.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_DIREITA:
                    // The page height becomes the bound for the image width, because the image
                    // lies along the vertical edge. Same page: offsetX = 595 − 50 = 545 and
                    // offsetY = (842 − 200) / 2 = 321, giving [545, 321, 595, 521].
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = rect.getWidth() - config.getAlturaPontosPDF();
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                case BORDA_ESQUERDA:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = 0;
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                default:
                    // An unmatched border yields a zero-size rectangle at the origin.
                    return new float[]{0, 0, 0, 0};
            }
        } else {
            validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
            // Corner mode relies on case fall-through: a right corner sets offsetX one point in
            // from the right edge, then shares the matching left corner's offsetY.
            // INFERIOR_DIREITO on a 595-wide page with a 200-wide image, x = 10 and y = 20 gives
            // offsetX = 394 + 10 = 404 and offsetY = 1 + 20 = 21.
            switch (config.getPosicaoImagem()) {
                case INFERIOR_DIREITO:
                    offsetX = widthRectangle - widthImage - 1;
                case INFERIOR_ESQUERDO:
                    offsetY = 1;
                    break;
                case SUPERIOR_DIREITO:
                    offsetX = widthRectangle - widthImage - 1;
                case SUPERIOR_ESQUERDO:
                    offsetY = heightRectangle - heightImage - 1;
            }
            // On an unrotated page the configured x and y move the corner position along the
            // page's own axes.
            offsetX += x;
            offsetY += y;
        }
        return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
    }

    /**
     * On a 90-degree page the axes are exchanged relative to the media box, so width and height
     * trade places both in the bounds passed to validateImageDimensions and in the returned
     * rectangle.
     */
    private static float[] computeCoordinates90(final ConfiguracaoImagem config, final PDRectangle rect) throws
            ExcecaoPDF {
        final float widthImage;
        widthImage = config.getLarguraPontosPDF();
        final float widthRectangle;
        widthRectangle = rect.getWidth();
        final float heightImage;
        heightImage = config.getAlturaPontosPDF();
        final float heightRectangle;
        heightRectangle = rect.getHeight();
        final float x;
        x = config.getXPontosPDF();
        final float y;
        y = config.getYPontosPDF();
        float offsetX;
        float offsetY;
        offsetX = 0;
        offsetY = 0;
        final PosicaoBorda borda;
        borda = config.getPosicaoBorda();
        if (config.getPosicaoBorda() != null) { // usa a borda
            switch (borda) {
                case BORDA_INFERIOR:
                    // Gives the same rectangle as the unrotated BORDA_DIREITA case: [545, 321,
                    // 595, 521] for the example page and image.
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = rect.getWidth() - config.getAlturaPontosPDF();
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                case BORDA_ESQUERDA:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = rect.getWidth() - config.getLarguraPontosPDF();
                    offsetY = 0;
                    // offsetX holds the whole free width and is halved on return to centre the
                    // image: a 595-wide box and a 200-wide image start at 197.5.
                    return new float[]{offsetX / 2, offsetY, offsetX / 2 + widthImage, offsetY + heightImage};
                case BORDA_SUPERIOR:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = 0;
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                case BORDA_DIREITA:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = rect.getWidth() - config.getLarguraPontosPDF();
                    offsetY = rect.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{offsetX / 2, offsetY, offsetX / 2 + widthImage, offsetY + heightImage};
                default:
                    return new float[]{0, 0, 0, 0};
            }
        } else {
            validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
            switch (config.getPosicaoImagem()) {
                case INFERIOR_DIREITO:
                    offsetX = widthRectangle - heightImage - 1;
                    offsetY = heightRectangle - widthImage - 1;
                    break;
                case SUPERIOR_DIREITO:
                    offsetX = 1;
                    offsetY = heightRectangle - widthImage - 1;
                    break;
                case SUPERIOR_ESQUERDO:
                    offsetX = 1;
                    break;
                case INFERIOR_ESQUERDO:
                    offsetX = widthRectangle - heightImage - 1;
                    break;
            }
        }
        // Free position adds the user offsets with axes exchanged: y is subtracted from the
        // media-box x and x is added to its y, and the rectangle is heightImage wide and
        // widthImage high.
        return new float[]{offsetX - y, offsetY + x, offsetX + heightImage - y, offsetY + widthImage + x};
    }

    private static float[] computeCoordinates180(
            final ConfiguracaoImagem config,
            final PDRectangle rect) throws ExcecaoPDF {
        final float widthImage;
        widthImage = config.getLarguraPontosPDF();
        final float widthRectangle;
        widthRectangle = rect.getWidth();
        final float heightImage;
        heightImage = config.getAlturaPontosPDF();
        final float heightRectangle;
        heightRectangle = rect.getHeight();
        final float x;
        x = config.getXPontosPDF();
        final float y;
        y = config.getYPontosPDF();
        float offsetX;
        float offsetY;
        offsetX = 0;
        offsetY = 0;
        final PosicaoBorda borda;
        borda = config.getPosicaoBorda();
        if (config.getPosicaoBorda() != null) { // usa a borda
            switch (borda) {
                case BORDA_INFERIOR:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = rect.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_SUPERIOR:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = 0;
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_DIREITA:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = 0;
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                case BORDA_ESQUERDA:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = rect.getWidth() - config.getAlturaPontosPDF();
                    offsetY = (rect.getHeight() - config.getLarguraPontosPDF()) / 2;
                    return new float[]{offsetX, offsetY, offsetX + heightImage, offsetY + widthImage};
                default:
                    return new float[]{0, 0, 0, 0};
            }
        } else {
            validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
            switch (config.getPosicaoImagem()) {
                case INFERIOR_DIREITO:
                    offsetX = 1;
                    offsetY = heightRectangle - heightImage - 1;
                    break;
                case SUPERIOR_DIREITO:
                    offsetX = 1;
                    offsetY = 1;
                    break;
                case SUPERIOR_ESQUERDO:
                    offsetX = widthRectangle - widthImage;
                    offsetY = 1;
                    break;
                case INFERIOR_ESQUERDO:
                    offsetX = widthRectangle - widthImage;
                    offsetY = heightRectangle - heightImage - 1;
                    break;
            }
        }
        // On a 180-degree page both user offsets are subtracted, because the axes point opposite
        // to the media box's; the rectangle keeps its unswapped size.
        return new float[]{offsetX - x, offsetY - y, offsetX - x + widthImage, offsetY - y + heightImage};
    }

    private static float[] computeCoordinates270(
            final ConfiguracaoImagem config,
            final PDRectangle rect) throws ExcecaoPDF {
        final float widthImage;
        widthImage = config.getLarguraPontosPDF();
        final float widthRectangle;
        widthRectangle = rect.getWidth();
        final float heightImage;
        heightImage = config.getAlturaPontosPDF();
        final float heightRectangle;
        heightRectangle = rect.getHeight();
        final float x;
        x = config.getXPontosPDF();
        final float y;
        y = config.getYPontosPDF();
        float offsetX;
        float offsetY;
        offsetX = 0;
        offsetY = 0;
        final PosicaoBorda borda;
        borda = config.getPosicaoBorda();
        if (config.getPosicaoBorda() != null) { // usa a borda
            switch (borda) {
                case BORDA_DIREITA:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = 0;
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_ESQUERDA:
                    validateImageDimensions(widthImage, widthRectangle, heightImage, heightRectangle, x, y);
                    offsetX = (rect.getWidth() - config.getLarguraPontosPDF()) / 2;
                    offsetY = rect.getHeight() - config.getAlturaPontosPDF();
                    return new float[]{offsetX, offsetY, offsetX + widthImage, offsetY + heightImage};
                case BORDA_SUPERIOR:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = rect.getWidth() - config.getAlturaPontosPDF();
                    offsetY = rect.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{offsetX, offsetY / 2, offsetX + heightImage, offsetY / 2 + widthImage};
                case BORDA_INFERIOR:
                    validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
                    offsetX = 0;
                    offsetY = rect.getHeight() - config.getLarguraPontosPDF();
                    return new float[]{offsetX, offsetY / 2, offsetX + heightImage, offsetY / 2 + widthImage};
                default:
                    return new float[]{0, 0, 0, 0};
            }
        } else {
            validateImageDimensions(widthImage, heightRectangle, heightImage, widthRectangle, x, y);
            switch (config.getPosicaoImagem()) {
                case INFERIOR_DIREITO:
                    offsetX = 1;
                    offsetY = 1;
                    break;
                case SUPERIOR_DIREITO:
                    offsetX = widthRectangle - heightImage - 1;
                    offsetY = 1;
                    break;
                case SUPERIOR_ESQUERDO:
                    offsetX = widthRectangle - heightImage - 1;
                    offsetY = heightRectangle - widthImage;
                    break;
                case INFERIOR_ESQUERDO:
                    offsetX = 1;
                    offsetY = heightRectangle - widthImage;
                    break;
            }
        }
        // On a 270-degree page y is added to the media-box x and x subtracted from its y, with
        // width and height exchanged as on 90-degree pages.
        return new float[]{offsetX + y, offsetY - x, offsetX + heightImage + y, offsetY + widthImage - x};
    }

    /**
     * Only an excess over the bound is an error, with a 0.0001-point tolerance, so an image
     * exactly as wide as the box passes. Each offset is checked on its own against the full
     * extent. Messages show the values multiplied by 0.35, with four decimals in the default
     * locale.
     */
    private static void validateImageDimensions(final float widthImage, final float widthRectangle,
                                                final float heightImage, final float heightRectangle,
                                                final float x, final float y) throws ExcecaoPDF {
        final Locale locale = Locale.getDefault();
        if (Math.abs(widthImage) - Math.abs(widthRectangle) > 0.0001) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.largura",
                    String.format(locale, "%.4f", Math.abs(widthImage * 0.35)),
                    String.format(locale, "%.4f", Math.abs(widthRectangle * 0.35))
            );
        }
        if (Math.abs(heightImage) - Math.abs(heightRectangle) > 0.0001) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.altura",
                    String.format(locale, "%.4f", Math.abs(heightImage * 0.35)),
                    String.format(locale, "%.4f", Math.abs(heightRectangle * 0.35))
            );
        }
        if (Math.abs(x) - Math.abs(widthRectangle) > 0.0001) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.x",
                    String.format(locale, "%.4f", Math.abs(x * 0.35)),
                    String.format(locale, "%.4f", Math.abs(widthRectangle * 0.35))
            );
        }
        if (Math.abs(y) - Math.abs(heightRectangle) > 0.0001) {
            throw new ExcecaoPDF("excecao.signer.pdf.imagem.y",
                    String.format(locale, "%.4f", Math.abs(y * 0.35)),
                    String.format(locale, "%.4f", Math.abs(heightRectangle * 0.35))
            );
        }
    }

    /**
     * Returns a 1-based page. A positive explicit number wins but must not exceed the page count,
     * which arrives as defaultPage. With TODAS, the linked signature page decides and may not
     * itself be TODAS. PRIMEIRA gives 1, and anything else the last page: with 10 pages, page 10.
     */
    private static int resolvePageNumber(
            final ConfiguracaoImagem config, final int defaultPage) throws ExcecaoPDF {
        int pageNumber;
        pageNumber = config.getPaginaImagemInt();
        if (pageNumber > 0) {
            if (pageNumber > defaultPage)
                throw new ExcecaoPDF("pagina inexistente");
            return pageNumber;
        }

        final PaginaImagem pagina;
        pagina = config.getPaginaImagem();
        if (pagina == PaginaImagem.TODAS) {
            final PaginaImagem paginaLink;
            paginaLink = config.getPaginaAssinaturaLink();
            if (paginaLink == PaginaImagem.TODAS)
                throw new ExcecaoPDF("excecao.signer.pdf.pagina.invalida");
            else if (paginaLink == PaginaImagem.PRIMEIRA)
                pageNumber = 1;
            else
                pageNumber = defaultPage;
        } else if (pagina == PaginaImagem.PRIMEIRA) {
            pageNumber = 1;
        } else {
            pageNumber = defaultPage;
        }
        return pageNumber;
    }

    /**
     * Método responsável por construir o texto que será exibido no carimbo visível.
     *
     * @param contexto  Contexto de assinatura preenchido
     * @param texto     Configurações do texto
     * @param idx       Índice
     * @param proporcao Proporção da imagem na área da assinatura
     * @return Texto compilado
     */
    private String buildSignatureText(final ContextoAssinaturaPDF contexto,
                                      final ConfiguracaoTexto texto,
                                      final int idx,
                                      final double proporcao) {
        // usa o texto informado, se houver
        if (texto.getTextoAssinatura() != null && !texto.getTextoAssinatura().isEmpty())
            return texto.getTextoAssinatura();
        // Pieces are appended in a fixed order: prefix, certificate fields, reason, location,
        // date; each one except the date ends with the separator.
        String text = "";

        // adiciona prefixo
        if (texto.getPrefixo() != null)
            text += texto.getPrefixo();

        // Name-only mode: when the signer name is wanted without further text, the result is the
        // prefix, a line break and the formatted subject CN, and nothing else is added.
        if ((texto.isIncluirNomeSignatario() && !texto.isTextoPresente())
                || (texto.isIncluirNomeSignatario() && !texto.isTextoPresente() && proporcao == 1)) {
            text += "\n" + contexto.getCertificado().getAssuntoCNFormatado();
            return text;
        }

        // adiciona info certificado
        if (contexto.getCertificado() != null)
            text += buildCertificateText(contexto.getCertificado(), texto);

        final String separador;
        separador = texto.getTipoSeparador().getTipo();

        // A single reason or location applies to every document, as in the signature dictionary.
        final int idxRazao = contexto.razoes.size() == 1 ? 0 : idx;
        final int idxLocal = contexto.locais.size() == 1 ? 0 : idx;

        // adiciona razao do contexto
        if (texto.isIncluirRazao() && contexto.getRazao(idxRazao) != null && !contexto.getRazao(idxRazao).isEmpty()) {
            text += "Razão: " + contexto.getRazao(idxRazao) + separador;
        }

        // adiciona local do contexto
        if (texto.isIncluirLocal() && contexto.getLocal(idxLocal) != null && !contexto.getLocal(idxLocal).isEmpty()) {
            text += "Local: " + contexto.getLocal(idxLocal) + separador;
        }

        // The date appears only when signing time is included and contexto.data is set.
        // createSignatureDictionary sets it before the widget appearance is built, while
        // stampImageExceptPage runs earlier and sees whatever contexto.data held at that point.
        if (texto.isIncluirData() && contexto.isIncluirSigningTime() && contexto.data != null) {
            text += "Data: " + dateFormat.format(contexto.data);
        }

        // Removes one trailing separator, left when the date was not the last piece: with a
        // separator of "; ", "Razão: X; " becomes "Razão: X".
        if (text.endsWith(separador))
            text = text.substring(0, text.length() - separador.length());

        return text;
    }

    /**
     * Lists the selected subject fields in the order DN, CN, O, OU, C, ST, CPF, Email, each as
     * "label: value" plus the separator, skipping null or empty values. Any exception ends the
     * listing and returns what was gathered so far, possibly "".
     */
    private static String buildCertificateText(X509Certificado certificado, final ConfiguracaoTexto texto) {
        String text = "";
        try {
            final X509CertificadoICPBrasil iCertificado;
            iCertificado = new X509CertificadoICPBrasil(certificado);
            final String separador;
            separador = texto.getTipoSeparador().getTipo();

            if (texto.isIncluirDN() && iCertificado.getAssuntoDN() != null && !iCertificado.getAssuntoDN().isEmpty())
                text += "DN: " + iCertificado.getAssuntoDN() + separador;

            if (texto.isIncluirCN() && iCertificado.getAssuntoCN() != null && !iCertificado.getAssuntoCN().isEmpty())
                text += "CN: " + iCertificado.getAssuntoCN() + separador;

            if (texto.isIncluirO() && iCertificado.getAssuntoO() != null && !iCertificado.getAssuntoO().isEmpty())
                text += "O: " + iCertificado.getAssuntoO() + separador;

            if (texto.isIncluirOU() && iCertificado.getAssuntoOU() != null && !iCertificado.getAssuntoOU().isEmpty())
                text += "OU: " + iCertificado.getAssuntoOU() + separador;

            if (texto.isIncluirC() && iCertificado.getAssuntoC() != null && !iCertificado.getAssuntoC().isEmpty())
                text += "C: " + iCertificado.getAssuntoC() + separador;

            if (texto.isIncluirST() && iCertificado.getAssuntoST() != null && !iCertificado.getAssuntoST().isEmpty())
                text += "ST: " + iCertificado.getAssuntoST() + separador;

            if (texto.isIncluirCPF() && iCertificado.getCPF() != null && !iCertificado.getCPF().isEmpty())
                text += "CPF: " + iCertificado.getCPF() + separador;

            if (texto.isIncluirEmail() && iCertificado.getEmail() != null && !iCertificado.getEmail().isEmpty())
                text += "Email: " + iCertificado.getEmail() + separador;

        } catch (Exception ignore) {
        }
        return text;
    }

    private static void checkCertificationPermission(final PDDocument document,
                                                     final TipoRestricaoPDF requestedLevel) throws ExcecaoPDF {
        final COSDictionary perms;
        final COSDictionary sigRef;
        final COSInteger pValue;

        final int certificationLevel;
        perms =(COSDictionary)document.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
        if (perms == null) {
            certificationLevel = 0;
        } else {
            sigRef = (COSDictionary)perms.getDictionaryObject("DocMDP");
            if (sigRef == null) {
                certificationLevel = 0;
            } else {
                final COSArray refArray;
                refArray = (COSArray)sigRef.getDictionaryObject("Reference");
                if (refArray == null || refArray.size() == 0) {
                    certificationLevel = 0;
                } else {
                    if (refArray.get(0) instanceof COSObject) {
                        final COSDictionary direct;
                        direct = (COSDictionary)((COSObject)refArray.get(0)).getDictionaryObject(
                                COSName.getPDFName("TransformParams"));
                        if (direct == null) {
                            certificationLevel = 0;
                        } else {
                            pValue = (COSInteger)direct.getDictionaryObject("P");
                            if (pValue == null) {
                                certificationLevel = 0;
                            } else {
                                certificationLevel = pValue.intValue();
                            }
                        }
                    } else {
                        final COSDictionary refDict;
                        refDict = (COSDictionary)refArray.get(0);
                        if (refDict == null) {
                            certificationLevel = 0;
                        } else {
                            final COSDictionary obtained;
                            obtained = (COSDictionary)refDict.getDictionaryObject("TransformParams");
                            if (obtained == null) {
                                certificationLevel = 0;
                            } else {
                                pValue = (COSInteger)obtained.getDictionaryObject("P");
                                if (pValue == null) {
                                    certificationLevel = 0;
                                } else {
                                    certificationLevel = pValue.intValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        // se o documento não permite alteração
        if (certificationLevel == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
        }

        // se o documento já está certificado e uma nova certificação foi solicitada
        if (certificationLevel > 0 && requestedLevel.ordinal() > 0) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.certificacao",
                    MensagensPdf.getInstancia().getString(TipoRestricaoPDF.values()[certificationLevel].getChave()));
        }
    }

    /**
     * Follows catalog /Perms, /DocMDP, /Reference[0], /TransformParams, /P and returns that
     * integer; any missing link gives 0. addDocMdpReference writes this same chain with
     * TipoRestricaoPDF ordinals as /P, so the enum order has to match the /P values.
     */
    private static int readCertificationLevel(final PDDocument document) {
        final COSDictionary perms;
        final COSDictionary sigRef;
        final COSInteger pValue;

        final int certificationLevel;
        perms =(COSDictionary)document.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
        if (perms == null) {
            certificationLevel = 0;
        } else {
            sigRef = (COSDictionary)perms.getDictionaryObject("DocMDP");
            if (sigRef == null) {
                certificationLevel = 0;
            } else {
                final COSArray refArray;
                refArray = (COSArray)sigRef.getDictionaryObject("Reference");
                if (refArray == null || refArray.size() == 0) {
                    certificationLevel = 0;
                } else {
                    // The first reference may be stored indirectly, as a COSObject whose
                    // getDictionaryObject resolves it, or directly as a dictionary.
                    if (refArray.get(0) instanceof COSObject) {
                        final COSDictionary direct;
                        direct = (COSDictionary)((COSObject)refArray.get(0)).getDictionaryObject(
                                COSName.getPDFName("TransformParams"));
                        if (direct == null) {
                            certificationLevel = 0;
                        } else {
                            pValue = (COSInteger)direct.getDictionaryObject("P");
                            if (pValue == null) {
                                certificationLevel = 0;
                            } else {
                                certificationLevel = pValue.intValue();
                            }
                        }
                    } else {
                        final COSDictionary refDict;
                        refDict = (COSDictionary)refArray.get(0);
                        if (refDict == null) {
                            certificationLevel = 0;
                        } else {
                            final COSDictionary obtained;
                            obtained = (COSDictionary)refDict.getDictionaryObject("TransformParams");
                            if (obtained == null) {
                                certificationLevel = 0;
                            } else {
                                pValue = (COSInteger)obtained.getDictionaryObject("P");
                                if (pValue == null) {
                                    certificationLevel = 0;
                                } else {
                                    certificationLevel = pValue.intValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        return certificationLevel;
    }

    /**
     * Only ADRC and ADRA get a catalog /Extensions with an ESIC entry at level 2, plus PBAD at
     * level 1 for ADRA, each with BaseVersion 1.7. Existing entries are kept as they are, and the
     * extensions dictionary is flagged for the incremental save only if something was added.
     */
    private static void addAdrExtensions(final Perfil profile,
                                         final PDDocumentCatalog catalog) {
        boolean updateExtensions = false;
        if (profile == Perfil.ADRC || profile == Perfil.ADRA) {
            COSDictionary extensions = (COSDictionary) catalog.getCOSObject().getItem("Extensions");
            // The catalog is flagged even when nothing changes, so it is rewritten in the new
            // revision either way.
            catalog.getCOSObject().setNeedToBeUpdated(true);

            if (extensions == null) {
                extensions = new COSDictionary();
                extensions.setDirect(true);
                catalog.getCOSObject().setItem(COSName.getPDFName("Extensions"), extensions);
                updateExtensions = true;
            }

            if (extensions.getItem("ESIC") == null) {
                extensions.setItem(COSName.getPDFName("ESIC"), createExtensionDictionary(COSInteger.TWO));
                updateExtensions = true;
            }

            if (profile == Perfil.ADRA && extensions.getItem("PBAD") == null) {
                extensions.setItem(COSName.getPDFName("PBAD"), createExtensionDictionary(COSInteger.ONE));
                updateExtensions = true;
            }

            extensions.setNeedToBeUpdated(updateExtensions);
        }
    }

    /**
     * Direct, so it is written inside the /Extensions dictionary rather than as a separate
     * indirect object.
     */
    private static COSDictionary createExtensionDictionary(COSInteger level) {
        COSDictionary dict = new COSDictionary();
        dict.setNeedToBeUpdated(true);
        dict.setDirect(true);
        dict.setItem(COSName.getPDFName("BaseVersion"), COSName.getPDFName("1.7"));
        dict.setItem(COSName.getPDFName("ExtensionLevel"), level);
        return dict;
    }

    private static PDSignature createSignatureDictionary(
            final ContextoAssinaturaPDF contexto,
            final PDDocument document,
            final TipoRestricaoPDF nivelPermitidoPDF,
            final int idx) {
        int tempIdx;
        final PDSignature signature;
        signature = new PDSignature();
        // A policy supplies /Filter and /SubFilter from its mandated PDF attributes and must be a
        // PoliticaAssinaturaPDFBasica; without one the PBAD names are used.
        if (contexto.getPoliticaAssinatura() != null) {
            final PoliticaAssinaturaPDFBasica politica;
            politica = (PoliticaAssinaturaPDFBasica)contexto.getPoliticaAssinatura();
            signature.setFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().filter));
            signature.setSubFilter(COSName.getPDFName(politica.getAtributosPDFObrigatorios().subFilter));
        } else {
            signature.setFilter(COSName.getPDFName("PBAD_PAdES"));
            signature.setSubFilter(COSName.getPDFName("PBAD.PAdES"));
        }

        // Fixed default appearance string stored on the signature dictionary.
        signature.getCOSObject().setString(COSName.DA, "/Helv 0 Tf 0 g");
        // Only a requested restriction with an ordinal above 0 turns this into a certification
        // signature with a DocMDP reference.
        if (nivelPermitidoPDF != null && nivelPermitidoPDF.ordinal() > 0) {
            addDocMdpReference(document, nivelPermitidoPDF, signature);
        }

        // A single reason, location or contact applies to every document; otherwise entry idx
        // belongs to document idx. Null or empty values are not written.
        tempIdx = contexto.razoes.size() == 1 ? 0 : idx;
        if (contexto.getRazao(tempIdx) != null && !contexto.getRazao(tempIdx).isEmpty())
            signature.setReason(contexto.getRazao(tempIdx));

        tempIdx = contexto.locais.size() == 1 ? 0 : idx;
        if (contexto.getLocal(tempIdx) != null && !contexto.getLocal(tempIdx).isEmpty())
            signature.setLocation(contexto.getLocal(tempIdx));

        tempIdx = contexto.contatos.size() == 1 ? 0 : idx;
        if (contexto.getContato(tempIdx) != null && !contexto.getContato(tempIdx).isEmpty())
            signature.setContactInfo(contexto.getContato(tempIdx));

        // The date is set when signing time is requested or the policy mandates /M. The same
        // instant goes into contexto.data, which buildSignatureText reads later for this document.
        if (contexto.isIncluirSigningTime()
                || (contexto.getPoliticaAssinatura() != null &&
                ((PoliticaAssinaturaPDFBasica)contexto.getPoliticaAssinatura()).
                        getAtributosPDFObrigatorios().containsEntry(COSName.M.getName()))) {
            final Calendar data = Calendar.getInstance();
            final Date now = new Date();
            data.setTime(now);
            contexto.data = now;
            signature.setSignDate(data);
        }

        try {
            // The name is the subject CN plus the next signature number, so "CN 3" when the
            // document already has two signature fields. If counting the fields throws, the
            // current time in milliseconds replaces the number.
            if (contexto.getCertificado() != null)
                signature.setName(contexto.getCertificado().getAssuntoCN() + " " +
                        (document.getSignatureFields().size() + 1));
        } catch (Exception ignore) {
            if (contexto.getCertificado() != null)
                signature.setName(contexto.getCertificado().getAssuntoCN() + " " + System.currentTimeMillis());
        }

        // Called last so the build data's filter entry can carry the date set above.
        setPropBuildInfo(signature);

        return signature;
    }

    /**
     * Utilitário que insere referências de certificação no documento pdf.
     *
     * @param document Documento pdf em construção.
     * @param nivelPermitidoPDF    Nível de restrição da certificação.
     * @param signature Assinatura em construção.
     */
    private static void addDocMdpReference(final PDDocument document,
                                           final TipoRestricaoPDF nivelPermitidoPDF,
                                           final PDSignature signature) {
        // Makes this the certification signature. A SigRef with TransformMethod DocMDP and
        // TransformParams /P = ordinal, /V 1.2 goes into the signature's /Reference array, and the
        // catalog's /Perms /DocMDP points back at the signature dictionary, replacing any earlier
        // /Perms.
        final COSDictionary transformParameters;
        transformParameters = new COSDictionary();
        transformParameters.setNeedToBeUpdated(false);
        transformParameters.setName(COSName.TYPE, "SigRef");
        transformParameters.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));

        final COSDictionary paramsData;
        paramsData = new COSDictionary();
        paramsData.setNeedToBeUpdated(false);
        paramsData.setName(COSName.TYPE, "TransformParams");
        paramsData.setInt("P", nivelPermitidoPDF.ordinal());
        paramsData.setName("V", "1.2");
        transformParameters.setItem(COSName.getPDFName("TransformParams"), paramsData);
        final COSArray referenceArray = new COSArray();
        referenceArray.setNeedToBeUpdated(false);
        referenceArray.add(transformParameters);
        final COSDictionary sigRefDict;
        sigRefDict = signature.getCOSObject();
        sigRefDict.setItem(COSName.getPDFName("Reference"), referenceArray);
        final COSDictionary docMdpDict;
        docMdpDict = new COSDictionary();
        docMdpDict.setNeedToBeUpdated(false);
        docMdpDict.setItem(COSName.getPDFName("DocMDP"), sigRefDict);
        document.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("Perms"), docMdpDict);
    }

    /**
     * Insere informações de compilação do SDK no dicionário de assinatura.
     *
     * @param signature Assinatura em construção.
     */
    private static void setPropBuildInfo(final PDSignature signature) {
        // Records the SDK name, the operating system and the version, when known, under the build
        // data's App entry. The Filter entry gets Adobe.PPKLite, plus the signing date's
        // Date.toString text when a date was set.
        final PDPropBuild propBuild = new PDPropBuild();

        final PDPropBuildDataDict dictionary = new PDPropBuildDataDict();
        dictionary.setName(getSdkName());
        dictionary.setOS(System.getProperty("os.name"));
        final String version = getSdkVersion();
        if (version != null) {
            dictionary.setVersion(version);
        }
        propBuild.setPDPropBuildApp(dictionary);

        final PDPropBuildDataDict filter = new PDPropBuildDataDict();
        filter.setName(COSName.ADOBE_PPKLITE.getName());
        if (signature.getSignDate() != null) {
            filter.setDate(signature.getSignDate().getTime().toString());
        }
        propBuild.setPDPropBuildFilter(filter);
        signature.setPropBuild(propBuild);
    }

    /**
     * Lê os atributos principais do manifesto do .jar do SDK.
     * Retorna nulo caso não esteja sendo executado a partir do .jar.
     *
     * @return Atributos principais do manifesto, ou nulo
     */
    private static Attributes readManifestAttributes() {
        // Finds the jar holding AssinadorFramework from its class resource URL; when that URL does
        // not start with "jar", or on any error, the result is null.
        Attributes manifestAttributes = null;
        try {
            String className = AssinadorFramework.class.getSimpleName() + ".class";
            String classPath = AssinadorFramework.class.getResource(className).toString();
            if (!classPath.startsWith("jar")) {
                return null;
            }
            // Cuts after the last '!' and appends the manifest path, so
            // ".../sdk.jar!/pkg/AssinadorFramework.class" becomes
            // ".../sdk.jar!/META-INF/MANIFEST.MF".
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            Manifest manifest;
            try (InputStream manifestStream = new URL(manifestPath).openStream()) {
                manifest = new Manifest(manifestStream);
            }
            manifestAttributes = manifest.getMainAttributes();
        } catch (Exception ignore) {

        }
        return manifestAttributes;
    }

    /**
     * Retorna o nome do pacote do sdk. Verifica primeiro a propriedade de sistema e,
     * se ausente, o manifesto do .jar.
     *
     * @return O nome do pacote do sdk
     */
    private static String getSdkName() {
        // Looks first at the system property, then at Implementation-Title in the manifest,
        // storing a manifest value back into the property so later calls skip the manifest. A
        // fixed name is the last fallback, so the result is never null.
        String implementationTitle = System.getProperty("bry.sdk.pdf.name");
        if (implementationTitle == null) {
            Attributes manifestAttributes = readManifestAttributes();
            if (manifestAttributes != null) {
                implementationTitle = manifestAttributes.getValue("Implementation-Title");
                if (implementationTitle != null) {
                    System.setProperty("bry.sdk.pdf.name", implementationTitle);
                }
            }
        }

        if (implementationTitle == null) {
            implementationTitle = "BRySignerPDF SDK";
        }

        return implementationTitle;
    }

    /**
     * Retorna a versão do pacote do sdk. Verifica primeiro a propriedade de sistema e,
     * se ausente, o manifesto do .jar.
     *
     * @return A versão do sdk
     */
    private static String getSdkVersion() {

        // Same lookup with Implementation-Version, but with no fallback: null when neither source
        // has a value, in which case the manifest is read again on every call.
        String implementationVersion = System.getProperty("bry.sdk.pdf.version");
        if (implementationVersion == null) {
            Attributes manifestAttributes = readManifestAttributes();
            if (manifestAttributes != null) {
                implementationVersion = manifestAttributes.getValue("Implementation-Version");
                if (implementationVersion != null) {
                    System.setProperty("bry.sdk.pdf.version", implementationVersion);
                }
            }
        }

        return implementationVersion;
    }

    /**
     * Sets the Info producer to the SDK name, plus " " and the version when known. The
     * modification date is the signature's date when a signature is given, and the current time
     * for a null signature. The Info dictionary is flagged so the incremental save includes it.
     */
    private static void setDocumentInfo(final PDDocument document, final PDSignature signature) {
        final PDDocumentInformation info;
        info = document.getDocumentInformation();
        info.getCOSObject().setNeedToBeUpdated(true);

        String producer = getSdkName();

        String version = getSdkVersion();
        if (version != null) {
            producer += " " + version;
        }

        info.setProducer(producer);

        if (signature != null) {
            info.setModificationDate(signature.getSignDate());
        } else {
            info.setModificationDate(Calendar.getInstance());
        }

        document.setDocumentInformation(info);
    }

    // Finalizar assinaturas -----------------------------------------------------------------------------------------

    /**
     * Método destinado a montar a CMS, colocando a assinatura no documento.
     * <p>
     * Utilize este método após gerar as assinaturas do hash de assinatura no documento.
     * <p>
     * Erros possíveis: <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.estrutura.assinatura
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.assinaturas.ausentes
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.assinaturas.invalidas
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.temporario.ausente
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.escrita
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.assinatura.range.invalido
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.tamanho.alocado
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.tamanho.alocado.carimbo
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.documento
     *
     * @param contexto  Contexto de assinatura preenchido
     * @param assinaturas Lista de bytes das respectivas assinaturas
     * @throws ExcecaoPDF Caso ocorram erros durante a execução da assinatura
     */
    public final List<InputStream> finalizeSignatures(final ContextoAssinaturaPDF contexto,
                                                      final List<InputStream> assinaturas) throws
            ExcecaoPDF {
        // The count must equal the number of temporary files recorded by prepareSignatureHashes;
        // index idx pairs each CMS with its file and byte range.
        if (assinaturas.isEmpty())
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes");
        else if (assinaturas.size() != contexto.temporarios.size())
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.invalidas");

        final List<InputStream> result = new ArrayList<>();
        for (int idx = 0; idx < assinaturas.size(); idx++) {
            try {
                // Parses the CMS and closes its stream at once; only the first SignerInfo is used.
                final DadosCMS cms = new DadosCMS(assinaturas.get(idx), true);
                assinaturas.get(idx).close();

                final AssinaturaCMS signer = cms.signerInfos.get(0);
                // resolvePolicy may decode the policy from this signer's attribute and store it on
                // the context, so later documents in the loop reuse that policy.
                final PoliticaAssinaturaPDFBasica politica = resolvePolicy(contexto, signer);
                final AssinaturaCMS timestampSigner = extractTimestampSigner(signer);
                final AssinaturaCMS counterSigner = extractCounterSigner(signer);
                // The embedded CMS is rebuilt: it keeps the signature value, the signed attributes
                // and the timestamp when present, and drops the other unsigned attributes.
                final byte[] content = buildSignedContent(signer, timestampSigner != null);
                // The hex form of that CMS fills the reserved /Contents in this document's
                // temporary file.
                final File file = writeSignatureBytes(contexto, idx, content);

                // Without a policy the signed file is returned as it is, with no DSS revision.
                if (politica == null) {
                    result.add(new TempFileInputStream(file));
                    continue;
                }

                // certificados
                final Set<X509Certificado> certificados =
                        collectCertificates(cms, signer, timestampSigner, counterSigner, contexto);
                // listas de revogacao
                final Set<X509LCR> crls =
                        collectCrls(cms, signer, timestampSigner, counterSigner, contexto);
                // OCSPs
                final Set<RespostaOCSPBasica> ocsps =
                        collectOcsps(cms, signer, timestampSigner, counterSigner, contexto);

                // Material was gathered from the CMS, the signer, the timestamp signer and, in
                // complete mode only, the counter signer, with duplicates dropped by the sets;
                // when all three sets are empty no revision is appended.
                if (certificados.isEmpty() && crls.isEmpty() && ocsps.isEmpty()) {
                    result.add(new TempFileInputStream(file));
                    continue;
                }

                final DocumentoPDFIncremental holder;
                holder = new DocumentoPDFIncremental(file);
                final PDDocument doc = holder.documento;
                final PDDocumentCatalog documentCatalog = doc.getDocumentCatalog();
                // Resets dssDictionary, vriDictionary and currentVri for this document; the
                // ContextoGeracao below receives those objects.
                loadDssDictionary(documentCatalog);

                final ContextoGeracao ctx = new ContextoGeracao(doc, dssDictionary, currentVri, certificados, crls,
                        ocsps, contexto.isGerarAssinaturaCompleta());
                // The policy and LPA artifacts are taken from the original signer's unsigned
                // attributes, because the rebuilt CMS no longer carries them.
                final Attribute pa = signer.signerInformation.getUnsignedAttributes() != null ?
                        signer.signerInformation.getUnsignedAttributes().get(AttributeOids.POLICY_ARTIFACT) : null;
                final Attribute lpa = signer.signerInformation.getUnsignedAttributes() != null ?
                        signer.signerInformation.getUnsignedAttributes().get(AttributeOids.LPA_ARTIFACT) : null;

                ctx.setPA(pa);
                ctx.setLPA(lpa);
                ctx.setAssinaturaLPA(counterSigner);

                final BrExtDSS dssExtension = politica.getAtributosDSSObrigatoriosAssinatura();
                // When the policy has no DSS requirements, nothing is appended and the file stays
                // as signed.
                if (dssExtension != null) {
                    addDssAttributes(ctx, dssExtension);

                    final VRIDictionary vriDict = dssExtension.vriDictionary;
                    if (vriDict != null) {
                        addVriAttributes(ctx, vriDict);
                        // The VRI key for this signature is the SHA-1 of its /Contents bytes: the
                        // CMS padded to the size reserved by this document's byte range.
                        final int[] byteRange = contexto.getRange(idx);
                        final String key;
                        key = computeDocumentHash(content, byteRange);
                        vriDictionary.setItem(key, currentVri);
                        dssDictionary.setItem("VRI", vriDictionary);
                    }
                    // The DSS is put into the catalog, and the catalog is flagged so the appended
                    // revision contains it.
                    documentCatalog.getCOSObject().setItem("DSS", dssDictionary);
                    documentCatalog.getCOSObject().setNeedToBeUpdated(true);
                    // Opens the same temporary file in append mode and passes its current length
                    // along, so the new revision is written after the signed bytes.
                    final OutputStream fos = DocumentoPDFIncremental.saidaIncremental(new FileOutputStream(holder.arquivoTemporario, true), holder.arquivoTemporario.length());
                    doc.saveIncremental(fos);
                }
                holder.fechar();

                result.add(new TempFileInputStream(file));
            } catch (ExcecaoCMS ce) {
                contexto.apagarArquivos();
                throw new ExcecaoPDF("excecao.signer.pdf.estrutura.assinatura", ce);
            } catch (IOException e) {
                contexto.apagarArquivos();
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.escrita", e);
            } catch (ExcecaoPDF bry) {
                contexto.apagarArquivos();
                throw bry;
            }
        }
        // apagarArquivos also runs on success, after every result stream has been created.
        contexto.apagarArquivos();
        return result;
    }

    /**
     * For each mandated VRI entry of the policy that appears in vriEntryIds, the generator class
     * is created by reflection with the ContextoGeracao and asked for its VRI form. The identifier
     * set on the context before each call tells the generator which entry it writes; ids not
     * listed are skipped.
     */
    private void addVriAttributes(final ContextoGeracao contexto,
                                  final VRIDictionary vriDict) throws ExcecaoPDF {
        for (final PdfEntry pdfEntry : vriDict.mandatedEntries) {
            final String identifier = pdfEntry.pdfEntryID;
            if (this.vriEntryIds.contains(identifier)) {
                // VALIDATION_VALUES becomes two calls: an OCSP pass under VRI_OCSP when any
                // responses exist, then the CRL pass with DSS_CRLS as identifier.
                if (identifier.equals(AttributeIds.VALIDATION_VALUES.intern())) {
                    if (!contexto.getOcsps().isEmpty()) {
                        contexto.setIdentificador(AttributeIds.VRI_OCSP);
                        final Class<? extends GeracaoAtributo> clss;
                        clss = GeracaoOCSPs.class;
                        try {
                            clss.getConstructor(ContextoGeracao.class).newInstance(contexto)
                                    .gerarAtributoVRI();
                        } catch (Exception e) {
                            // Any reflection or generator failure is wrapped in ExcecaoPDF.
                            throw new ExcecaoPDF(e);
                        }
                    }
                    contexto.setIdentificador(AttributeIds.DSS_CRLS);
                } else {
                    contexto.setIdentificador(identifier);
                }

                final Class<? extends GeracaoAtributo>  clss;
                // The lookup uses the policy id, so VALIDATION_VALUES resolves to the CRL
                // generator.
                clss = this.generatorsById.get(identifier);
                try {
                    clss.getConstructor(ContextoGeracao.class).newInstance(contexto)
                            .gerarAtributoVRI();
                } catch (Exception e) {
                    throw new ExcecaoPDF(e);
                }
            }
        }
    }

    /**
     * DSS counterpart of addVriAttributes, following the policy's order of mandated DSS entries.
     * VALIDATION_VALUES writes OCSPs under DSS_OCSPS before CRLs under DSS_CRLS.
     */
    private void addDssAttributes(final ContextoGeracao contexto,
                                  final BrExtDSS dssExtension) throws ExcecaoPDF {
        for (final PdfEntry pdfEntry : dssExtension.mandatedEntries) {
            final String identifier;
            identifier = pdfEntry.pdfEntryID;
            if (this.dssEntryIds.contains(identifier)) {
                if (identifier.equals(AttributeIds.VALIDATION_VALUES.intern())) {
                    if (!contexto.getOcsps().isEmpty()) {
                        contexto.setIdentificador(AttributeIds.DSS_OCSPS);
                        final Class<? extends GeracaoAtributo> clss;
                        clss = GeracaoOCSPs.class;
                        try {
                            clss.getConstructor(ContextoGeracao.class).newInstance(contexto)
                                    .gerarAtributoDSS();
                        } catch (Exception e) {
                            throw new ExcecaoPDF(e);
                        }
                    }
                    contexto.setIdentificador(AttributeIds.DSS_CRLS);
                } else
                    contexto.setIdentificador(identifier);

                final Class<? extends GeracaoAtributo> clss;
                clss = this.generatorsById.get(identifier);
                try {
                    clss.getConstructor(ContextoGeracao.class).newInstance(contexto)
                            .gerarAtributoDSS();
                } catch (Exception e) {
                    throw new ExcecaoPDF(e);
                }
            }
        }
    }

    /**
     * A policy already on the context wins. Otherwise the first value of the signer's
     * policy-artifact attribute is decoded from its octets into a PoliticaAssinaturaPAdES and
     * stored on the context. No unsigned attributes or no artifact means no policy.
     */
    private static PoliticaAssinaturaPDFBasica resolvePolicy(final ContextoAssinaturaPDF contexto,
                                                            final AssinaturaCMS signer) throws ExcecaoPDF {
        if (contexto.getPoliticaAssinatura() != null)
            return (PoliticaAssinaturaPDFBasica) contexto.getPoliticaAssinatura();
        final AttributeTable unsignedAttributesTable;
        unsignedAttributesTable = signer.signerInformation.getUnsignedAttributes();
        if (unsignedAttributesTable != null) {
            final Attribute attribute = unsignedAttributesTable.get(AttributeOids.POLICY_ARTIFACT);
            if (attribute == null)
                return null;
            final PoliticaAssinaturaPAdES result;
            try {
                result = new PoliticaAssinaturaPAdES(((DEROctetString) attribute.getAttrValues().
                        getObjectAt(0)).getOctets());
            } catch (ExcecaoPoliticaAssinatura e) {
                throw new ExcecaoPDF("excecao.signer.pdf.decodificar.politica", e);
            }
            contexto.setPoliticaAssinatura(result);
            return result;
        }
        return null;
    }

    /**
     * Appends a DSS revision to an already signed file using validation data supplied by the
     * caller. Complete mode is always on, and documentKey serves directly as the VRI key. Nothing
     * is written when dssExtension is null, and every error surfaces as
     * excecao.signer.pdf.finalizar.documento.
     */
    public final void embedValidationData(final File document, final String documentKey,
                                          final Set<X509Certificado> certificados, final Set<X509LCR> crls,
                                          final Set<RespostaOCSPBasica> ocsps, final AssinaturaCMS lastSigner,
                                          final Object lpa, final Object pa, final BrExtDSS dssExtension)
            throws ExcecaoPDF {
        try {
            DocumentoPDFIncremental holder;
            holder = new DocumentoPDFIncremental(document);
            PDDocument doc;
            doc = holder.documento;
            final PDDocumentCatalog documentCatalog;
            documentCatalog = doc.getDocumentCatalog();
            loadDssDictionary(documentCatalog);
            ContextoGeracao ctx;
            ctx = new ContextoGeracao(doc, dssDictionary, currentVri, certificados, crls,
                    ocsps, true);
            ctx.setPA(pa);
            ctx.setLPA(lpa);
            ctx.setAssinaturaLPA(lastSigner);

            // atributos da DSS
            if (dssExtension != null) {
                addDssAttributes(ctx, dssExtension);
                // atributos do VRI
                final VRIDictionary vriDict = dssExtension.vriDictionary;
                if (vriDict != null) {
                    addVriAttributes(ctx, vriDict);
                    vriDictionary.setItem(documentKey, currentVri);
                    // The Info dictionary is updated only when a VRI is written, with the current
                    // time as modification date.
                    setDocumentInfo(doc, null);
                    dssDictionary.setItem("VRI", vriDictionary);
                }

                documentCatalog.getCOSObject().setItem("DSS", dssDictionary);
                documentCatalog.getCOSObject().setNeedToBeUpdated(true);
                final OutputStream fos = DocumentoPDFIncremental.saidaIncremental(new FileOutputStream(holder.arquivoTemporario, true), holder.arquivoTemporario.length());
                doc.saveIncremental(fos);

                holder.fechar();
            }

        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.documento", e);
        }
    }

    /**
     * Takes the first signature-timestamp attribute value; when it is a Carimbo, its CMS is parsed
     * again and the first SignerInfo is wrapped. A missing attribute, another value type or any
     * error gives null, which finalizeSignatures treats as no timestamp.
     */
    private static AssinaturaCMS extractTimestampSigner(final AssinaturaCMS signer) {
        try {
            List<Object> timestampTokens;
            timestampTokens = signer.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            final Object token = timestampTokens.get(0);
            if (!(token instanceof Carimbo))
                return null;
            CMSSignedData wrapped;
            SignerInformationStore store;
            final Carimbo timestampToken = (Carimbo) token;

            wrapped = new CMSSignedData(timestampToken.getCMSSignedData().getEncoded());
            store = wrapped.getSignerInfos();
            final Collection<SignerInformation> signers;
            signers = store.getSigners();
            final SignerInformation signerInformation = signers.iterator().next();

            return new AssinaturaCMS(signerInformation, false, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the first value of the LPA-signature unsigned attribute as a CMS and returns its
     * first signer; a missing table or attribute ends in the catch with null.
     */
    private static AssinaturaCMS extractCounterSigner(final AssinaturaCMS signer) {
        try {
            final ASN1Encodable object;
            object = signer.signerInformation.getUnsignedAttributes().get(AttributeOids.LPA_SIGNATURE)
                    .getAttrValues().getObjectAt(0);
            final ByteArrayInputStream stream;
            stream = new ByteArrayInputStream(object.toASN1Primitive().getEncoded());
            final DadosCMS cms;
            cms = new DadosCMS(stream, true);
            return cms.signerInfos.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a detached CMS with one SignerInfo that reuses the original certificate, hash
     * algorithm, signature value and encoded signed attributes, so the signature still matches.
     * The unsigned attributes become just the timestamp when hasTimestamp is true, and none
     * otherwise.
     */
    private static byte[] buildSignedContent(final AssinaturaCMS signer,
                                             final boolean hasTimestamp) throws ExcecaoPDF {
        try {
            final ContextoAssinaturaCMS cmsContext;
            cmsContext = new ContextoAssinaturaCMS(signer.certificado, null);
            cmsContext.setAlgoritmoHash(signer.obterAlgoritmoHash());

            final DadosCMS cms;
            cms = new DadosCMS(cmsContext);
            cms.addDigestAlgorithm(signer.obterAlgoritmoHash());

            final AssinaturaCMS lpaSigner;
            lpaSigner = new AssinaturaCMS(cmsContext);
            lpaSigner.preencherDados(cmsContext);
            lpaSigner.valorAssinatura = new DEROctetString(signer.signerInformation.getSignature());
            lpaSigner.definirAtributoAssinado(signer.signerInformation.getEncodedSignedAttributes());

            if (hasTimestamp) {
                final Attribute timestampAttribute;
                timestampAttribute = signer.signerInformation.getUnsignedAttributes().
                    get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                final ASN1EncodableVector token = new ASN1EncodableVector();
                token.add(wrapTimestampAttribute(timestampAttribute));
                lpaSigner.atributosNaoAssinados = token;
            }

            cms.addSignerInfo(lpaSigner);
            return IOUtils.toByteArray(cms.generateDetachedSignature());
        } catch (ExcecaoCMS ce) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura", ce);
        } catch (IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura", e);
        }
    }

    /**
     * Re-encodes the timestamp token without its own signer's unsigned attributes and wraps the
     * resulting ContentInfo as a new signature-timestamp attribute. Only unsigned data changes, so
     * the token's signature over its signed attributes still holds.
     */
    private static ASN1Encodable wrapTimestampAttribute(final Attribute attribute) throws ExcecaoPDF {
        final ASN1Encodable object = attribute.getAttrValues().getObjectAt(0);
        try {
            CMSSignedData wrapped;
            SignerInformationStore store;
            final Collection<SignerInformation> signers;
            wrapped = new CMSSignedData(object.toASN1Primitive().getEncoded("DER"));
            store = wrapped.getSignerInfos();
            signers = store.getSigners();
            final SignerInformation signerInformation = signers.iterator().next();
            final SignerInformation updated = SignerInformation.replaceUnsignedAttributes(
                    signerInformation, null);
            final SignerInformationStore updatedStore = new SignerInformationStore(
                    Collections.singleton(updated));
            final CMSSignedData updatedSigned = CMSSignedData.replaceSigners(wrapped, updatedStore);
            final ASN1InputStream inputStream;
            inputStream = new ASN1InputStream(updatedSigned.getEncoded());
            final ContentInfo contentInfo;
            contentInfo = ContentInfo.getInstance(inputStream.readObject());
            inputStream.close();
            return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(contentInfo));
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbo", e);
        }
    }

    /**
     * Checks the size, hex-encodes the CMS and writes it into this document's temporary file at
     * the /Contents placeholder given by byte-range element 1.
     */
    private static File writeSignatureBytes(final ContextoAssinaturaPDF contexto, final int idx,
                                            final byte[] bytes) throws ExcecaoPDF{
        checkSignatureSize(contexto, bytes);
        final byte[] encoded = X509Util.toHexString(bytes).getBytes();
        final File temporario;
        temporario = contexto.getTemporario(idx);
        if (temporario == null)
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente");
        else if (contexto.getRange(0) == null || contexto.getRange(0).length == 0)
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura.range.invalido");
        writeSignatureAt(encoded, contexto.getRange(idx)[1], temporario);
        return temporario;
    }

    /**
     * 7000 is the byte count reserved through setPreferredSignatureSize in both prepare methods,
     * and it is checked on raw bytes, before hex encoding doubles them. CARIMBO, COMPLETA, ADRT,
     * ADRC and ADRA get a separate message key. A 7200-byte CMS fails; 7000 passes.
     */
    private static void checkSignatureSize(final ContextoAssinaturaPDF contexto, final byte[] bytes)
            throws ExcecaoPDF {
        final int len;
        len = bytes.length;
        if (len > 7000) {
            if (contexto.getPerfilPolitica() == Perfil.CARIMBO ||  contexto.getPerfilPolitica() == Perfil.COMPLETA
                    || contexto.getPerfilPolitica() == Perfil.ADRT || contexto.getPerfilPolitica() == Perfil.ADRC
                    || contexto.getPerfilPolitica() == Perfil.ADRA) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado.carimbo", len, 7000);
            } else {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado", len, 7000);
            }
        }
    }

    /**
     * Overwrites bytes in place. position is byte-range element 1, the offset of the '<' opening
     * /Contents, so writing starts one byte later: for a range of [0, 1200, 15202, 800] it starts
     * at 1201. Placeholder bytes beyond the written length keep their previous content.
     */
    public static void writeSignatureAt(final byte[] bytes, final int position, final File destination) throws
            ExcecaoPDF{
        try {
            final RandomAccessFile raFile;
            raFile = new RandomAccessFile(destination, "rw");
            raFile.seek(position + 1L);
            raFile.write(bytes, 0, bytes.length);
            raFile.close();
        } catch (IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.documento", e);
        }
    }

    /**
     * Starts from the CMS certificate list without the signer's and timestamp signer's own
     * certificates, then adds what each signer returns from obterCertificados; the counter
     * signer's are added only in complete mode.
     */
    private static Set<X509Certificado> collectCertificates(final DadosCMS cms,
                                                            final AssinaturaCMS signer,
                                                            final AssinaturaCMS timestampSigner,
                                                            final AssinaturaCMS counterSigner,
                                                            final ContextoAssinaturaPDF contexto) {
        final Set<X509Certificado> certificates;
        certificates = new HashSet<>();
        final List<X509Certificado> documentCertificates;
        documentCertificates = cms.getCertificates();
        documentCertificates.remove(signer.certificado);
        if (timestampSigner != null)
            documentCertificates.remove(timestampSigner.certificado);
        certificates.addAll(documentCertificates);
        certificates.addAll(signer.obterCertificados());
        if (timestampSigner != null)
            certificates.addAll(timestampSigner.obterCertificados());
        if (counterSigner != null &&  contexto.isGerarAssinaturaCompleta()) {
            certificates.addAll(counterSigner.obterCertificados());
        }
        return certificates;
    }

    /**
     * Union of the CMS CRLs with those of the signer and timestamp signer, and, in complete mode,
     * of the counter signer.
     */
    private static Set<X509LCR> collectCrls(final DadosCMS cms, final AssinaturaCMS signer,
                                            final AssinaturaCMS timestampSigner,
                                            final AssinaturaCMS counterSigner,
                                            final ContextoAssinaturaPDF contexto) {
        final Set<X509LCR> crls;
        crls = new HashSet<>();
        crls.addAll(cms.getCrls());
        crls.addAll(signer.obterLCRs());
        if (timestampSigner != null)
            crls.addAll(timestampSigner.obterLCRs());
        if (counterSigner != null &&  contexto.isGerarAssinaturaCompleta()) {
            crls.addAll(counterSigner.obterLCRs());
        }
        return crls;
    }

    /**
     * Union of the CMS OCSP responses with each signer's single ocspResponse when present; the
     * counter signer's counts only in complete mode.
     */
    private static Set<RespostaOCSPBasica> collectOcsps(final DadosCMS cms, final AssinaturaCMS signer,
                                                        final AssinaturaCMS timestampSigner,
                                                        final AssinaturaCMS counterSigner,
                                                        final ContextoAssinaturaPDF contexto) {
        final Set<RespostaOCSPBasica> ocsps;
        ocsps = new HashSet<>();
        ocsps.addAll(cms.getOcspResponses());
        if (signer.ocspResponse != null)
            ocsps.add(signer.ocspResponse);
        if (timestampSigner != null && timestampSigner.ocspResponse != null)
            ocsps.add(timestampSigner.ocspResponse);
        if (counterSigner != null &&  contexto.isGerarAssinaturaCompleta() &&
                counterSigner.ocspResponse != null) {
            ocsps.add(counterSigner.ocspResponse);
        }
        return ocsps;
    }

    /**
     * Sets instance state. dssDictionary comes from the catalog's /DSS, read as an indirect
     * object, or is a new /Type /DSS dictionary. vriDictionary comes from its /VRI, direct or
     * indirect, or starts empty, and currentVri is always new. Call it once per document, before
     * building its ContextoGeracao.
     */
    public final void loadDssDictionary(final PDDocumentCatalog documentCatalog) {
        COSBase dssValue;
        COSObject dssWrapped;
        COSObject vriWrapped;
        COSObject dssTempValue;

        dssDictionary = null;
        dssTempValue = null;
        dssWrapped = (COSObject) documentCatalog.getCOSObject().getItem("DSS");
        if (dssWrapped != null) {
            dssDictionary = (COSDictionary) dssWrapped.getObject();
            // An existing DSS is flagged so the incremental save rewrites it with the added
            // entries.
            dssDictionary.setNeedToBeUpdated(true);
        }
        if (dssDictionary == null) {
            dssDictionary = new COSDictionary();
            dssDictionary.setName(COSName.TYPE, "DSS");
        }

        dssValue = dssDictionary.getItem("VRI");
        if (dssValue != null) {
            if (dssValue instanceof COSDictionary) {
                vriDictionary = (COSDictionary) dssValue;
            } else {
                // An indirect /VRI is resolved through its COSObject to the underlying dictionary.
                dssTempValue = (COSObject) dssValue;
                vriWrapped = (COSObject) dssTempValue.getCOSObject();
                vriDictionary = (COSDictionary) vriWrapped.getObject();
            }
            vriDictionary.setNeedToBeUpdated(true);
        } else {
            vriDictionary = new COSDictionary();
        }

        currentVri = new COSDictionary();
        currentVri.setName(COSName.TYPE, "VRI");
    }

    /**
     * The gap between the byte range's two parts is the hex /Contents with its angle brackets, so
     * (range[2] − range[1] − 2) / 2 is the reserved byte count: [0, 1000, 15002, …] gives 7000.
     * The CMS is copied into a zero-filled array of that size and hashed with SHA-1; it must not
     * be longer than the reservation.
     */
    public static String computeDocumentHash(final byte[] bytes, final int[] byteRange) throws ExcecaoPDF {
        final byte[] byteRegion = new byte[(byteRange[2] - byteRange[1] - 2) / 2];
        System.arraycopy(bytes, 0, byteRegion, 0, bytes.length);
        try {
            return X509Util.calcularHashString(AlgoritmoHash.SHA1, byteRegion);
        } catch (ExcecaoX509UtilCalcularHash bryx) {
            throw new ExcecaoPDF("excecao.signer.pdf.identificador", bryx);
        }
    }

    // Timestamp -----------------------------------------------------------------------------------------------------

    /**
     * Calcula os bytes que serão do carimbo de tempo na assinatura PAdES.
     * <p>
     * Utilize este método para obter os bytes que serão do carimbo de tempo na assinatura PAdES. Após a geração do
     * carimbo, o carimbo PAdES final é criado com o método embedTimestamps.
     * <p>
     * Erros possíveis: <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.algoritmo.hash.ausente
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.inicializar.escrita
     *
     * @param contexto Contexto de assinatura preenchido
     * @return Lista de bytes a serem carimbados
     * @throws ExcecaoPDF Caso ocorram erros durante o calculo do hash do documento
     */
    public final List<byte[]> prepareTimestampHashes(final ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
        // As for signatures, the hash algorithm must be set before anything is written.
        if (contexto.getAlgoritmoHash() == null)
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");

        final List<byte[]> hashes = new ArrayList<>();
        // para cada conteúdo a ser assinado executar
        final boolean isSameConfig = contexto.configuracoesDocumentos.size() == 1;
        for (int i = 0; i < contexto.getConteudos().size(); i++) {
            try {
                // Carregar o PDF
                FileHandlerOutputStream pdfTemporario = contexto.getConteudo(i);
                final ConfiguracaoDocumento configuracaoDocumento = isSameConfig
                        ? contexto.getConfiguracaoDocumento(0)
                        : contexto.getConfiguracaoDocumento(i);

                final DocumentoPDFIncremental holder;
                // Opens the content as given: no image stamping happens here. A configured visible
                // signature is still honoured later by addSignatureToDocument.
                holder = new DocumentoPDFIncremental(contexto.getConteudo(i));
                final PDDocument document = holder.documento;

                if (configuracaoDocumento != null && configuracaoDocumento.getCampoAssinatura() != null
                        && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
                    // verificar se este campo já foi assinado
                    for (final PDSignatureField field : document.getSignatureFields()) {
                        if (field.getPartialName().equals(configuracaoDocumento.getCampoAssinatura()) &&
                                field.getCOSObject().getItem(COSName.V) != null) {
                            holder.fechar();
                            throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", field.getPartialName());
                        }
                    }
                }

                // A bare signature dictionary: no reason, location, date or build data, only
                // Adobe.PPKLite as filter plus the /Type and /SubFilter from the policy's
                // timestamp entries. The context must hold a PoliticaAssinaturaPDFBasica.
                final PDSignature signature = new PDSignature();
                final BrExtMandatedDocTSEntries timestampPolicy;
                timestampPolicy = ((PoliticaAssinaturaPDFBasica)contexto.getPoliticaAssinatura()).
                        getAtributosCarimboObrigatoriosAssinatura();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setType(COSName.getPDFName(timestampPolicy.type));
                signature.setSubFilter(COSName.getPDFName(timestampPolicy.subFilter));
                SignatureOptions options;
                options = new SignatureOptions();
                // Reserves 7000 bytes for the document timestamp token, the limit checkSignatureSize
                // allows, as for signatures.
                options.setPreferredSignatureSize(7000);

                // null as the last argument makes setDocumentInfo use the current time as
                // modification date.
                addSignatureToDocument(contexto, hashes, isSameConfig, i, pdfTemporario, configuracaoDocumento,
                        holder, document, signature, options, null);
            } catch (IOException e) {
                contexto.apagarArquivos();
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
            } catch (ExcecaoPDF bry) {
                contexto.apagarArquivos();
                throw bry;
            }
        }
        return hashes;
    }

    /**
     * Shared tail of both prepare methods: optional visible template, field naming, Info update,
     * then adding the signature and saving the revision. The digest is produced during that save,
     * after which the range and temporary file are recorded and resources released.
     */
    private void addSignatureToDocument(ContextoAssinaturaPDF contexto, List<byte[]> hashes, boolean isSameConfig,
                                        int i, FileHandlerOutputStream pdfTemporario,
                                        ConfiguracaoDocumento configuracaoDocumento, DocumentoPDFIncremental holder,
                                        PDDocument document, PDSignature signature, SignatureOptions options,
                                        PDSignature timestampSignature) throws ExcecaoPDF {
        // Adiciona assinatura visível, se solicitado
        if (configuracaoDocumento != null && configuracaoDocumento.isAssinaturaVisivel())
            setVisualSignatureOptions(contexto, i, document, options, configuracaoDocumento);
        // The generated /Name is set aside; the field name sits on the signature only while PDFBox
        // adds it, and the original value is restored before saving.
        final String temp = signature.getName();
        if (configuracaoDocumento != null && configuracaoDocumento.getCampoAssinatura() != null
                && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
            // usa o nome do campo informado
            signature.setName(configuracaoDocumento.getCampoAssinatura());
        }
        setDocumentInfo(document, timestampSignature);

        // Assina o documento com o certificado fornecido
        final DigestCalculator digest = new DigestCalculator(contexto.getAlgoritmoHash());
        try {
            document.addSignature(signature, digest, options);
            if (configuracaoDocumento != null && configuracaoDocumento.getCampoAssinatura() != null
                    && !configuracaoDocumento.getCampoAssinatura().isEmpty()) {
                // o pdfbox 2 da ao campo novo um nome proprio (SignatureN): o campo recebe o nome informado
                for (final PDSignatureField campo : document.getSignatureFields()) {
                    // The new field is the one whose /V is this very signature dictionary
                    // (identity comparison), and it gets the requested name.
                    if (campo.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject()) {
                        campo.setPartialName(configuracaoDocumento.getCampoAssinatura());
                    }
                }
            }
            signature.setName(temp);
            // Grava o documento assinado
            document.saveIncremental(holder.saida);
            // The save fixes the byte range, which is recorded for the later write into /Contents
            // and for the VRI key.
            contexto.addRange(signature.getByteRange());
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
        }
        // Hash, range and temporary file for this document are appended at matching positions.
        hashes.add(digest.hash);
        contexto.addTemporario(holder.arquivoTemporario);

        // Finaliza assinatura
        holder.fechar();
        // With a shared configuration, the field name is cleared on the caller's object after the
        // first document, so later documents get new fields instead of reusing that name.
        if (isSameConfig && configuracaoDocumento != null)
            configuracaoDocumento.setCampoAssinatura(null);
        // fecha arquivo de entrada
        pdfTemporario.closeQuietly();
        try {
            // Closing the options releases the visual template; a failure here is ignored because
            // the revision is already saved.
            options.close();
        } catch (final Exception ignore) {
        }
    }

    /**
     * Método destinado a montar o PDF do carimbo.
     * <p>
     * Utilize este método após gerar o carimbo dos hashes para os quais houve hash de carimbo no documento.
     * <p>
     * Erros possíveis: <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.inserir.carimbo
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.carimbos.ausentes
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.carimbos.invalidos
     * <br />
     * br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF: excecao.signer.pdf.finalizar.temporario.ausente
     *
     * @param contexto Contexto preenchido
     * @param timestampTokens Lista de bytes com os respectivos carimbos dos hashes
     * @throws ExcecaoPDF Caso ocorram erros durante a inserção do carimbo
     */
    public static List<InputStream> embedTimestamps(final ContextoAssinaturaPDF contexto,
                                                    final List<byte[]> timestampTokens) throws ExcecaoPDF{
        try {
            // The token count must equal the temporary files from prepareTimestampHashes, matched
            // by position.
            if (timestampTokens.isEmpty()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.ausentes");
            } else if (timestampTokens.size() != contexto.temporarios.size()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.invalidos");
            }
            final List<InputStream> result = new ArrayList<>();
            for (int idx = 0; idx < timestampTokens.size(); idx++) {
                try {
                    // Each token goes into its placeholder; unlike finalizeSignatures, no DSS
                    // revision is appended.
                    final File file = writeTimestampBytes(contexto, idx, timestampTokens.get(idx));

                    result.add(new TempFileInputStream(file));
                } catch (final FileNotFoundException e) {
                    throw new ExcecaoPDF("excecao.signer.pdf.inserir.carimbo", e);
                }
            }
            return result;
        } catch (ExcecaoPDF bry) {
            // FileNotFoundException is converted to ExcecaoPDF inside the loop, so this cleanup
            // covers it as well.
            contexto.apagarArquivos();
            throw bry;
        }
    }

    /**
     * Same as writeSignatureBytes, with the same 7000-byte limit, but without checking that a byte
     * range was recorded.
     */
    private static File writeTimestampBytes(final ContextoAssinaturaPDF contexto, final int idx, final byte[] bytes)
            throws ExcecaoPDF {
        checkSignatureSize(contexto, bytes);
        final byte[] encoded = X509Util.toHexString(bytes).getBytes();
        final File temporario;
        temporario = contexto.getTemporario(idx);
        if (temporario == null)
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente");

        writeSignatureAt(encoded, contexto.getRange(idx)[1], temporario);
        return temporario;
    }

    private void initLookupTables() {
        this.generatorsById.put(AttributeIds.DSS_CERTS.intern(), GeracaoCerts.class);
        this.generatorsById.put(AttributeIds.VRI_CERT.intern(), GeracaoCerts.class);
        this.generatorsById.put(AttributeIds.VALIDATION_VALUES.intern(), GeracaoCRLs.class);
        this.generatorsById.put(AttributeIds.DSS_LPA.intern(), GeracaoLPA.class);
        this.generatorsById.put(AttributeIds.VRI_LPA.intern(), GeracaoLPA.class);
        this.generatorsById.put(AttributeIds.DSS_LPA_SIGNATURE.intern(), GeracaoLPASignature.class);
        this.generatorsById.put(AttributeIds.VRI_LPA_SIGNATURE.intern(), GeracaoLPASignature.class);
        this.generatorsById.put(AttributeIds.DSS_POLICY_ARTIFACT.intern(), GeracaoPolicyArtifact.class);
        this.generatorsById.put(AttributeIds.VRI_POLICY_ARTIFACT.intern(), GeracaoPolicyArtifact.class);
        this.dssEntryIds.add(AttributeIds.DSS_CERTS.intern());
        this.dssEntryIds.add(AttributeIds.VALIDATION_VALUES.intern());
        this.dssEntryIds.add(AttributeIds.DSS_LPA.intern());
        this.dssEntryIds.add(AttributeIds.DSS_LPA_SIGNATURE.intern());
        this.dssEntryIds.add(AttributeIds.DSS_POLICY_ARTIFACT.intern());
        this.vriEntryIds.add(AttributeIds.VRI_CERT.intern());
        this.vriEntryIds.add(AttributeIds.VALIDATION_VALUES.intern());
        this.vriEntryIds.add(AttributeIds.VRI_LPA.intern());
        this.vriEntryIds.add(AttributeIds.VRI_LPA_SIGNATURE.intern());
        this.vriEntryIds.add(AttributeIds.VRI_POLICY_ARTIFACT.intern());
    }
}
