/*
 * Extends the existing signatures of a PDF with validation material and timestamps: signature
 * timestamps, certificate chains, OCSP responses, CRLs and policy artifacts go into a DSS
 * structure, and document timestamps are added or replaced. completarAssinaturaPdf loads the bytes
 * through carregarDocumento and walks the deduplicated signature fields. For each signature it
 * resolves a policy, may renew the signature timestamp, then gathers chains, OCSP and CRLs, and
 * hands them to VisibleSignatureRenderer.finalizeDocument; document timestamps are left to
 * finalizarCarimbo. Per-signature state lives in the three chain lists and the three OCSP flags,
 * which obterCadeias fills first, obterRespostasOcsp reads next and obterLcrs reads last, so that
 * call order must be kept. Byte edits go directly into the file behind FileHandlerOutputStream, at
 * offsets taken from each signature's ByteRange.
 */
package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.assinatura.CompletadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ArtefatoCarimboDSS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.AttributeSet;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CmsSignature;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CmsSignerInfo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.DocumentoPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.NameValueEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PoliticaAssinaturaBasica;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.PoliticaAssinaturaCAdESB;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.SignaturePolicyInfo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ValidationInfo;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.VisibleSignatureRenderer;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdfparser.ParserType;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Completador de assinaturas PAdES, que estende
 * {@link CompletadorAbstract}
 */
public class Completador extends CompletadorAbstract {

    /**
     * Policy artifact attached to every context built here for timestamp requests; inicializar
     * leaves it null if ArtefatoCarimboDSS cannot be built, and the contexts then receive null.
     */
    private ArtefatoCarimboDSS politicaPadrao;
    //Armazena separadamente as cadeias da assinatura, do carimbo e da assinatura da LPA
    private List<X509Certificado> cadeiaAssinatura = new ArrayList<X509Certificado>();
    /**
     * obterCadeias fills each list with the result of getCadeia and then puts the end-entity
     * certificate at index 0; completarAssinaturaPdf replaces all three with empty lists before
     * each signature so that nothing carries over from one signature to the next.
     */
    private List<X509Certificado> cadeiaCarimbo = new ArrayList<X509Certificado>();
    private List<X509Certificado> cadeiaDocumento = new ArrayList<X509Certificado>();
    /**
     * Loaded lazily by obterPoliticaAssinatura on first use and then reused for every later
     * signature; it is also passed to finalizeDocument along with the LPA signature.
     */
    private LPA lpa;
    /**
     * obterRespostasOcsp sets these flags when it finds a response for the matching chain, and
     * obterLcrs reads them. OCSP must therefore be fetched before CRLs. obterRespostasOcsp clears
     * them at the start of each call.
     */
    private boolean ocspAssinatura;
    private boolean ocspCarimbo;
    private boolean ocspDocumento;

    /**
     * Shared by every operation of this instance: carregarDocumento initialises its DSS dictionary
     * from the catalog before finalizeDocument or generateSignatureHashes are called on it.
     */
    private final VisibleSignatureRenderer escritorPdf = new VisibleSignatureRenderer();

    /**
     * Construtor parametrizado para cria uma instancia da classe com os parametros padroes.
     *
     * @param contexto contexto do assinador a ser utilizado.
     */
    public Completador(final ContextoAssinador contexto) {
        // The context supplies chains, CRLs, OCSP responses and timestamp tokens to every later
        // step.
        this.contexto = contexto;

        // The BouncyCastle provider must be registered before calcularHashAssinatura asks
        // MessageDigest for provider "BC".
        inicializar();
    }

    /**
     * Metodo público da interface. Completa as assinaturas do documento PDF informado.
     */
    @Override
    public InputStream completarAssinatura(final InputStream conteudo) throws ExcecaoSigner {
        return completarAssinaturaPdf(conteudo);
    }

    @Override
    public InputStream adicionarCarimboDeAssinatura(final InputStream conteudoCompleto) throws ExcecaoSigner {

        // Either value of the flag reaches carimbarAssinatura; the flag takes effect inside
        // atualizarCarimboAssinatura, where it forces a new timestamp for every signature.
        return this.substituirCarimbo ? carimbarAssinatura(conteudoCompleto) : carimbarAssinatura(conteudoCompleto);
    }

    /**
     * Método responsável por adicionar um carimbo de tempo de documento ao pdf informado.
     *
     * @param pdf             documento pdf a ser carimbado
     * @param algoritmoResumo algoritmo do resumo a ser carimbado
     * @return Retorna o conteúdo do documento carimbado
     * @throws IOException     Lançado em caso de inconsistência no documento pdf.
     * @throws ExcecaoSigner Lançado em caso de problemas genéricos
     * @see {@link AlgoritmoHash}
     */
    public InputStream adicionarCarimboDeDocumento(final InputStream pdf, final AlgoritmoHash algoritmoResumo) throws IOException, ExcecaoSigner {

        // A throwaway context holding one content and the chosen digest; validarContexto requires
        // both before any timestamp is requested.
        final ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(null, null);
        contexto.addConteudo(pdf);
        contexto.setAlgoritmoHash(algoritmoResumo);

        // With exactly one content, insertTimestamps yields a single stream, and that first
        // element is the stamped PDF.
        return carimbarDocumento(contexto).get(0);
    }

    /**
     * Multi-document variant: the caller builds the context, so it must hold the digest and either
     * at most one configuration or one configuration per content, as validarContexto demands.
     */
    public List<InputStream> adicionarCarimboDeDocumento(final ContextoAssinaturaPDF contextoPdf) throws IOException, ExcecaoSigner {

        return carimbarDocumento(contextoPdf);
    }

