/*
 * Holds one file to be signed and moves its bytes from an input source to the signer and on to an
 * output destination. Input comes from pathEntrada, from in-memory conteudo, or from a download
 * that getConteudoAsInputStream starts into a temp file when requisicaoDownload is set. Signed
 * output goes to pathSaida or back into conteudo, and is then uploaded when requisicaoUpload is
 * set. doLoadParametros and doLoadUrlRequest fill name, id and requests from a JSON object keyed
 * by AssinaturaDigitalParametrosEnum; an empty path string means no file, and the baixado flag
 * keeps the download from repeating.
 */
package br.com.torlavia.assinatura.arquivo;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.IRQRequisicaoUpload;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalParametrosEnum;
import br.com.torlavia.assinatura.util.IPMAssinaturaUtils;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Objeto que representa o arquivo a ser assinado.
 */
public class AssinaturaDigitalArquivo
{    
    private IRQRequisicaoDownload requisicaoDownload;
    /**
     * Empty means no input file, in which case conteudo is read instead.
     */
    private String pathEntrada = "";
    private IRQRequisicaoUpload requisicaoUpload;
    /**
     * Empty means the signed result is kept in conteudo instead of a file.
     */
    private String pathSaida = "";
    private String nomeArquivo = "";
    private String idArquivo = "";
    private byte[] conteudo;
    /**
     * Set after a successful download so later reads reuse the local file.
     */
    private boolean baixado = false;

    public void setRequisicaoDownload(IRQRequisicaoDownload reqDownload)
    {
        this.requisicaoDownload = reqDownload;
    }

    public void setPathEntrada(String pathEntrada)
    {
        this.pathEntrada = pathEntrada;
    }

    public void setRequisicaoUpload(IRQRequisicaoUpload requisicaoUpload)
    {
        this.requisicaoUpload = requisicaoUpload;
    }

    public void setPathSaida(String pathSaida)
    {
        this.pathSaida = pathSaida;
    }

    public void setNomeArquivo(String nomeArquivo)
    {
        this.nomeArquivo = nomeArquivo;
    }

    public void setIdArquivo(String idArquivo)
    {
        this.idArquivo = idArquivo;
    }

    public void setConteudo(byte[] conteudo)
    {
        this.conteudo = conteudo;
    }
    
    /**
     * Define o conteúdo do arquivo em uma string no formato base64. 
     * @param conteudo = Conteudo do arquivo.
     */
    public void setConteudoAsBase64(String conteudo)
    {
        this.conteudo = Base64.decode(conteudo);
    }

    public IRQRequisicaoDownload getRequisicaoDownload()
    {
        return requisicaoDownload;
    }

    public String getPathEntrada()
    {
        return pathEntrada;
    }

    public IRQRequisicaoUpload getRequisicaoUpload()
    {
        return requisicaoUpload;
    }

    public String getPathSaida()
    {
        return pathSaida;
    }

    public String getNomeArquivo()
    {
        return nomeArquivo;
    }

    public String getIdArquivo()
    {
        return idArquivo;
    }
    
    public byte[] getConteudo()
    {
        return conteudo;
    }

    /**
     * Only keys present in the JSON are copied; absent keys leave the current name and id
     * untouched.
     */
    public void doLoadParametros(JSONObject parametros)
    {
        if(parametros.has(AssinaturaDigitalParametrosEnum.ARQUIVO_NOME.toString()))
            setNomeArquivo(parametros.getString(AssinaturaDigitalParametrosEnum.ARQUIVO_NOME.toString()));

        if(parametros.has(AssinaturaDigitalParametrosEnum.ARQUIVO_ID.toString()))
            setIdArquivo(parametros.getString(AssinaturaDigitalParametrosEnum.ARQUIVO_ID.toString()));
    }

    public void doLoadUrlRequest(JSONObject parametros)
    {
        // A URL from JSON creates a download request only when none was set already and the URL is
        // non-empty, so a request given through the setter takes precedence.
        if(parametros.has(AssinaturaDigitalParametrosEnum.URL_ENTRADA.toString()) && requisicaoDownload == null)
        {
            String urlEntrada = parametros.getString(AssinaturaDigitalParametrosEnum.URL_ENTRADA.toString());
            
            if(!urlEntrada.isEmpty())
            {
                requisicaoDownload = new IRQRequisicaoDownload();
                requisicaoDownload.setUrl(urlEntrada);
            }
            
        }

        // Same rule for the upload request: an existing request is kept and an empty URL creates
        // nothing.
        if(parametros.has(AssinaturaDigitalParametrosEnum.URL_SAIDA.toString()) && requisicaoUpload == null)
        {
            String urlSaida = parametros.getString(AssinaturaDigitalParametrosEnum.URL_SAIDA.toString());

            if(!urlSaida.isEmpty())
            {
                requisicaoUpload = new IRQRequisicaoUpload();
                requisicaoUpload.setUrl(urlSaida);
            }
        }
    }
    
