package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCRLs;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoCerts;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

// Prepares and finishes PDF signatures: adds the signature to the document, writes
// signatures and timestamps into the temporary files, collects certificates, CRLs and
// OCSP responses and maintains the DSS/VRI dictionaries.
public final class VisibleSignatureRenderer {

    /** VRI dictionary of the DSS */
    private COSDictionary vri;

    /** VRI entry of the current signature */
    private COSDictionary dadosCertificados;

    /** Identifiers of the attributes generated into the VRI */
    private final List<String> nomesAtributosVri = new ArrayList<String>();

    /** The main dictionary DSS */
    private COSDictionary dss;

    /** Holds the name-to-class mapping of the attributes */
    private final Map<String, Class<? extends GeracaoAtributo>> atributosGeracao = new HashMap<String, Class<? extends GeracaoAtributo>>();

    /** Identifiers of the attributes generated into the DSS */
    private final List<String> nomesAtributosDss = new ArrayList<String>();

    /**
     * SimpleDateFormat keeps mutable state, so this instance must not be used by concurrent calls.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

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
    public final void finalizeDocument(final File arquivoAssinatura, final String idField, final Set<X509Certificado> certsAll, final Set<X509LCR> crlsAll, final Set<RespostaOCSPBasica> ocspAll, final CmsSignerInfo signerInfo, Object lpaSigner, Object asSigner, final ValidationInfo dados) throws ExcecaoPDF {
        try {
            final DocumentoPdf documentoPdf = new DocumentoPdf(arquivoAssinatura);
            final PDDocument pdfDocument = documentoPdf.documento;
            final PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();

            // Verifica se já existe DSS/VRI e se tem que ser atualizado ou não.
            initDssDictionary(catalog);

            // Preenche o contexto de geração dos dados do DSS.
            final ContextoGeracao cg = new ContextoGeracao(pdfDocument, dss, dadosCertificados, certsAll, crlsAll, ocspAll, true);
            cg.setPA(asSigner);
            cg.setLPA(lpaSigner);
            cg.setAssinaturaLPA(signerInfo);

            // Without validation data nothing is generated and the document is not saved.
            if (dados != null) {
                gerarAtributosDss(cg, dados);
                final AttributeSet arcbtsAttributes = dados.arcbtsAttributes;
                // The DSS is stored even when there are no attributes for the VRI. The VRI and its
                // entry for idField are written only when those attributes exist.
                if (arcbtsAttributes != null) {
                    gerarAtributosVri(cg, arcbtsAttributes);
                    // Registra os dados da assinatura no VRI.
                    vri.setItem(idField, dadosCertificados);

                    // No extra signature is passed when the document information is updated here.
                    atualizarInformacoes(pdfDocument, null);

                    this.dss.setItem("VRI", vri);
                }

                // Armazenar o DSS ao PDF
                catalog.getCOSObject().setItem("DSS", this.dss);
                // The catalog is flagged so that the incremental save writes it with the new DSS
                // entry.
                catalog.getCOSObject().setNeedToBeUpdated(true);

                final File arquivoTemporario = documentoPdf.arquivoTemporario;
                // The file is opened in append mode, so the existing bytes of the temporary file
                // are kept and the save is written after them.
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
    private static CmsSignerInfo getTimestampSigner(final CmsSignerInfo signerInfo) {
        try {
            @SuppressWarnings("unchecked")
            final List<Object> low = signerInfo.getAttributeValues(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            final Object tst = low.get(0);

            if (!(tst instanceof Carimbo)) {
                return null;
            }

            final Carimbo carimbo = (Carimbo) tst;
            final CMSSignedData tmbcms = new CMSSignedData(carimbo.getCMSSignedData().getEncoded());
            // Only the first signer of the timestamp is returned.
            final SignerInformation tmbinfo = (SignerInformation) tmbcms.getSignerInfos().getSigners().iterator().next();
            return new CmsSignerInfo(tmbinfo, false, false);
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
    private static CmsSignerInfo extractEmbeddedSigner(final CmsSignerInfo signerInfo) {
        try {
            // A missing embedded-signature attribute ends in the catch and yields null. Only the
            // first value and its first signer are used.
            final Attribute attrArchive = (Attribute) signerInfo.signerInformation.getUnsignedAttributes().get(SignatureOids.EMBEDDED_SIGNATURE);
            final ASN1Set arlasn1 = attrArchive.getAttrValues();

            final DEREncodable arlEnc = arlasn1.getObjectAt(0);

            final CmsSignature blah = new CmsSignature(new ByteArrayInputStream(arlEnc.getDERObject().getEncoded()), true);
            final CmsSignerInfo si = blah.signers.get(0);
            return si;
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
    private static byte[] buildSignedBytes(final CmsSignerInfo signerInfo, final boolean longVersion) throws ExcecaoPDF {
        try {
            final ContextoAssinaturaCades configuracoes = new ContextoAssinaturaCades(signerInfo.certificate, null);
            configuracoes.setAlgoritmoHash(signerInfo.getHashAlgorithm());

            final CmsSignature signature = new CmsSignature(configuracoes);
            signature.addDigestAlgorithm(signerInfo.getHashAlgorithm());

            final CmsSignerInfo cms = new CmsSignerInfo(configuracoes);
            cms.addCounterSignature(configuracoes);
            // The original signature value and signed attributes are carried over unchanged, so
            // the rebuilt SignerInfo holds the same signature over the same attributes.
            cms.encryptedDigest = new DEROctetString(signerInfo.signerInformation.getSignature());
            cms.parseAuthenticatedAttributes(signerInfo.authenticatedAttributes.getEncoded());

            // In the long version the only unsigned attribute is the signature timestamp. Any
            // other unsigned attributes of the original are not carried over.
            if (longVersion) {
                final Attribute attr = (Attribute) signerInfo.signerInformation.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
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
    private static DEREncodable buildTimestampAttribute(final Attribute tsAttribute) throws ExcecaoPDF {
        // Only the first attribute value is used.
        final DEREncodable tsEnc = tsAttribute.getAttrValues().getObjectAt(0);
        try {
            CMSSignedData tscms = new CMSSignedData(tsEnc.getDERObject().getDEREncoded());
            final SignerInformation tmbinfo = (SignerInformation) tscms.getSignerInfos().getSigners().iterator().next();
            // The unsigned attributes of the timestamp signer are removed before the token is
            // embedded, so nested validation data is dropped.
            final SignerInformation tmbinfo2 = SignerInformation.replaceUnsignedAttributes(tmbinfo, null);
            tscms = CMSSignedData.replaceSigners(tscms, new SignerInformationStore(Collections.singleton(tmbinfo2)));

            ASN1InputStream dasn1t = new ASN1InputStream(tscms.getEncoded());
            final ContentInfo ci = ContentInfo.getInstance(dasn1t.readObject());
            dasn1t.close();

            // The attribute value must be a SET, so the single ContentInfo is wrapped in one.
            final DERSet value = new DERSet(ci);
            return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, value);
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbo", e);
        }
    }

    private static File writeSignatureToTemp(final ContextoAssinaturaPDF configuracoes, final int responseIndex, final byte[] signature) throws ExcecaoPDF {
        checkSignatureSize(configuracoes, signature);
        // The size check applies to the raw bytes before hex encoding, which doubles the length.
        // At the 7000-byte limit that is 14000 characters written into the placeholder.
        final byte[] hex = X509Util.toHexString(signature).getBytes();
        final File file = configuracoes.getTemporario(responseIndex);
        if (file == null) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporario.ausente");
        }
        // Missing byte ranges are rejected before anything is written.
        if ((configuracoes.getRange(0) == null) || (configuracoes.getRange(0).length == 0)) {
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinatura.range.invalido");
        }

        // The hex text is written into the placeholder of this response's temporary file.
        writeBytesAt(hex, configuracoes.getRange(responseIndex)[1], file);
        return file;
    }

    private static void checkSignatureSize(final ContextoAssinaturaPDF configuracoes, final byte[] signature) throws ExcecaoPDF {
        final int size = signature.length;
        // Above 7000 bytes, the profiles listed below get their own message key. Both messages
        // carry the actual size and the 7000 limit.
        if (size > 7000) {
            if ((configuracoes.getPerfilPolitica() == Perfil.CARIMBO) || (configuracoes.getPerfilPolitica() == Perfil.COMPLETA) || (configuracoes.getPerfilPolitica() == Perfil.ADRT) || (configuracoes.getPerfilPolitica() == Perfil.ADRC)
                    || (configuracoes.getPerfilPolitica() == Perfil.ADRA)) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado.carimbo", Integer.valueOf(size), Integer.valueOf(7000));
            }
            throw new ExcecaoPDF("excecao.signer.pdf.finalizar.tamanho.alocado", Integer.valueOf(size), Integer.valueOf(7000));
        }
    }

    public static void writeBytesAt(final byte[] hex, final int position, final File file) throws ExcecaoPDF {
        try {
            final RandomAccessFile io = new RandomAccessFile(file, "rw");
            // The position passed in is byteRange[1], where the '<' that opens the contents string
            // sits. The +1 starts writing on the first hex digit, so the bracket is kept. The hex
            // is written over the reserved placeholder and the file length does not change.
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
    private static Set<X509Certificado> collectCertificates(final CmsSignature cms, final CmsSignerInfo signerInfo, final CmsSignerInfo tsInfo, final CmsSignerInfo completeSignerInfo, final ContextoAssinaturaPDF configuracoes) {
        // Sets collapse certificates that come from more than one source. signerInfo must not be
        // null.
        final Set<X509Certificado> resultado = new HashSet<X509Certificado>();
        final List<X509Certificado> certificados = cms.getCertificateList();
        certificados.remove(signerInfo.certificate);
        if (tsInfo != null) {
            certificados.remove(tsInfo.certificate);
        }
        resultado.addAll(certificados);
        resultado.addAll(signerInfo.getCertificates());
        if (tsInfo != null) {
            resultado.addAll(tsInfo.getCertificates());
        }
        // Data from the complete signature is included only when that option is enabled. The same
        // rule holds for CRLs and OCSP below.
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
    private static Set<X509LCR> collectCrls(final CmsSignature sig, final CmsSignerInfo signerInfo, final CmsSignerInfo singleTsInfo, final CmsSignerInfo singleSignerCompleteInfo, final ContextoAssinaturaPDF configuracoes) {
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
    private static Set<RespostaOCSPBasica> collectOcspResponses(final CmsSignature sig, final CmsSignerInfo signerInfo, final CmsSignerInfo singleTsInfo, final CmsSignerInfo singleSignerCompleteInfo, final ContextoAssinaturaPDF configuracoes) {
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
        // This object holds per-document state (dss, vri, dadosCertificados) between this call and
        // finalizeDocument. Calls for different documents must not overlap on one instance.
        dss = null;
        // DSS is expected as an indirect object in the catalog; the dictionary is taken from that
        // reference.
        final COSObject dssObject = (COSObject) catalog.getCOSObject().getItem("DSS");
        if (dssObject != null) {
            dss = (COSDictionary) dssObject.getObject();
            // An existing DSS is flagged as changed so the incremental save rewrites it with the
            // new entries.
            dss.setNeedToBeUpdated(true);
        }
        if (dss == null) {
            dss = new COSDictionary();
            dss.setName(COSName.TYPE, "DSS");
        }
        final COSBase vriItem = dss.getItem("VRI");
        if (vriItem != null) {
            if (vriItem instanceof COSDictionary) {
                vri = (COSDictionary) vriItem;
            } else {
                // An indirect VRI is dereferenced to its dictionary so new entries are added to
                // the existing one.
                vri = (COSDictionary) ((COSObject) ((COSObject) vriItem).getCOSObject()).getObject();
            }
            vri.setNeedToBeUpdated(true);
        } else {
            vri = new COSDictionary();
        }
        // A fresh VRI entry is built on every call. Registering it under an existing identifier
        // replaces the old entry.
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
        // The gap between the end of the first range (byteRange[1]) and the start of the second
        // (byteRange[2]) holds the hex contents string plus its two angle brackets. Subtracting 2
        // and halving gives the reserved size in raw bytes. For example, [0, 1000, 9002, 500]
        // gives (9002 - 1000 - 2) / 2 = 4000 bytes. The signature is copied to the start of that
        // buffer and the rest stays zero, so the hash covers the whole reserved area. A signature
        // longer than the reserved size makes arraycopy throw.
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
        if (contexto.getAlgoritmoHash() == null) {
            throw new ExcecaoPDF("excecao.signer.algoritmo.hash.ausente");
        }

        final List<byte[]> hashes = new ArrayList<byte[]>();
        // True when one configuration exists. Configuration 0 is then used for every content
        // instead of the configuration at the same index.
        final boolean useTemporaryFieldId = contexto.configuracoes.size() == 1;

        for (int index = 0; index < contexto.getConteudos().size(); index++) {
            try {
                final FileHandlerOutputStream conteudo = contexto.getConteudo(index);
                final ConfiguracaoDocumento configuracaoDocumento = (useTemporaryFieldId) ? contexto.getConfiguracaoDocumento(0) : contexto.getConfiguracaoDocumento(index);

                final DocumentoPdf documentoPdf = new DocumentoPdf(contexto.getConteudo(index));
                final PDDocument pdfDocument = documentoPdf.documento;

                // Verifica se o campo informado já está assinado
                if ((configuracaoDocumento != null) && (configuracaoDocumento.getCampoAssinatura() != null) && (!configuracaoDocumento.getCampoAssinatura().isEmpty())) {
                    final List<PDSignatureField> signatureFields = pdfDocument.getSignatureFields();
                    for (final PDSignatureField field : signatureFields) {
                        // A field with this name is rejected only when it already has a value (V),
                        // that is, when it is already signed. An empty field with the same name is
                        // accepted.
                        if (field.getPartialName().equals(configuracaoDocumento.getCampoAssinatura()) && (field.getCOSObject().getItem(COSName.V) != null)) {
                            throw new ExcecaoPDF("excecao.signer.pdf.campos.duplicados", field.getPartialName());
                        }
                    }
                }

                final PDSignature pdfSignature = new PDSignature();

                // The signature policy must be a PoliticaAssinaturaBasica. Its mandatory timestamp
                // attributes provide the Type and SubFilter of the signature dictionary.
                FilterDictionary politicaBasica = ((PoliticaAssinaturaBasica) contexto.getPoliticaAssinatura()).getAtributosCarimboObrigatoriosAssinatura();

                pdfSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                pdfSignature.setType(COSName.getPDFName(politicaBasica.typeValue));
                pdfSignature.setSubFilter(COSName.getPDFName(politicaBasica.subFilter));

                final SignatureOptions signatureOptions = new SignatureOptions();
                // This reserves room for the contents placeholder whose position ends up in the
                // byte range.
                signatureOptions.setPreferredSignatureSize(4000);
                addSignatureToDocument(contexto, hashes, useTemporaryFieldId, index, conteudo, configuracaoDocumento, documentoPdf, pdfDocument, pdfSignature, signatureOptions, null);
            } catch (final IOException e) {
                // Temporary files from all contents processed so far are deleted before the error
                // is raised.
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
    private void addSignatureToDocument(final ContextoAssinaturaPDF contexto, final List<byte[]> hashes, final boolean useTemporaryFieldId, final int index, final FileHandlerOutputStream outputStream, final ConfiguracaoDocumento atributosAssinaturaDocumento, final DocumentoPdf documentoPdf, final PDDocument pdfDocument, final PDSignature pdfSignature, final SignatureOptions signatureOptions, final PDSignature cadesTtatusPDF) throws ExcecaoPDF {
        if ((atributosAssinaturaDocumento != null) && (atributosAssinaturaDocumento.isAssinaturaVisivel())) {
            final ConfiguracaoImagem configuracaoImagem = atributosAssinaturaDocumento.getConfiguracaoImagemAssinatura();
            // Page numbers are 1-based here and shifted to 0-based when calling PDFBox.
            int numeroPaginaImagem = obterPaginaImagem(configuracaoImagem, pdfDocument.getNumberOfPages()); // Page Number
            final PDPage page = pdfDocument.getPage(numeroPaginaImagem - 1);

            PDRectangle imagePosition = null;
            try {

                if ((atributosAssinaturaDocumento.getCampoAssinatura() != null) && (!atributosAssinaturaDocumento.getCampoAssinatura().isEmpty())) {
                    imagePosition = getFieldRectangle(pdfDocument, atributosAssinaturaDocumento.getCampoAssinatura());
                    // A named field overrides the configured rectangle and page with its own, when
                    // it is found.
                    numeroPaginaImagem = getFieldPageNumber(pdfDocument, atributosAssinaturaDocumento.getCampoAssinatura(), numeroPaginaImagem);
                }

                if (imagePosition == null) {
                    imagePosition = computeImageRectangle(configuracaoImagem, page.getMediaBox(), page.getRotation());

                    // This check is done only for computed rectangles. The size in points must be
                    // positive, and the error reports the configured millimetres.
                    if ((configuracaoImagem.getLarguraPontosPDF() <= 0) || (configuracaoImagem.getAlturaPontosPDF() <= 0)) {
                        throw new ExcecaoPDF("excecao.signer.pdf.imagem.tamanho.invalido", configuracaoImagem.getLarguraMilimetros(), configuracaoImagem.getAlturaMilimetros());
                    }
                }

                final InputStream appearanceStream = buildAppearanceStream(contexto, atributosAssinaturaDocumento, configuracaoImagem, page, index, imagePosition);
                signatureOptions.setVisualSignature(appearanceStream);

            } catch (final Exception e) {
                // Any failure while building the appearance is reported as a visible-signature
                // error.
                throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel", e);
            }

            // The visual signature is placed on the page of the field when one was found,
            // otherwise on the configured page.
            signatureOptions.setPage(numeroPaginaImagem - 1);
        }
        // Usa o nome do campo como nome da assinatura enquanto ela é adicionada.
        String oldName = pdfSignature.getName();
        if ((atributosAssinaturaDocumento != null) && (atributosAssinaturaDocumento.getCampoAssinatura() != null) && (!atributosAssinaturaDocumento.getCampoAssinatura().isEmpty())) {
            pdfSignature.setName(atributosAssinaturaDocumento.getCampoAssinatura());
        }
        atualizarInformacoes(pdfDocument, cadesTtatusPDF);
        final CalculoHashAssinatura calculoHashAssinatura = new CalculoHashAssinatura(contexto.getAlgoritmoHash());

        try {
            // This order matters. addSignature only registers the signature and the hashing
            // callback. The byte range and calculoHashAssinatura.hashBytes are filled in during
            // saveIncremental, so both are read only after the save.
            pdfDocument.addSignature(pdfSignature, calculoHashAssinatura, signatureOptions);
            // The field name is the signature name only while addSignature runs. It is restored
            // before saving, so the written signature dictionary keeps its earlier name.
            pdfSignature.setName(oldName);
            pdfDocument.saveIncremental(documentoPdf.saida);
            contexto.addRange(pdfSignature.getByteRange());
        } catch (final Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.escrita", e);
        }
        hashes.add(calculoHashAssinatura.hashBytes);
        // Ranges and temporary files are appended in the same order, once per content. The later
        // writes pair getTemporario(i) with getRange(i), so both lists must stay aligned by index.
        contexto.addTemporario(documentoPdf.arquivoTemporario);
        documentoPdf.fechar();
        // Apaga o campo de assinatura armazenado.
        if ((useTemporaryFieldId) && (atributosAssinaturaDocumento != null)) {
            // When a single configuration serves every content, the field name is cleared after
            // the first document. Later contents then skip the duplicate-field check and get no
            // named field.
            atributosAssinaturaDocumento.setCampoAssinatura(null);
        }

        // The stream is closed so the underlying file is released.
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
            if (timestampTokens.isEmpty()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.ausentes");
            }

            // Exactly one token per temporary file is required. Token i is written into file i at
            // range i.
            if (timestampTokens.size() != contexto.temporarios.size()) {
                throw new ExcecaoPDF("excecao.signer.pdf.finalizar.carimbos.invalidos");
            }

            final List<InputStream> timestampStreams = new ArrayList<InputStream>();

            for (int index = 0; index < timestampTokens.size(); index++) {
                try {
                    // Each stream reads the updated temporary file of the same index.
                    timestampStreams.add(new TempFileInputStream(writeTimestampToTemp(contexto, index, timestampTokens.get(index))));
                } catch (final FileNotFoundException e) {
                    throw new ExcecaoPDF("excecao.signer.pdf.inserir.carimbo", e);
                }
            }

            return timestampStreams;

        } catch (final ExcecaoPDF e) {
            // On any failure, all temporary files of the context are deleted before the exception
            // is rethrown.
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
        // The CRL key is shared by the DSS and VRI lists, so one mapping serves both.
        final String certsDss = ConstantesDicionario.CERTS_DSS.intern();
        final String certsVri = ConstantesDicionario.CERTS_VRI.intern();
        final String crls = ConstantesDicionario.CRLS.intern();
        final String lpaDss = ConstantesDicionario.LPA_DSS.intern();
        final String lpaSignatureDss = ConstantesDicionario.LPA_SIGNATURE_DSS.intern();
        final String policyArtifactDss = ConstantesDicionario.POLICY_ARTIFACT_DSS.intern();

        final String lpaVri = ConstantesDicionario.LPA_VRI.intern();
        final String lpaSignatureVri = ConstantesDicionario.LPA_SIGNATURE_VRI.intern();
        final String policyArtifactVri = ConstantesDicionario.POLICY_ARTIFACT_VRI.intern();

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
