/*
 * Specialises the base signing flow for PDF documents. At start it copies location and reason from
 * the parameters into the PDF signature. When present, it also copies image position, image page,
 * a stamp, and the per-file "already signed" flag. For each file it adds a temporary PNG next to
 * the base temporary files, deletes that PNG on cleanup, and after the base download can fill it
 * from an image URL. doDownloadArquivo writes to the image path that doCriaTempArquivos recorded,
 * so the temporary files must be created on the same file object first.
 */
package br.com.torlavia;

import br.com.torlavia.assinatura.AssinaturaDigitalPdf;
import br.com.torlavia.assinatura.AssinaturaDigitalPdfCarimbo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivoPdf;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfPaginaImagemEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfPosicaoImagemEnum;
import br.com.torlavia.enums.LSAAssinaturaParametrosEnum;
import br.com.torlavia.exception.LSAAssinaturaDigitalException;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.json.JSONObject;

public class LSAAssinaturaDigitalPdf extends LSAAssinaturaDigitalBase {

    @Override
    public void doIniciaAssinatura() throws LSAAssinaturaDigitalException {
        // The base setup runs before any PDF-specific value is applied, and the cast below relies
        // on the signature object being an AssinaturaDigitalPdf.
        super.doIniciaAssinatura();
        
        AssinaturaDigitalPdf assinaturaPdf = (AssinaturaDigitalPdf) assinatura;
        
        // Location and reason are set on every call through getParametro, while the three settings
        // below change only when their key exists in the parameters.
        assinaturaPdf.setLocal(getParametro(LSAAssinaturaParametrosEnum.ASSINATURA_PDF_LOCAL.toString()));
        assinaturaPdf.setRazao(getParametro(LSAAssinaturaParametrosEnum.ASSINATURA_PDF_RAZAO.toString()));
        
        if (parametros.has(LSAAssinaturaParametrosEnum.ASSINATURA_POSICAO_IMAGEM.toString())) {
            int posicaoImagem = parametros.getInt(LSAAssinaturaParametrosEnum.ASSINATURA_POSICAO_IMAGEM.toString());
            // The stored integer is turned into a position through the enum's own valueOf(int),
            // not the name-based valueOf.
            assinaturaPdf.setPosicaoImagem(AssinaturaDigitalPdfPosicaoImagemEnum.valueOf(posicaoImagem));
        }
        
        if (parametros.has(LSAAssinaturaParametrosEnum.ASSINATURA_PAGINA_IMAGEM.toString())) {
            int paginaImagem = parametros.getInt(LSAAssinaturaParametrosEnum.ASSINATURA_PAGINA_IMAGEM.toString());
            assinaturaPdf.setPaginaAssinatura(AssinaturaDigitalPdfPaginaImagemEnum.valueOf(paginaImagem));
        }
        
        if (parametros.has(LSAAssinaturaParametrosEnum.ASSINATURA_PDF_CARIMBO.toString())) {
            JSONObject objeto = parametros.getJSONObject(LSAAssinaturaParametrosEnum.ASSINATURA_PDF_CARIMBO.toString());
            // The stamp is built from a nested JSON object; whether it is non-null later decides
            // the last flag passed to loadImagemFile during download.
            assinaturaPdf.setCarimbo(AssinaturaDigitalPdfCarimbo.getInstanceFromJson(objeto));
        }
        
        // This flag comes from the per-file JSON returned by getJsonArquivo, not from the shared
        // parameters.
        if (getJsonArquivo().has("arquivo.assinado")) {
            assinaturaPdf.setAssinado(getJsonArquivo().getBoolean("arquivo.assinado"));
        }
    }

    @Override
    public AssinaturaDigitalArquivo getNewArquivoAssinatura() {
        // The other overrides here cast the file to AssinaturaDigitalArquivoPdf, so the files they
        // receive must be of this type.
        return new AssinaturaDigitalArquivoPdf();
    }

    @Override
    public void doCriaTempArquivos(AssinaturaDigitalArquivo arquivo) throws LSAAssinaturaDigitalException {
        super.doCriaTempArquivos(arquivo);
        
        AssinaturaDigitalArquivoPdf arquivoPdf = (AssinaturaDigitalArquivoPdf) arquivo;
        
        File tmpDir = LSGGenericUtils.getTempDir("Assinatura");
        Path fileImagem = null;
        try {
            // Files.createTempFile gives a unique name such as tmpImagem plus random digits plus
            // .png inside the "Assinatura" temporary directory, and creates the empty file.
            fileImagem = Files.createTempFile(tmpDir.toPath(), "tmpImagem", ".png");
        }
        catch (Exception ex) {
            LSGSystemLog.log("Não foi possível criar o arquivo temporário para assinatura.", Level.WARNING);
            throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_CRIAR_ARQUIVO, tmpDir.toString());
        }
        
        if (!new File(fileImagem.toString()).exists()) {
            throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_CRIAR_ARQUIVO, fileImagem.toString());
        }
        
        // The recorded path is what doDownloadArquivo downloads into and what
        // doRemoveArquivosFisicos deletes.
        arquivoPdf.setPathImagem(fileImagem.toString());
    }

    @Override
    public void doRemoveArquivosFisicos(AssinaturaDigitalArquivo arquivo
    ) {
        super.doRemoveArquivosFisicos(arquivo);
        
        AssinaturaDigitalArquivoPdf arquivoPdf = (AssinaturaDigitalArquivoPdf) arquivo;
        
        // A null or empty path, for example when temp creation threw before setPathImagem, skips
        // the delete; the result of delete() is ignored.
        if ((arquivoPdf.getPathImagem() != null)
                && !arquivoPdf.getPathImagem().equals("")) {
            File image = new File(arquivoPdf.getPathImagem());
            image.delete();
        }
    }

    @Override
    public void doDownloadArquivo(AssinaturaDigitalArquivo arquivo,
            JSONObject jsonObject)
            throws LSAAssinaturaDigitalException {
        super.doDownloadArquivo(arquivo, jsonObject);
        
        AssinaturaDigitalPdf assinaturaPdf = (AssinaturaDigitalPdf) assinatura;
        
        AssinaturaDigitalArquivoPdf arquivoPdf = (AssinaturaDigitalArquivoPdf) arquivo;
        
        // A missing key leaves the string empty, so no image request is made.
        String urlImagem = "";
        if (jsonObject.has(LSAAssinaturaParametrosEnum.URL_IMAGEM.toString())) {
            urlImagem = jsonObject.getString(LSAAssinaturaParametrosEnum.URL_IMAGEM.toString());
        }
        if (!urlImagem.isEmpty()) {
            IRQRequisicaoDownload reqDown = getPrincipal().getNewRequisicaoDownload(urlImagem,
                    arquivoPdf.getPathImagem(), true);
            // On a failed image load this removes the temporary files, including the image through
            // this class's own override, and deletes the output file. It then throws
            // ERRO_REALIZAR_DOWNLOAD with the request's JSON error message.
            if (!arquivoPdf.loadImagemFile(reqDown, getCertificado(), (assinaturaPdf.getCarimbo() != null))) {
                doRemoveArquivosFisicos(arquivo);
                new File(arquivo.getPathSaida()).delete();
                throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_REALIZAR_DOWNLOAD, reqDown.getErrorMessageJson());
            }
        }
    }
}