    /**
     * Define o arquivo a ser assinado como InputStream.
     * @return InputStream do arquivo a ser lido.
     * @throws java.lang.Exception
     */
    public InputStream getConteudoAsInputStream() throws Exception
    {
        InputStream is = null;
        
        // The download must run before the path check because it may set pathEntrada to a newly
        // created temp file.
        if(requisicaoDownload != null)
            doDownloadArquivo();
        
        // A non-empty pathEntrada wins over conteudo; the caller is responsible for closing the
        // returned stream.
        if(!getPathEntrada().equals(""))
           is = new FileInputStream(this.getPathEntrada());
        else
           is = new ByteArrayInputStream(this.getConteudo());
            
        return is;
    }
    
    /**
     * Returns without downloading when already downloaded, when there is no request, when bytes
     * are already in memory, or when pathEntrada names an existing non-empty file.
     */
    private void doDownloadArquivo() throws Exception
    {
        if(baixado)
            return;
        
        if(requisicaoDownload == null)
            return;
        
        if(conteudo != null)
            return;
                    
        if(!pathEntrada.equals(""))
        {
            File file = new File(pathEntrada);
            if (file.exists() && file.length() > 0)
               return;
        }
        else
        {
            // With no input path, a temp file in the signing temp directory becomes pathEntrada,
            // which also makes later reads use that file.
            File file = IPMAssinaturaUtils.getTempDirAssinatura();
            Path fileEntrada = Files.createTempFile(file.toPath(), "tmpEntrada", ".tmp");
            setPathEntrada(fileEntrada.toString());
        }

        // A file path already on the request is kept; only an empty one is pointed at pathEntrada.
        if(requisicaoDownload.getFilePath().isEmpty())
            requisicaoDownload.setFilePath(this.getPathEntrada());

        if(requisicaoDownload.doDownloadFile())
        {
            // An explicit nomeArquivo is kept; otherwise the name reported by the request is used.
            setNomeArquivo(!nomeArquivo.equals("") ? nomeArquivo : requisicaoDownload.getFileName());
            
            String fileNameRequest = requisicaoDownload.getFileNameFromHeaderContent();
            
            // For an attachment or a file named in the response headers, the saved size must equal
            // the response length, otherwise the download is rejected as corrupt.
            if(requisicaoDownload.isFileAttachment() || !fileNameRequest.equals(""))
            {
                File file = new File(this.getPathEntrada());

                if(requisicaoDownload.getResponseLength() != file.length())
                    throw new Exception("O arquivo assinado está corrompido");
            }

            baixado = true;
            return;
        }
        
        // After a failed download the input file is removed if present, and the exception carries
        // the response code and URL.
        File file = new File(this.getPathEntrada());
        if(file.exists())
            file.delete();
        
        throw new Exception("Não foi possível realizar o download do arquivo ("+requisicaoDownload.getResponseCode()+"): " +requisicaoDownload.getUrl());
    }
    
    /**
     * Define o conteudo do arquivo após assinar como array de bytes.
     * @param arquivoAssinado = Conteudo do arquivo após assinado.
     */
    public void doSalvaConteudoAssinado(InputStream arquivoAssinado) throws Exception
    {
        // The whole stream is written to pathSaida when set, or else replaces conteudo, before any
        // upload starts.
        if(!getPathSaida().equals(""))
        {
            try (OutputStream outputStream = new FileOutputStream(this.getPathSaida()))
            {
                IOUtils.copyLarge(arquivoAssinado, outputStream);
            }
        }
        else
            this.setConteudo(IOUtils.toByteArray(arquivoAssinado));

        if(requisicaoUpload != null)
            doUploadArquivo();
    }
    
    /**
     * Uploads pathSaida, or first writes conteudo to a temp file when there is no output path; a
     * temp file is deleted on every outcome, and a failed upload also deletes a non-temporary
     * output file.
     */
    private void doUploadArquivo() throws Exception
    {
        String origem = "";
        boolean temporario = false;
        
        if(this.getPathSaida().equals("") && this.getConteudo() != null)
        {
            File file = IPMAssinaturaUtils.getTempDirAssinatura();
            Path fileSaida = Files.createTempFile(file.toPath(), "tmpSaida", ".tmp");
            // grava o conteudo em memoria no arquivo temporario a ser enviado
            Files.write(fileSaida, this.getConteudo());
            origem = fileSaida.toString();
            temporario = true;
        } else {
            origem = getPathSaida();
        }
        
        File arquivoSaida = new File(origem);
        // Integer division in MiB: a 16.9 MiB file gives 16 and is sent, while 17 MiB or more is
        // rejected with an error.
        if(arquivoSaida.length() / (1024 * 1024) <= 16)
        {
            // A file path already on the request is kept; only an empty one is pointed at the file
            // being sent.
            if(requisicaoUpload.getFilePath().isEmpty())
                requisicaoUpload.setFilePath(origem);

            // The id from doLoadParametros or setIdArquivo is attached to each upload.
            requisicaoUpload.setFileId(getIdArquivo());
            if(!requisicaoUpload.doUploadFile())
            {
                 arquivoSaida.delete();
                 throw new Exception("Não foi possível realizar o upload do arquivo");
            }
            if(temporario)
                arquivoSaida.delete();
        }
        else
        {
            if(temporario)
                arquivoSaida.delete();
            throw new Exception("Não foi possível realizar o upload do arquivo: tamanho excede o limite");
        }
    }
}