    /**
     * Rejects a context that is null, lacks a digest, or has no content. A configuration count
     * above one must equal the content count: 3 contents with 2 configurations fail, while 3
     * contents with 1 configuration pass.
     */
    private static void validarContexto(final ContextoAssinaturaPDF contextoPdf) throws ExcecaoPDF {

        if (contextoPdf == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
        }

        if (contextoPdf.getAlgoritmoHash() == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.algoritmo.ausente");
        }
        // Zero contents would make generateSignatureHashes produce no hashes and the caller's
        // get(0) fail, so this is rejected early.
        if (contextoPdf.getQuantidadeConteudos() == 0) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.ausente");
        }
        if ((contextoPdf.getQuantidadeConfiguracoesDocumentos() > 1) && (contextoPdf.getQuantidadeConfiguracoesDocumentos() != contextoPdf.getQuantidadeConteudos())) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");
        }
    }

    /**
     * Refuses any content whose DocMDP permission equals the ordinal of
     * DESABILITAR_QUALQUER_ALTERACAO, then requests one document timestamp per content. Validation
     * runs before anything is stamped, so a single locked document aborts the whole batch.
     */
    @SuppressWarnings("unused")
    private List<InputStream> carimbarDocumento(final ContextoAssinaturaPDF contextoPdf) throws IOException, ExcecaoSigner {

        try {
            validarContexto(contextoPdf);
            final List<byte[]> carimbos = new ArrayList<byte[]>();

            // Each content is parsed only to read its permission; the stamping itself works on the
            // contents kept in the context.
            for (int i = 0; i < contextoPdf.getQuantidadeConteudos(); i++) {

                final DocumentoPdf doc = new DocumentoPdf(contextoPdf.getConteudo(i));

                int nivelSeguranca;

                // Walks /Perms, then /DocMDP, then /Reference[0], then /TransformParams, then /P.
                // Any missing step yields 0, which lets stamping proceed unless 0 happens to be
                // the restricted ordinal.
                final COSDictionary dici = (COSDictionary) doc.documento.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
                if (dici == null) {
                    nivelSeguranca = 0;
                } else {
                    final COSDictionary diciDocMdp = (COSDictionary) dici.getDictionaryObject("DocMDP");
                    if (diciDocMdp == null) {
                        nivelSeguranca = 0;
                    } else {
                        final COSArray transform = (COSArray) diciDocMdp.getDictionaryObject("Reference");
                        if ((transform == null) || (transform.size() == 0)) {
                            nivelSeguranca = 0;
                        } else {
                            COSDictionary transformParams;
                            // A Reference entry may be an indirect object or a direct dictionary,
                            // so both forms are unwrapped before TransformParams is read.
                            if (transform.get(0) instanceof COSObject) {
                                final COSObject obj = (COSObject) transform.get(0);
                                transformParams = (COSDictionary) obj.getDictionaryObject(COSName.getPDFName("TransformParams"));
                                if (transformParams == null) {
                                    nivelSeguranca = 0;
                                } else {
                                    final COSInteger intLevel = (COSInteger) transformParams.getDictionaryObject("P");
                                    if (intLevel == null) {
                                        nivelSeguranca = 0;
                                    } else {
                                        nivelSeguranca = intLevel.intValue();
                                    }
                                }
                            } else {
                                final COSDictionary trasformDic = (COSDictionary) transform.get(0);
                                if (trasformDic == null) {
                                    nivelSeguranca = 0;
                                } else {
                                    transformParams = (COSDictionary) trasformDic.getDictionaryObject("TransformParams");
                                    if (transformParams == null) {
                                        nivelSeguranca = 0;
                                    } else {
                                        final COSInteger intLevel = (COSInteger) transformParams.getDictionaryObject("P");
                                        if (intLevel == null) {
                                            nivelSeguranca = 0;
                                        } else {
                                            nivelSeguranca = intLevel.intValue();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The comparison uses the enum ordinal, so the order of TipoRestricaoPDF constants
                // must match the numeric P values it is meant to represent.
                if (nivelSeguranca == TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal()) {
                    throw new ExcecaoPDF("excecao.signer.pdf.inicializar.desabilitar.alteracao");
                }
            }

            // Every document timestamp request carries the default artifact policy, which may be
            // null.
            contextoPdf.setPoliticaAssinatura(politicaPadrao);

            return gerarCarimbosDocumento(contextoPdf, carimbos);

        } catch (final ExcecaoPDF e) {
            throw e;
        }
    }

    private List<InputStream> gerarCarimbosDocumento(final ContextoAssinaturaPDF contextoPdf, final List<byte[]> carimbos) throws ExcecaoPDF {
        // One hash per content in the context, computed by the renderer over the byte range it
        // reserves; the i-th hash produces the i-th token.
        final List<byte[]> hashDocumento = escritorPdf.generateSignatureHashes(contextoPdf);

        try {
            for (final byte[] hash : hashDocumento) {
                // Tokens are appended to the caller's list in hash order, and insertTimestamps
                // relies on that order to pair each token with its document. Any failure from the
                // timestamp service is wrapped, so partial lists never reach insertTimestamps.
                carimbos.add(contexto.gerarCarimbo(contextoPdf, hash).getEncoded());
            }
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.documento", e);
        }

        return VisibleSignatureRenderer.insertTimestamps(contextoPdf, carimbos);
    }

    /**
     * Copies the whole input into conteudoPDF first, because later steps patch bytes in its file
     * by offset; the PDDocument is parsed from that copy so object offsets match the bytes being
     * patched.
     */
    private PDDocument carregarDocumento(final InputStream conteudo, final FileHandlerOutputStream conteudoPDF) throws IOException {

        IOUtils.copyLarge(conteudo, conteudoPDF);

        final PDDocument documento;
        MemoryUsageSetting.setupTempFileOnly().setTempDir(new File(UteisIO.getDiretorioTemporario()));
        // PDFBox loads from the byte array or from the temp file, whichever
        // FileHandlerOutputStream currently holds.
        if (conteudoPDF.isInMemory()) {
            documento = PDDocument.load(conteudoPDF.getData(), ParserType.EXTENDING);
        } else {
            documento = PDDocument.load(conteudoPDF.getFile(), ParserType.EXTENDING);
        }

        final PDDocumentCatalog catalogo = documento.getDocumentCatalog();
        // The DSS dictionary is initialised from this catalog so that finalizeDocument can extend
        // it for each signature.
        escritorPdf.initDssDictionary(catalogo);

        return documento;
    }

    /**
     * Main completion path. Each non-timestamp signature gets its validation data written in
     * place; ETSI.RFC3161 dictionaries are collected, and after the loop finalizarCarimbo adds or
     * renews a document timestamp if the last policy-bearing signature asked for one. IOException
     * is reported as a structure error, ExcecaoPDF passes unchanged, and any other ExcecaoSigner
     * is wrapped.
     */
    @SuppressWarnings("unused")
    private InputStream completarAssinaturaPdf(final InputStream conteudo) throws ExcecaoSigner {
        try {

            // Prefix and suffix name the temp file that holds the working copy of the PDF.
            final FileHandlerOutputStream conteudoPDF = new FileHandlerOutputStream(0, "bry-pdf-", ".tmp");

            final PDDocument documento = carregarDocumento(conteudo, conteudoPDF);

            try {
            // Only top-level, deduplicated Sig fields with a dictionary value are listed; their
            // order defines the signature index used below.
            final COSArray arrayAssinaturas = obterCamposAssinatura(documento);
            // The count comes from PDFBox, while the loop indexes the deduplicated field array
            // with it.
            final int signatureCount = documento.getSignatureDictionaries().size();

            boolean precisaCarimbo = false;
            final ArrayList<COSDictionary> carimbosParaAdicionar = new ArrayList<COSDictionary>();
            //Processa cada assinatura do documento
            for (int nroAssinatura = 0; nroAssinatura < signatureCount; nroAssinatura++) {
                // Fresh lists per signature, since obterCadeias only appends and the OCSP lookup
                // reads index 0 and 1 of each list.
                cadeiaCarimbo = new ArrayList<X509Certificado>();
                cadeiaDocumento = new ArrayList<X509Certificado>();
                cadeiaAssinatura = new ArrayList<X509Certificado>();

                // A null SubFilter would fail at the first case-insensitive comparison inside
                // validarAtributosOpcionais.
                final COSDictionary signatureDict = obterDicionarioAssinatura(arrayAssinaturas, nroAssinatura);
                final String subFilter = signatureDict.getNameAsString(COSName.SUB_FILTER);

                //Carimbos de documento são tratados ao final
                if ("ETSI.RFC3161".equals(subFilter)) {
                    // Document timestamps are not completed here; finalizarCarimbo examines only
                    // the first one collected.
                    carimbosParaAdicionar.add(signatureDict);
                    continue;
                }

                // Throws before any bytes are changed if the requested options cannot apply to
                // this SubFilter.
                validarAtributosOpcionais(signatureDict);

                // These are the decoded bytes of the whole /Contents string, so their length
                // matches the reserved area that the zero fill below overwrites.
                byte[] cms = ((COSString) signatureDict.getDictionaryObject(COSName.CONTENTS)).getBytes();
                // The order is start and length of the first signed range, then start and length
                // of the second; index 1 therefore marks where the /Contents gap begins.
                final int[] byteRange = obterByteRange(signatureDict);
                final CmsSignature assinaturaCMS = new CmsSignature(new ByteArrayInputStream(cms), true);
                // Only the first SignerInfo of the CMS is completed.
                final CmsSignerInfo assinatura = assinaturaCMS.signers.get(0);

                final PoliticaAssinaturaBasica politicaAssinatura = obterPoliticaAssinatura(assinatura);
                if (politicaAssinatura == null) {
                    // Without a policy the signature is skipped, and the document-timestamp
                    // decision is reset to false until a later signature sets it again.
                    precisaCarimbo = false;
                    continue;
                }
                final Padrao padrao = politicaAssinatura.getPadrao();

                //#################### Carimbo da assinatura ################
                final Date data = new Date();
                // A signature timestamp is considered when the policy marks
                // signatureTimeStampToken as mandatory or the caller requested CARIMBO_ASSINATURA.
                if (
                    politicaAssinatura.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern()) ||
                    opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
                ) {
                    CmsSignerInfo assinaturaCarimbada = assinatura;
                    // A valid existing timestamp is kept; otherwise the /Contents area is blanked
                    // and a new CMS carrying a fresh token is written over it, and any bytes left
                    // unused stay zero as padding.
                    if (precisaNovoCarimbo(assinatura)) {
                        VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(new byte[cms.length]).getBytes(), byteRange[1], conteudoPDF.getFile());
                        cms = gerarCarimboAssinatura(conteudoPDF, byteRange, assinaturaCMS, assinaturaCarimbada);
                    }
                    // The option is consumed by the first signature that reaches this point, so
                    // later signatures get a timestamp only when their policy makes it mandatory.
                    opcionais.remove(AtributoOpcional.CARIMBO_ASSINATURA);
                }
                // Re-parsed from the possibly rewritten bytes, so that the timestamp certificate
                // and the identifier reflect the CMS now in the file.
                final CmsSignature cms2 = new CmsSignature(new ByteArrayInputStream(cms), true);
                final CmsSignerInfo assinatura2 = cms2.signers.get(0);
                // The identifier is derived from the final CMS bytes and the ByteRange, and
                // finalizeDocument uses it to attach this signature's validation entries.
                final String id = VisibleSignatureRenderer.calculateIdentifier(cms, byteRange);

                // Null when the CMS carries no signature timestamp; the timestamp chain, its OCSP
                // and its CRLs are then skipped.
                final X509Certificado certificadoCarimbo = obterCertificadoCarimbo(assinatura2);

                // Non-null only when LPA signature artifacts are requested or the profile is ADRA;
                // it adds a third chain to collect.
                final CmsSignerInfo assinaturaLpa = obterAssinaturaLpa(politicaAssinatura);
                // Must run before the OCSP and CRL lookups, which read the chain lists it fills.
                final Set<X509Certificado> certificados = obterCadeias(assinatura2.certificate, certificadoCarimbo, assinaturaLpa, padrao, politicaAssinatura);

                // Revocation data is requested for the moment this signature started to be
                // processed.
                contexto.setDataVerificacao(data);
                // Must precede obterLcrs: it sets the flags that decide whether each chain's first
                // CRL is dropped.
                final Set<RespostaOCSPBasica> ocsps = obterRespostasOcsp(politicaAssinatura);
                final Set<X509LCR> crls = obterLcrs(certificadoCarimbo, assinaturaLpa, padrao, politicaAssinatura);

                // Returns null when there are neither certificates nor CRLs, and null is then
                // passed on to finalizeDocument.
                final ValidationInfo dadosValidacao = criarDicionarioValidacao(certificados, crls, politicaAssinatura);
                // Writes certificates, CRLs, OCSP responses, LPA data and the validation
                // dictionary into the file for this signature.
                escritorPdf.finalizeDocument(conteudoPDF.getFile(), id, certificados, crls, ocsps, assinaturaLpa, lpa, politicaAssinatura, dadosValidacao);

                // Recomputed on every policy-bearing signature, so only the last one decides
                // whether a document timestamp is added.
                precisaCarimbo = politicaAssinatura.getAtributosCarimboObrigatoriosAssinatura() != null ||
                                                        opcionais.contains(AtributoOpcional.CARIMBO_DOC);
            }

            // Without a request the patched file is returned as it stands, even if it already
            // holds document timestamps.
            if (precisaCarimbo) {
                return finalizarCarimbo(conteudoPDF, carimbosParaAdicionar);
            } else {
                return conteudoPDF.getInputStream();
            }
            } finally {
                documento.close();
            }

        } catch (final IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
        } catch (final ExcecaoPDF e) {
            throw e;

        } catch (final ExcecaoSigner e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.assinatura", e);
        }
    }

    /**
     * Adds or renews the document timestamp with a fixed SHA-256 digest. With no existing
     * ETSI.RFC3161 signature, a new one is appended. Otherwise the first one is checked against a
     * fresh hash of its ByteRange: when the integrity status is the enum's first constant a new
     * timestamp is appended, and in every other case the old token is replaced in place by a new
     * token over that same hash.
     */
    private InputStream finalizarCarimbo(final FileHandlerOutputStream conteudoPDF, final ArrayList<COSDictionary> carimbosParaAdicionar) throws ExcecaoSigner {
        try {

            final List<byte[]> carimbos = new ArrayList<byte[]>();
            final ContextoAssinaturaPDF contextoPdf = new ContextoAssinaturaPDF(null, null);
            // SHA-256 is used both for the new token and for recomputing the hash that the
            // existing token is checked against.
            final AlgoritmoHash algoritmoHash = AlgoritmoHash.SHA256;
            contextoPdf.setAlgoritmoHash(algoritmoHash);
            contextoPdf.addConteudo(conteudoPDF);

            contextoPdf.setPoliticaAssinatura(politicaPadrao);

            // Sem carimbo de documento existente, adiciona um novo.
            if (carimbosParaAdicionar.isEmpty()) {

                // gerarCarimbosDocumento yields one stream per content, and only one content was
                // added.
                return gerarCarimbosDocumento(contextoPdf, carimbos).get(0);

            } else {

                // Bytes of the existing token's /Contents, with their full decoded length kept so
                // the blanking below covers the whole reserved area.
                final byte[] carimboExistente = ((COSString) carimbosParaAdicionar.get(0).getDictionaryObject(COSName.CONTENTS)).getBytes();

                final Carimbo carimbo = new Carimbo(new ByteArrayInputStream(carimboExistente));
                final InputStream pdf = conteudoPDF.getInputStream();
                final int[] byteRange = obterByteRange(carimbosParaAdicionar.get(0));
                final byte[] hashDocumento;
                try {
                    // Hashes exactly the two ranges the existing token covers; the stream is
                    // closed even if hashing fails.
                    hashDocumento = calcularHashAssinatura(pdf, contextoPdf.getAlgoritmoHashString(), byteRange);
                } finally {
                    pdf.close();
                }

                // Integrity checks only that the token matches the recomputed hash, not its
                // certificate status.
                if (verificadorCarimbo.verificarIntegridadeCarimbo(carimbo, hashDocumento).getStatusVerificacao().ordinal() <= 0) {

                    return gerarCarimbosDocumento(contextoPdf, carimbos).get(0);

                }
                // Substitui o carimbo de documento existente por um novo
                VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(new byte[carimboExistente.length]).getBytes(), byteRange[1], conteudoPDF.getFile());
                // The replacement token covers the same hash and the same ByteRange, so the
                // document bytes it protects are unchanged and only the /Contents area is
                // rewritten. A token longer than that area is not checked for here.
                final byte[] assinatura = contexto.gerarCarimbo(contextoPdf, hashDocumento).getEncoded();
                VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(assinatura).getBytes(), byteRange[1], conteudoPDF.getFile());

                // The file now holds the patched token; no new revision is appended on this path.
                return conteudoPDF.getInputStream();
            }

        } catch (final IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);

        } catch (final NoSuchAlgorithmException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);

        } catch (final NoSuchProviderException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);

        } catch (final ExcecaoX509 e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.estrutura.pdf", e);
        }
    }

    /**
     * Runs the same per-signature steps as the loop in completarAssinaturaPdf for one field index:
     * option check, optional timestamp renewal, chains, OCSP, CRLs and DSS writing. It returns
     * whether a document timestamp is wanted and returns false when no policy resolves.
     */
    private boolean precisaCompletar(final FileHandlerOutputStream conteudoPDF, final COSArray arrayAssinaturas, final int nroAssinatura) throws ExcecaoSigner {
        final COSDictionary signatureDict = obterDicionarioAssinatura(arrayAssinaturas, nroAssinatura);
        final String subFilter = signatureDict.getNameAsString(COSName.SUB_FILTER);

        // Same option check as validarAtributosOpcionais: it throws only when the SubFilter is not
        // pbad.pades, options were given, and none of the three listed options is among them.
        if ((!subFilter.equalsIgnoreCase("pbad.pades")) && !opcionais.isEmpty()) {
            if (!opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) &&
                    !opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) &&
                    !opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                final StringBuilder atributos = new StringBuilder();
                for (final AtributoOpcional atributo : opcionais) {
                    atributos.append(atributo.name() + ", ");
                }

                // The set is non-empty here, so trimming the last two characters removes the
                // trailing separator, giving for example "PADES_LPA, CARIMBO_DOC".
                final String attrs = atributos.toString().substring(0, atributos.toString().length() - 2);

                if (subFilter.equalsIgnoreCase("ETSI.CAdES.detached")) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.etsi", attrs);
                } else {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.basica", attrs);
                }
            }
        }

        // The decoded /Contents length matches the reserved area, so the zero fill below covers
        // all of it.
        byte[] cms = ((COSString) signatureDict.getDictionaryObject(COSName.CONTENTS)).getBytes();
        final int[] byteRange = obterByteRange(signatureDict);
        final CmsSignature assinaturaCMS = new CmsSignature(new ByteArrayInputStream(cms), true);
        final CmsSignerInfo assinatura = assinaturaCMS.signers.get(0);

        final PoliticaAssinaturaBasica politicaAssinatura = obterPoliticaAssinatura(assinatura);
        // With no resolvable policy nothing is written for this signature.
        if (politicaAssinatura == null) {
            return false;
        }
        final Padrao padrao = politicaAssinatura.getPadrao();

        //#################### Carimbo da assinatura ################
        final Date data = new Date();
        if (
                politicaAssinatura.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern()) ||
                opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)
        ) {
            CmsSignerInfo assinaturaCarimbada = assinatura;
            // An existing, acceptable timestamp is kept; otherwise the area is blanked and a CMS
            // with a fresh token is written over it.
            if (precisaNovoCarimbo(assinatura)) {
                VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(new byte[cms.length]).getBytes(), byteRange[1], conteudoPDF.getFile());
                cms = gerarCarimboAssinatura(conteudoPDF, byteRange, assinaturaCMS, assinaturaCarimbada);
            }
            opcionais.remove(AtributoOpcional.CARIMBO_ASSINATURA);
        }
        final CmsSignature cms2 = new CmsSignature(new ByteArrayInputStream(cms), true);
        final CmsSignerInfo assinatura2 = cms2.signers.get(0);
        final String id = VisibleSignatureRenderer.calculateIdentifier(cms, byteRange);

        final X509Certificado certificadoCarimbo = obterCertificadoCarimbo(assinatura2);

        final CmsSignerInfo assinaturaLpa = obterAssinaturaLpa(politicaAssinatura);
        final Set<X509Certificado> certificados = obterCadeias(assinatura2.certificate, certificadoCarimbo, assinaturaLpa, padrao, politicaAssinatura);

        contexto.setDataVerificacao(data);
        final Set<RespostaOCSPBasica> ocsps = obterRespostasOcsp(politicaAssinatura);
        final Set<X509LCR> crls = obterLcrs(certificadoCarimbo, assinaturaLpa, padrao, politicaAssinatura);

        final ValidationInfo dadosValidacao = criarDicionarioValidacao(certificados, crls, politicaAssinatura);
        escritorPdf.finalizeDocument(conteudoPDF.getFile(), id, certificados, crls, ocsps, assinaturaLpa, lpa, politicaAssinatura, dadosValidacao);

        // A document timestamp is wanted when the policy lists mandatory timestamp attributes or
        // CARIMBO_DOC was requested.
        return (politicaAssinatura.getAtributosCarimboObrigatoriosAssinatura() != null) ||
                                opcionais.contains(AtributoOpcional.CARIMBO_DOC);
    }

    /**
     * Guards against options that cannot apply to a signature's SubFilter. For a non-pbad.pades
     * signature with options {PADES_LPA}, none of CARIMBO_ASSINATURA, VALORES_CERTIFICADOS or
     * VALORES_REVOGACAO is present, so it throws with "PADES_LPA". Adding any one of those three
     * lets the whole set through.
     */
    private void validarAtributosOpcionais(final COSDictionary signatureDict) throws ExcecaoPDF {
        final String subFilter = signatureDict.getNameAsString(COSName.SUB_FILTER);

        // A pbad.pades SubFilter, compared ignoring case, accepts any option set, and so does an
        // empty set.
        if ((!subFilter.equalsIgnoreCase("pbad.pades")) && !opcionais.isEmpty()) {
            if (!opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) &&
                    !opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) &&
                    !opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
                final StringBuilder atributos = new StringBuilder();
                for (final AtributoOpcional atributo : opcionais) {
                    atributos.append(atributo.name() + ", ");
                }

                final String attrs = atributos.toString().substring(0, atributos.toString().length() - 2);

                // The message key separates ETSI.CAdES.detached signatures from every other
                // non-pbad.pades SubFilter.
                if (subFilter.equalsIgnoreCase("ETSI.CAdES.detached")) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.etsi", attrs);
                } else {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.atributos.invalidos.basica", attrs);
                }
            }
        }
    }

    /**
     * Translates the ETSI profile into option flags cumulatively: T adds the signature timestamp,
     * LT also adds certificate and revocation values, and LTA also adds the document timestamp.
     * Any other profile adds nothing. Options the caller already set stay in place.
     */
    @Override
    protected void converterPerfilETSI() {
        switch (perfilAssinaturaETSI) {
            case ETSI_T:
                opcionais.add(AtributoOpcional.CARIMBO_ASSINATURA);
                break;
            case ETSI_LT:
                opcionais.add(AtributoOpcional.VALORES_CERTIFICADOS);
                opcionais.add(AtributoOpcional.VALORES_REVOGACAO);
                opcionais.add(AtributoOpcional.CARIMBO_ASSINATURA);
                break;
            case ETSI_LTA:
                opcionais.add(AtributoOpcional.CARIMBO_DOC);
                opcionais.add(AtributoOpcional.VALORES_CERTIFICADOS);
                opcionais.add(AtributoOpcional.VALORES_REVOGACAO);
                opcionais.add(AtributoOpcional.CARIMBO_ASSINATURA);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the description of the DSS and VRI entries that finalizeDocument will create. CERTS
     * and revocation entries are listed only when their sets are non-empty. The three PBAD
     * artifact entries are listed when their own option is set or the profile is ADRA, which
     * enables all three.
     */
    private ValidationInfo criarDicionarioValidacao(final Set<X509Certificado> certificados, final Set<X509LCR> crls,
                                                    final PoliticaAssinatura politicaAssinatura) {
        // Null tells the renderer that there is nothing to describe for this signature.
        if (certificados.isEmpty() && crls.isEmpty()) {
            return null;
        }

        final ValidationInfo dadosValidacao = new ValidationInfo();
        dadosValidacao.addEntry(new NameValueEntry(COSName.TYPE.getName(), ConstantesDicionario.DSS, null));

        final AttributeSet attr = new AttributeSet();
        attr.addEntry(new NameValueEntry(COSName.TYPE.getName(), ConstantesDicionario.VRI, null));

        // The DSS side gets the certificate array entry, and the VRI side gets its per-signature
        // counterpart.
        if (!certificados.isEmpty()) {
            dadosValidacao.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.CERTS, null, null));
            attr.addEntry(new NameValueEntry(ConstantesDicionario.cert, null, null));
        }
        // Both sides carry the same revocation entry with eitherCheck as the check mode.
        if (!crls.isEmpty()) {
            dadosValidacao.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
            attr.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
        }

        // The ADRA profile enables every PBAD entry whatever options were passed.
        if (opcionais.contains(AtributoOpcional.PADES_PA) || (politicaAssinatura.getPerfil() == Perfil.ADRA)) {
            dadosValidacao.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_POLICY_ARTIFACTS, null, null));
            attr.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_POLICY_ARTIFACT, null, null));
        }

        if (opcionais.contains(AtributoOpcional.PADES_LPA) || (politicaAssinatura.getPerfil() == Perfil.ADRA)) {
            dadosValidacao.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_LPA_ARTIFACTS, null, null));
            attr.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_LPA_ARTIFACT, null, null));
        }

        if (opcionais.contains(AtributoOpcional.PADES_ASSINATURA_LPA) || (politicaAssinatura.getPerfil() == Perfil.ADRA)) {
            dadosValidacao.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_LPA_SIGNATURES, null, null));
            attr.addEntry(new NameValueEntry(br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario.PBAD_LPA_SIGNATURE, null, null));
        }

        // The VRI attribute set is attached as the extension of the DSS description.
        dadosValidacao.extension = attr;

        return dadosValidacao;
    }

    /**
     * Returns OCSP responses for the signer, timestamp and LPA chains, and records which of them
     * succeeded in the flags. It returns nothing when revocation values are not requested, the
     * profile is not ADRC, ADRA, CADEIA_LCR or COMPLETA, and the revocation type is LCR. A lookup
     * failure is rethrown only when the type is OCSP; otherwise the responses gathered so far are
     * returned and later chains are skipped.
     */
    private Set<RespostaOCSPBasica> obterRespostasOcsp(final PoliticaAssinatura politicaAssinatura) throws ExcecaoSigner {
        Set<RespostaOCSPBasica> ocsps = new HashSet<RespostaOCSPBasica>();
        this.ocspAssinatura = false;
        this.ocspCarimbo = false;
        this.ocspDocumento = false;
        try {
            // In every other case OCSP is attempted: when the profile or option calls for
            // revocation data, or when the type is not LCR.
            if (!opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) && (politicaAssinatura.getPerfil() != Perfil.ADRC) &&
                    (politicaAssinatura.getPerfil() != Perfil.ADRA) &&
                    (politicaAssinatura.getPerfil() != Perfil.CADEIA_LCR) && (politicaAssinatura.getPerfil() != Perfil.COMPLETA)) {
                if (tipoDadosRevogacao == TipoDadosRevogacao.LCR) {
                    return ocsps;
                }
            }

            // Index 0 is the end-entity certificate placed by obterCadeias, and index 1 is the
            // first certificate getCadeia returned; the pair is what getRespostaOCSP receives.
            RespostaOCSP ocspAssinatura = cadeiaAssinatura.isEmpty() ? null : contexto.getRespostaOCSP(cadeiaAssinatura.get(0), cadeiaAssinatura.get(1));
            if (ocspAssinatura != null) {
                this.ocspAssinatura = true;
                ocsps.add(ocspAssinatura);
            }
            RespostaOCSP ocspCarimbo;
            // An empty list means obterCadeias did not run for this chain, or its lookup failed
            // under CMS tolerance, so no request is made.
            if (!cadeiaCarimbo.isEmpty() && (ocspCarimbo = contexto.getRespostaOCSP(cadeiaCarimbo.get(0), cadeiaCarimbo.get(1))) != null) {
                this.ocspCarimbo = true;
                ocsps.add(ocspCarimbo);
            }

            RespostaOCSP ocspDocumento;
            if (!cadeiaDocumento.isEmpty() && (ocspDocumento = contexto.getRespostaOCSP(cadeiaDocumento.get(0), cadeiaDocumento.get(1))) != null) {
                this.ocspDocumento = true;
                ocsps.add(ocspDocumento);
            }
        } catch (final ExcecaoSigner eos) {
            // Under TipoDadosRevogacao.OCSP a failed lookup aborts completion; any other type
            // proceeds with whatever was collected.
            if (tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
                throw eos;
            }
        }

        // The flags hold what was found up to the point where collection stopped.
        return ocsps;
    }

    /**
     * Collects CRLs only when revocation values are requested or the profile is ADRC, ADRA,
     * CADEIA_LCR or COMPLETA. Each chain must return one CRL per certificate except the last: a
     * chain of signer, intermediate and root needs 2 CRLs. When that chain's OCSP flag is set, its
     * first CRL is dropped. Signer and timestamp failures are tolerated only when padrao is CMS;
     * an LPA chain failure always throws.
     */
    private Set<X509LCR> obterLcrs(final X509Certificado carimbo, final CmsSignerInfo assinaturaLpa, final Padrao padrao, final PoliticaAssinatura politicaAssinatura) throws ExcecaoPDF {
        final Set<X509LCR> crls = new HashSet<X509LCR>();

        if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || (politicaAssinatura.getPerfil() == Perfil.ADRC) ||
                (politicaAssinatura.getPerfil() == Perfil.ADRA) ||
                (politicaAssinatura.getPerfil() == Perfil.CADEIA_LCR) || (politicaAssinatura.getPerfil() == Perfil.COMPLETA)) {

            List<X509LCR> lcrsAssinatura = new ArrayList<X509LCR>();

            try {
                // A signer chain that failed to resolve under CMS tolerance is empty here, so the
                // size check then expects -1 entries.
                lcrsAssinatura = contexto.getLCRs(cadeiaAssinatura);
                // Thrown inside the try, so under the CMS standard an incomplete list is skipped
                // rather than reported, like any other ExcecaoSigner.
                if (lcrsAssinatura.size() != (cadeiaAssinatura.size() - 1)) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
                }

                // se tiver OCSP o certificado do assinante deve ser removido da LCR.
                if (ocspAssinatura) {
                    // With an OCSP response for the end-entity certificate, the CRL in the first
                    // position is not embedded; with the signer, intermediate and root example,
                    // one CRL remains.
                    lcrsAssinatura.remove(0);
                }
                crls.addAll(lcrsAssinatura);
            } catch (final ExcecaoSigner e) {
                // A CMS-standard policy continues without signer CRLs; every other standard
                // aborts.
                if (padrao != Padrao.CMS) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
                }
            }

            // The timestamp chain is only queried when the CMS carries a signature timestamp
            // certificate.
            if (carimbo != null) {
                try {
                    List<X509LCR> lcrsCarimbo = contexto.getLCRs(cadeiaCarimbo);
                    if (lcrsCarimbo.size() != (cadeiaCarimbo.size() - 1)) {
                        throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
                    }

                    // se tiver OCSP o certificado do assinante deve ser removido da LCR.
                    if (ocspCarimbo) {
                        lcrsCarimbo.remove(0);
                    }
                    crls.addAll(lcrsCarimbo);
                } catch (final ExcecaoSigner e) {
                    if (padrao != Padrao.CMS) {
                        throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
                    }
                }
            }

            // The LPA chain is required whenever an LPA signature was loaded, whatever the
            // standard.
            if (assinaturaLpa != null) {
                try {
                    final List<X509LCR> lrcsDocumento = contexto.getLCRs(cadeiaDocumento);
                    if (lrcsDocumento.size() != (cadeiaDocumento.size() - 1)) {
                        throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr.incompleta");
                    }

                    // se tiver OCSP o certificado do assinante deve ser removido da LCR.
                    if (ocspDocumento) {
                        lrcsDocumento.remove(0);
                    }
                    crls.addAll(lrcsDocumento);
                } catch (final ExcecaoSigner e) {
                    // Wraps the size mismatch as well, since ExcecaoPDF is caught here as an
                    // ExcecaoSigner.
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.lcr", e);
                }
            }
        }

        return crls;
    }

    /**
     * Builds the certificate set to embed and fills the three chain lists with the end-entity
     * certificate first. It only acts when certificate values are requested or the profile is
     * ADRC, ADRA, CADEIA, CADEIA_LCR or COMPLETA. An expired signer certificate always aborts.
     * Signer and timestamp chain failures are tolerated only under the CMS standard, while an LPA
     * chain failure always throws.
     */
    private Set<X509Certificado> obterCadeias(final X509Certificado certificadoAssinatura, final X509Certificado carimbo, final CmsSignerInfo assinaturaLpa, final Padrao padrao, final PoliticaAssinatura politicaAssinatura) throws ExcecaoPDF {

        final Set<X509Certificado> cadeias = new HashSet<X509Certificado>();

        if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) || (politicaAssinatura.getPerfil() == Perfil.ADRC) ||
                (politicaAssinatura.getPerfil() == Perfil.ADRA) || (politicaAssinatura.getPerfil() == Perfil.CADEIA) ||
                (politicaAssinatura.getPerfil() == Perfil.CADEIA_LCR) || (politicaAssinatura.getPerfil() == Perfil.COMPLETA)) {

            // Compared against the current time, so a signer certificate that has already expired
            // cannot be completed here.
            if (certificadoAssinatura.getDataTermino().before(new Date())) {
                throw new ExcecaoPDF("excecao.signer.pdf.completar.certificado.expirado");
            }

            try {
                // The set receives the chain before the signer certificate is prepended, so that
                // certificate enters the set only if getCadeia itself returned it.
                cadeiaAssinatura.addAll(contexto.getCadeia(certificadoAssinatura));
                cadeias.addAll(cadeiaAssinatura);

                // Index 0 must be the end-entity certificate, because the OCSP lookup and the CRL
                // trimming both assume it.
                cadeiaAssinatura.add(0, certificadoAssinatura);
            } catch (final ExcecaoSigner e) {
                if (padrao != Padrao.CMS) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
                }
            }

            // Without a signature timestamp certificate the timestamp chain list stays empty.
            if (carimbo != null) {
                try {
                    cadeiaCarimbo.addAll(contexto.getCadeia(carimbo));
                    cadeias.addAll(cadeiaCarimbo);

                    cadeiaCarimbo.add(0, carimbo);
                } catch (final ExcecaoSigner e) {
                    if (padrao != Padrao.CMS) {
                        throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
                    }
                }
            }

            // The LPA signer's certificate anchors the third chain, which is kept in
            // cadeiaDocumento.
            if (assinaturaLpa != null) {
                try {
                    final X509Certificado certificadoDocumento = assinaturaLpa.certificate;
                    cadeiaDocumento.addAll(contexto.getCadeia(certificadoDocumento));
                    cadeias.addAll(cadeiaDocumento);

                    cadeiaDocumento.add(0, certificadoDocumento);
                } catch (final ExcecaoSigner e) {
                    // Unlike the other two chains, this failure is never tolerated.
                    throw new ExcecaoPDF("excecao.signer.pdf.completar.cadeia", e);
                }
            }
        }

        return cadeias;
    }

    /**
     * Loads the LPA signature only when PADES_ASSINATURA_LPA is requested or the profile is ADRA.
     * Any failure, from the manager, from parsing or from a missing signer, yields null, and the
     * LPA chain, CRLs and DSS artifacts are then silently skipped.
     */
    @SuppressWarnings("deprecation")
    private CmsSignerInfo obterAssinaturaLpa(final PoliticaAssinatura politicaAssinatura) {

        try {
            if (!opcionais.contains(AtributoOpcional.PADES_ASSINATURA_LPA) && (politicaAssinatura.getPerfil() != Perfil.ADRA)) {
                return null;
            }

            // Both the manager instance and the requested signature are those of the PAdES
            // standard.
            final byte[] assinaturasLpa = GerenciadorLPA.getInstance(Padrao.PADES).getAssinaturaLPA(Padrao.PADES);
            final CmsSignature cms = new CmsSignature(new ByteArrayInputStream(assinaturasLpa), true);

            return cms.signers.get(0);
        } catch (final Exception e) {
            // Null here cannot be told apart from "not requested" by callers.
            return null;
        }
    }

    /**
     * Returns the certificate of the first signatureTimeStampToken if it parsed as a Carimbo,
     * otherwise null.
     */
    @SuppressWarnings("deprecation")
    private static X509Certificado obterCertificadoCarimbo(final CmsSignerInfo assinatura) {

        X509Certificado certificado = null;
        // Only tokens under the signatureTimeStampToken OID are considered; document timestamps
        // live in separate signature dictionaries.
        final List<?> carimbos = assinatura.getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (!carimbos.isEmpty() && (carimbos.get(0) instanceof Carimbo)) {
            final Carimbo ts = (Carimbo) carimbos.get(0);
            certificado = ts.getCertificado();
        }
        return certificado;
    }

    /**
     * Replaces all unsigned attributes of the signer with one fresh signatureTimeStampToken over
     * the hash of the signature value, rebuilds the detached CMS, and writes its hex at the start
     * of the /Contents gap. Every failure, including its own size error, is rethrown wrapped in
     * ExcecaoPDF with the same key.
     */
    private byte[] gerarCarimboAssinatura(final FileHandlerOutputStream conteudoPDF, final int[] byteRange, final CmsSignature assinaturaCMS, final CmsSignerInfo assinatura) throws ExcecaoPDF {
        byte[] cms;
        try {
            final ContextoAssinaturaPDF contextoPdf = new ContextoAssinaturaPDF(null, null);
            // The timestamp uses the signer's own digest algorithm.
            contextoPdf.setAlgoritmoHash(assinatura.getHashAlgorithm());
            contextoPdf.setPoliticaAssinatura(politicaPadrao);

            // Clearing the vector drops any earlier timestamp and any other unsigned attribute
            // before the new token is added.
            assinatura.unsignedAttributes = new ASN1EncodableVector();
            // The token covers the hash of the signature value bytes, computed with the signer's
            // algorithm.
            final CMSSignedData carimbo = contexto.gerarCarimbo(contextoPdf, X509Util.calcularHash(assinatura.getHashAlgorithm(), assinatura.signerInformation.getSignature()));

            final ASN1InputStream input = new ASN1InputStream(carimbo.getEncoded());
            input.close();
            final ContentInfo ci = ContentInfo.getInstance(input.readObject());
            // The token's ContentInfo is wrapped in a single-element set, as a CMS attribute value
            // requires.
            assinatura.addUnsignedAttribute(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci)));

            // The detached CMS is rebuilt from assinaturaCMS, which holds the signer that was just
            // changed.
            cms = IOUtils.toByteArray(assinaturaCMS.buildDetachedSignature());
            // Hex doubles the size, and the gap between the ranges also holds the two delimiters
            // of the hex string. With ByteRange [0, 1000, 19000, 500] there are 17998 hex
            // characters available, so at most 8999 bytes of CMS fit.
            if ((cms.length * 2) > (byteRange[2] - byteRange[1] - 2)) {
                throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.assinatura");
            }
            // The file is patched in place; the signed byte ranges stay untouched, so the document
            // hash does not change.
            VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(cms).getBytes(), byteRange[1], conteudoPDF.getFile());

        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar.carimbo.assinatura", e);
        }

        return cms;
    }

    /**
     * Returns true when there is no usable signature timestamp. An existing token whose full
     * verification status ordinal is at most 1 is kept, unless the signer certificate had already
     * expired by the timestamp's date, which aborts with an exception.
     */
    private boolean precisaNovoCarimbo(final CmsSignerInfo assinatura) throws ExcecaoPDF {

        boolean novoCarimbo = true;

        @SuppressWarnings("deprecation")
        final List<?> carimbos = assinatura.getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (!carimbos.isEmpty() && (carimbos.get(0) instanceof Carimbo)) {
            final Carimbo carimbo = (Carimbo) carimbos.get(0);

            // No hash is supplied, so the check concerns the token itself; only the position of
            // the status in its enum decides.
            final int vc = verificadorCarimbo.verificarCarimboCompleto(carimbo, null).getStatusVerificacao().ordinal();
            if (vc <= 1) {
                carimbo.getDataCarimbo();
                // A kept token must postdate nothing: the signer certificate has to be valid until
                // at least the timestamp's date.
                if (assinatura.certificate.getDataTermino().before(carimbo.getDataCarimbo())) {
                    throw new ExcecaoPDF("excecao.signer.pdf.completador.certificado.expirado");
                }
                // Any other status, or a token that is not a Carimbo, leaves the result true and
                // leads to replacement.
                novoCarimbo = false;
            }
        }

        return novoCarimbo;
    }

    /**
     * The LPA is loaded once and cached in the field. A policy identifier is looked up in the LPA.
     * A signingCertificateV2 without a policy gives the CAdES-B policy. Anything else, or any
     * error, falls back to the basic policy. The result is null only when even the basic policy
     * cannot be built.
     */
    @SuppressWarnings("deprecation")
    private PoliticaAssinaturaBasica obterPoliticaAssinatura(final CmsSignerInfo assinatura) {
        PoliticaAssinaturaBasica politica = null;

        try {
            // The LPA is fetched once per instance; a failure here also lands in the fallback
            // below.
            if (lpa == null) {
                lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);
            }
            final SignaturePolicyInfo signaturePolicyInfo = assinatura.getSignaturePolicy();
            if (signaturePolicyInfo != null) {
                final String identifier = signaturePolicyInfo.sigPolicyIdentifier;
                // The identifier of the signature-policy attribute selects the policy from the
                // LPA, and the result is cast to the basic type.
                return (PoliticaAssinaturaBasica) lpa.getPoliticaAssinatura(identifier);
            } else if (assinatura.getSigningCertificateV2() != null) {
                // Chosen only when no policy attribute exists, so a policy attribute always takes
                // precedence.
                return new PoliticaAssinaturaCAdESB(null);
            }
        } catch (final Exception handledExcpetion) {
            // segue com a política básica
        }
        try {
            // Reached after an exception, or when neither a policy attribute nor
            // signingCertificateV2 is present.
            politica = new PoliticaAssinaturaBasica(null);
        } catch (final ExcecaoPoliticaAssinatura e) {
            // sem política disponível
        }

        return politica;
    }

    /**
     * Reads the four ByteRange integers as start and length of the first signed range, then start
     * and length of the second. For [0, 1000, 19000, 500] the /Contents gap lies between offsets
     * 1000 and 19000.
     */
    private static int[] obterByteRange(final COSDictionary signature) {
        final COSArray byteRangeArray = (COSArray) signature.getDictionaryObject(COSName.BYTERANGE);
        final int assinaturaPos1 = ((COSInteger) byteRangeArray.getObject(0)).intValue();
        final int assinaturaPos2 = ((COSInteger) byteRangeArray.getObject(1)).intValue();
        final int documentoPos1 = ((COSInteger) byteRangeArray.getObject(2)).intValue();
        final int documentoPos2 = ((COSInteger) byteRangeArray.getObject(3)).intValue();

        // Callers use index 1 as the offset where /Contents starts and index 2 minus index 1 as
        // the size of that gap.
        return new int[]{assinaturaPos1, assinaturaPos2, documentoPos1, documentoPos2};
    }

    /**
     * The index follows the order of the deduplicated AcroForm signature fields, and the signature
     * dictionary is the field's /V value.
     */
    private static COSDictionary obterDicionarioAssinatura(final COSArray signatureFields, final int nroAssinatura) {
        return (COSDictionary) ((COSDictionary) signatureFields.getObject(nroAssinatura)).getDictionaryObject(COSName.V);
    }

    /**
     * Returns the top-level AcroForm fields of type Sig whose /V is a dictionary, each kept once.
     * Only the Fields array itself is scanned, so signature fields nested under /Kids are not
     * listed.
     */
    private static COSArray obterCamposAssinatura(final PDDocument documento) {
        // The chain Root, AcroForm, Fields is read directly from the trailer, and each step is
        // assumed to be present.
        final COSDictionary arrayCatalogo = (COSDictionary) documento.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);
        final COSDictionary informacoesFormulario = (COSDictionary) arrayCatalogo.getDictionaryObject(COSName.ACRO_FORM);
        final COSArray campos = (COSArray) informacoesFormulario.getDictionaryObject(COSName.FIELDS);

        // Object numbers already kept; a Fields array that references object 12 twice yields one
        // entry.
        final List<Long> processados = new ArrayList<Long>();
        final COSArray camposRemovidosDuplicidade = new COSArray();
        for (int i = 0; i < campos.size(); i++) {
            final COSDictionary campo = (COSDictionary) campos.getObject(i);
            // Each field entry must be an indirect reference, because its object number is what
            // identifies duplicates.
            if (!processados.contains(((COSObject) campos.get(i)).getObjectNumber()) && COSName.SIG.equals(campo.getDictionaryObject(COSName.FT))
                    && (campo.getDictionaryObject(COSName.V) instanceof COSDictionary)) {
                processados.add(((COSObject) campos.get(i)).getObjectNumber());
                camposRemovidosDuplicidade.add(campos.get(i));
            }
        }

        return camposRemovidosDuplicidade;
    }

    /**
     * Hashes the first range, skips the /Contents gap, and hashes the second range. With [0, 1000,
     * 19000, 500] it reads bytes 0 to 999, skips 18000 bytes to reach offset 19000, and reads 500
     * more. The skip counts from the end of the first range, so it lands correctly when that range
     * starts at offset 0.
     */
    private static byte[] calcularHashAssinatura(final InputStream input, final String algoritmoHash, final int[] byteRange) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {

        // Uses the BouncyCastle provider that inicializar registers.
        final MessageDigest messageDigest = MessageDigest.getInstance(algoritmoHash, "BC");
        int length = byteRange[1];

        // Chunks are at most 8192 bytes: a 20000-byte range is read as 8192, 8192 and 3616.
        byte[] buf = new byte[8192 < length ? 8192 : length];

        // If the input cannot be skipped to the range start, the first range contributes nothing
        // to the digest.
        if (IOUtils.skip(input, byteRange[0]) == byteRange[0]) {
            while (length != 0) {
                final int bytesRead = IOUtils.read(input, buf, 0, buf.length);
                messageDigest.update(buf, 0, bytesRead);
                length = calcularRestante(length, buf.length, bytesRead);
                buf = new byte[8192 < length ? 8192 : length];
            }
        }

        // A zero-length second range gives a zero-sized buffer, and the loop does not run.
        length = byteRange[3];
        buf = new byte[8192 < length ? 8192 : length];
        // Computed as long, so that the difference between two int offsets cannot overflow.
        final long skipBytes = (long) byteRange[2] - byteRange[1];

        // A short skip means the file ends before the second range, which is then left out of the
        // digest.
        if (IOUtils.skip(input, skipBytes) == skipBytes) {
            while (length != 0) {
                final int bytesRead = IOUtils.read(input, buf, 0, buf.length);

                messageDigest.update(buf, 0, bytesRead);

                length = calcularRestante(length, buf.length, bytesRead);
                buf = new byte[8192 < length ? 8192 : length];
            }
        }

        return messageDigest.digest();
    }

    /**
     * IOUtils.read fills the buffer unless the stream ends, so a short read marks the end of input
     * and ends the range. Example: 10000 left with 8192 read gives 1808, and then 1808 read from a
     * 1808-byte buffer gives 0.
     */
    private static int calcularRestante(final int restante, final int tamanhoBuffer, final int bytesRead) {
        int bytesRemaining;
        // Treating a short read as the end keeps the loop from waiting for bytes past the end of
        // the stream.
        if (bytesRead < tamanhoBuffer) {
            bytesRemaining = 0;
        } else {
            bytesRemaining = restante - bytesRead;
        }
        return bytesRemaining;
    }

    /**
     * Turns off commons-logging output, ensures the BC provider exists, and builds the default
     * artifact policy. If that policy cannot be built it stays null, and every timestamp context
     * receives null.
     */
    private void inicializar() {
        // Initialize Bouncy Castle Security Provider
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        // Registered only once per JVM; later instances find the provider already present.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            politicaPadrao = new ArtefatoCarimboDSS();
        } catch (final ExcecaoPoliticaAssinatura e) {
            // a política padrão permanece nula
        }
    }

    /**
     * Renews signature timestamps only: for each non-timestamp signature it calls
     * atualizarCarimboAssinatura and then returns the patched file. No chains, revocation data or
     * DSS entries are added. Any failure, IOException included, is wrapped in ExcecaoPDF.
     */
    private InputStream carimbarAssinatura(final InputStream entrada) throws ExcecaoPDF {

        try {

            final FileHandlerOutputStream conteudoPDF = new FileHandlerOutputStream(0, "bry-pdf-", ".tmp");

            final PDDocument documento = carregarDocumento(entrada, conteudoPDF);

            try {
            final COSArray arrayAssinaturas = obterCamposAssinatura(documento);
            // As in completarAssinaturaPdf, this count indexes the deduplicated Sig field array.
            final int signatureCount = documento.getSignatureDictionaries().size();

            //Processa cada assinatura do documento
            for (int nroAssinatura = 0; nroAssinatura < signatureCount; nroAssinatura++) {

                final COSDictionary signatureDict = obterDicionarioAssinatura(arrayAssinaturas, nroAssinatura);
                final String subFilter = signatureDict.getNameAsString(COSName.SUB_FILTER);

                //Carimbos de documento são ignorados
                if ("ETSI.RFC3161".equals(subFilter)) {
                    // Document timestamps are left exactly as they are.
                    continue;
                }


                // Rewrites the signature's /Contents in the file when a new timestamp is needed or
                // forced.
                atualizarCarimboAssinatura(signatureDict, conteudoPDF);

            }
            // The returned stream reads the file with every patch applied.
            return conteudoPDF.getInputStream();
            } finally {
                documento.close();
            }

        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.completar", e);
        }
    }

    /**
     * Renews the timestamp of one signature when the current one is unusable or substituirCarimbo
     * forces it, blanking the whole /Contents area first so that no old bytes survive beyond the
     * new CMS.
     */
    private void atualizarCarimboAssinatura(final COSDictionary signatureDict, final FileHandlerOutputStream conteudoPDF) throws ExcecaoCMS, ExcecaoPDF {

        byte[] cms = ((COSString) signatureDict.getDictionaryObject(COSName.CONTENTS)).getBytes();
        final int[] byteRange = obterByteRange(signatureDict);
        final CmsSignature assinaturaCMS = new CmsSignature(new ByteArrayInputStream(cms), true);
        final CmsSignerInfo assinatura = assinaturaCMS.signers.get(0);

        //#################### Carimbo da assinatura ################
        final Date data = new Date();
        CmsSignerInfo assinaturaCarimbada = assinatura;
        // precisaNovoCarimbo runs first even when replacement is forced, so an expired signer
        // certificate still aborts.
        if (precisaNovoCarimbo(assinatura) || substituirCarimbo) {
            // The zero fill spans the decoded /Contents length, which is the size of the reserved
            // area.
            VisibleSignatureRenderer.writeBytesAt(X509Util.toHexString(new byte[cms.length]).getBytes(), byteRange[1], conteudoPDF.getFile());
            cms = gerarCarimboAssinatura(conteudoPDF, byteRange, assinaturaCMS, assinaturaCarimbada);
        }

    }

    /**
     * Returns the /P value of the DocMDP transform reached through /Perms, /DocMDP, /Reference[0]
     * and /TransformParams, or 0 when any step is missing.
     */
    private static int obterPermissaoDocMdp(final PDDocument document) {

        final COSDictionary dici = (COSDictionary) document.getDocumentCatalog().getCOSObject().getDictionaryObject("Perms");
        if (dici == null) {
            return 0;
        }
        final COSDictionary diciDocMdp = (COSDictionary) dici.getDictionaryObject("DocMDP");
        if (diciDocMdp == null) {
            return 0;
        }
        final COSArray transform = (COSArray) diciDocMdp.getDictionaryObject("Reference");
        if ((transform == null) || (transform.size() == 0)) {
            return 0;
        }
        COSDictionary transformParams;
        // A Reference entry may be indirect or direct, and each form is unwrapped before
        // TransformParams is read.
        if (transform.get(0) instanceof COSObject) {
            final COSObject obj = (COSObject) transform.get(0);
            transformParams = (COSDictionary) obj.getDictionaryObject(COSName.getPDFName("TransformParams"));
        } else {
            final COSDictionary trasformDic = (COSDictionary) transform.get(0);
            if (trasformDic == null) {
                return 0;
            }
            transformParams = (COSDictionary) trasformDic.getDictionaryObject("TransformParams");
        }

        if (transformParams == null) {
            return 0;
        }
        final COSInteger intLevel = (COSInteger) transformParams.getDictionaryObject("P");
        if (intLevel == null) {
            return 0;
        }
        // The raw integer is returned; callers compare it with the ordinal of TipoRestricaoPDF.
        return intLevel.intValue();

    }

}
