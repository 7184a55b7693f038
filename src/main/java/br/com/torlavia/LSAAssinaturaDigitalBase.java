package br.com.torlavia;

import br.com.torlavia.assinatura.AssinaturaDigitalBase;
import br.com.torlavia.assinatura.AssinaturaDigitalCms;
import br.com.torlavia.assinatura.AssinaturaDigitalPdf;
import br.com.torlavia.assinatura.AssinaturaDigitalXml;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalFormatoEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalParametrosEnum;
import br.com.torlavia.enums.LSAAssinaturaParametrosEnum;
import br.com.torlavia.exception.LSAAssinaturaDigitalException;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class LSAAssinaturaDigitalBase {

  public static final String PADRAO_ASSINATURA_CMS = "CMS";

  public static final String PADRAO_ASSINATURA_PDF = "PDF";

  public static final String PADRAO_ASSINATURA_XML = "XML";

  protected AssinaturaDigitalBase assinatura;  //instância da classe para assinatura
  protected JSONObject parametros;  									//objeto com os parâmetros para assinatura

  private String idMessage;

  private LSGPrincipal principal;
  private JSONArray arquivosAssinados = new JSONArray();

  private InformacaoCertificado certificado;

  private Boolean exibeProgresso;

  /**
   * Seta a referência à classe de controle
   */
  public void setPrincipal(LSGPrincipal principal) {
    this.principal = principal;
  }

  /**
   * Método para receber o objeto com os parâmetros do javascript
   *
   * @param parametros
   */
  public void setParametros(JSONObject parametros) {
    this.parametros = parametros;
  }

  /**
   * Seta o id da mensagem
   */
  public void setIdMessage(String idMessage) {
    this.idMessage = idMessage;
  }

  /**
   * Retorna o objeto para o principal
   *
   * @return LSGPrincipal - O principal do servidor local
   */
  public LSGPrincipal getPrincipal() {
    return this.principal;
  }

  /**
   * Retorna o objeto com os parâmetros
   *
   * @return JSONObject - Os parâmetros passados pelo javascript
   */
  public JSONObject getParametros() {
    return this.parametros;
  }

  /**
   * Retorna um determinado parametro, que esteja direto no objeto
   *
   * @param value - Nome do parametro a ser retornado
   * @return String - Valor correspondente ao parâmetro requerido
   */
  public String getParametro(String value) {
    return this.parametros.getString(value);
  }

  /**
   * Retorna um array json com a lista de arquivos assinados
   *
   * @return
   */
  public JSONArray getArquivosAssinados() {
    return this.arquivosAssinados;
  }

  /**
   * Retorna o primeiro objeto json da lista de arquivos para assinatura
   *
   * @return JSONObject
   */
  public JSONObject getJsonArquivo() {
    JSONArray array = this.getParametros().getJSONArray(AssinaturaDigitalParametrosEnum.ARQUIVOS_ASSINATURA.toString());
    return array.getJSONObject(0);
  }

  /**
   * Método que efetua a assinatura
   *
   * @throws br.com.torlavia.exception.LSAAssinaturaDigitalException
   */
  public void doAssinatura() throws LSAAssinaturaDigitalException {

    // recupera a instancia para usando na assinatura
    this.doInstanceAssinatura();

    // Chama o método principal de inicializacao
    this.doIniciaAssinatura();

    //Configuração do download de certificado OnLine e cadeia de certificado
    this.doConfiguracaoAssinaturaDigitalRequisicao();

    // Chama o assinador
    if (!this.doAssinaturaArquivos()) {
      if (this.assinatura != null) {
        throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_REALIZAR_ASSINATURA, assinatura.getLastError());
      } else {
        throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_REALIZAR_ASSINATURA);
      }
    }
  }

  /**
   * Retorna o json com o retorno de arquivo(s) assinado(s)
   *
   * @return JSONArray
   */
  public JSONArray getDadosRetorno() {
    JSONArray jsonRetorno = new JSONArray();
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("arquivosAssinados", this.arquivosAssinados);

    jsonRetorno.put(jsonObject);

    return jsonRetorno;
  }

  /**
   * Adiciona um arquivo ao array de arquivos assinados a ser retornado ao javascript
   *
   * @param path
   * @param fileName
   * @param atualizado
   */
  protected void addArquivoAssinado(String path, String fileName, boolean atualizado) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("path", path);
    jsonObject.put("fileName", fileName);
    jsonObject.put("atualizado", atualizado);

    this.arquivosAssinados.put(jsonObject);
  }

  /**
   * Propriedade com o certificado a ser utilizado para a assinatura
   */
  protected InformacaoCertificado getCertificado() throws LSAAssinaturaDigitalException {
    if (this.certificado == null) {
      LSACertificadoManager certManager = new LSACertificadoManager();
      certManager.setFiltrosParametros(this.getParametros());
      certManager.setFiltrosPropriedades(this.getPrincipal().getPropriedades());

      List<InformacaoCertificado> certificados = certManager.getCertificadoManager().getAllCertificados();
      if (certificados.size() == 0 || certificados.size() > 1) {
        throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.CERTIFICADO_NAO_ENCONTRADO);
      }

      this.certificado = certificados.get(0);
    }

    return this.certificado;
  }

  /**
   * Método que recupera a instância da classe para usar na assinatura dependendo do padrão de assinatura definido nos parâmetros
   */
  public void doInstanceAssinatura() {
    this.assinatura = null;

    switch (this.getParametro(LSAAssinaturaParametrosEnum.PADRAO_ASSINATURA.toString())) {
      case PADRAO_ASSINATURA_PDF:
        this.assinatura = new AssinaturaDigitalPdf();
        break;
      case PADRAO_ASSINATURA_XML:
        this.assinatura = new AssinaturaDigitalXml();
        break;
      case PADRAO_ASSINATURA_CMS:
        this.assinatura = new AssinaturaDigitalCms();
        break;
    }
  }

  /**
   * Método principal de inicialização da assinatura
   */
  public void doIniciaAssinatura() throws LSAAssinaturaDigitalException {
    if (this.assinatura != null) {
      this.assinatura.setCertificado(this.getCertificado());
      this.assinatura.setFormataDadosEntrada(AssinaturaDigitalFormatoEnum.valueOf(this.getParametros().getInt(LSAAssinaturaParametrosEnum.FORMATO_DADOS_ENTRADA.toString())));
      this.assinatura.setFormataDadosSaida(AssinaturaDigitalFormatoEnum.valueOf(this.getParametros().getInt(LSAAssinaturaParametrosEnum.FORMATO_DADOS_SAIDA.toString())));
      this.assinatura.setIncluiCadeia(this.getParametros().getBoolean(LSAAssinaturaParametrosEnum.INCLUI_CADEIA.toString()));
      this.assinatura.setObterCadeiaOnLine(this.getParametros().getBoolean(LSAAssinaturaParametrosEnum.OBTER_CADEIA_ONLINE.toString()));

      if (this.getParametros().has(AssinaturaDigitalParametrosEnum.ALGORITMO_HASH.toString())) {
        this.assinatura.setAlgoritmoHash(this.getParametros().getInt(AssinaturaDigitalParametrosEnum.ALGORITMO_HASH.toString()));
      }
    }
  }

  /**
   * Método que configura o proxy das requisições para obter a cadeia de certificados
   */
  private void doConfiguracaoAssinaturaDigitalRequisicao() {
    if (this.assinatura != null && this.assinatura.getObterCadeiaOnLine() && this.assinatura.getIncluiCadeia()) {
      IRQRequisicaoDownload oRequisicaoDownload = LSGRequisicao.getNewRequisicaoDownload();

      if (oRequisicaoDownload.getProxy() != null) {
        this.assinatura.getAssinaturaDigitalRequisicao().setProxy(oRequisicaoDownload.getProxy());
      }
    }
  }

  /**
   * Retorna uma instancia de Documento Assinatura
   *
   * @return AssinaturaDigitalArquivo - instancia de um AssinaturaDigitalArquivo
   */
  public AssinaturaDigitalArquivo getNewArquivoAssinatura() {
    return new AssinaturaDigitalArquivo();
  }

  /**
   * Método que cria os arquivos temporários para assinatura
   *
   * @param oArquivo AssinaturaDigitalArquivo
   */
  public void doCriaTempArquivos(AssinaturaDigitalArquivo oArquivo) throws LSAAssinaturaDigitalException {
    File pathLocalFile = LSGGenericUtils.getTempDir("Assinatura");

    Path pathTempEntrada = null;
    Path pathTempSaida = null;

    try {
      //cria o arquivo de entrada
      pathTempEntrada = Files.createTempFile(pathLocalFile.toPath(), "tmpEntrada", ".tmp");
      //cria o arquivo de saida
      pathTempSaida = Files.createTempFile(pathLocalFile.toPath(), "tmpSaida", ".tmp");
    } catch (Exception ex) {
      LSGSystemLog.log("N\u00e3o foi poss\u00edvel criar o arquivo tempor\u00e1rio para assinatura.", Level.WARNING);
    }

    if (pathTempEntrada == null || !new File(pathTempEntrada.toString()).exists()) {
      throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_CRIAR_ARQUIVO, String.valueOf(pathTempEntrada));
    }

    if (pathTempSaida == null || !new File(pathTempSaida.toString()).exists()) {
      throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_CRIAR_ARQUIVO, String.valueOf(pathTempSaida));
    }

    oArquivo.setPathEntrada(pathTempEntrada.toString());
    oArquivo.setPathSaida(pathTempSaida.toString());
  }

  /**
   * Método que realiza o download de um arquivo pra um path temporário
   *
   * @param oArquivo AssinaturaDigitalArquivo
   * @param jsonObject
   */
  public void doDownloadArquivo(AssinaturaDigitalArquivo oArquivo, JSONObject jsonObject) throws LSAAssinaturaDigitalException {
    String urlEntrada = jsonObject.getString(LSAAssinaturaParametrosEnum.URL_ENTRADA.toString());
    String nomeArquivo = jsonObject.getString(LSAAssinaturaParametrosEnum.ARQUIVO_NOME.toString());

    IRQRequisicaoDownload oRequisicaoDownload = this.principal.getNewRequisicaoDownload(urlEntrada, oArquivo.getPathEntrada(), true);
    //efetua o download do arquivo
    if (!oRequisicaoDownload.doDownloadFile()) {
      // apaga os arquivos temporários
      this.doRemoveArquivosFisicos(oArquivo);
      new File(oArquivo.getPathSaida()).delete();

      throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_REALIZAR_DOWNLOAD, oRequisicaoDownload.getErrorMessageJson());
    } else {
      oArquivo.setNomeArquivo((!nomeArquivo.equals("") ? nomeArquivo : oRequisicaoDownload.getFileName()));
    }

    String fileNameRequest = oRequisicaoDownload.getFileNameFromHeaderContent();
    if (oRequisicaoDownload.isFileAttachment() || !fileNameRequest.equals("")) {
      /*
			 Avaliação do tamanho do arquivo baixado em relação ao content length
       */
      File pFile = new File(oArquivo.getPathEntrada());

      if (oRequisicaoDownload.getResponseLength() != pFile.length()) {
        this.doRemoveArquivosFisicos(oArquivo);
        new File(oArquivo.getPathSaida()).delete();
        throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_ARQUIVO_CORROMPIDO);
      }
    }
  }

  /**
   * Método que efetua o upload do arquivo assinado para a URL informada através do javascript
   *
   * @param oArquivo AssinaturaDigitalArquivo
   * @param jsonObject
   */
  public void doUploadArquivo(AssinaturaDigitalArquivo oArquivo, JSONObject jsonObject) throws LSAAssinaturaDigitalException {
    boolean atualizado = false;

    String urlSaida = jsonObject.getString(LSAAssinaturaParametrosEnum.URL_SAIDA.toString());
    String arquivoId = jsonObject.getString(LSAAssinaturaParametrosEnum.ARQUIVO_ID.toString());

    File pFile = new File(oArquivo.getPathSaida());
    if (pFile.length() <= this.principal.getMaxFileSize() * 1024 * 1024) {
      IRQRequisicaoUpload oRequisicaoUpload = this.principal.getNewRequisicaoUpload(urlSaida,
          oArquivo.getPathSaida(),
          arquivoId,
          true);

      // Gerando dados do certificado
      JSONObject jsoL = new JSONObject(this.getCertificado().toHashMap());
      oRequisicaoUpload.addParametro("dados", jsoL.toString());

      if (!oRequisicaoUpload.doUploadFile()) {
        // exclui o arquivo assinado
        pFile.delete();

        throw new LSAAssinaturaDigitalException(LSAAssinaturaDigitalException.ERRO_REALIZAR_UPLOAD, oRequisicaoUpload.getErrorMessageJson());
      }
      atualizado = true;
    }

    this.addArquivoAssinado(pFile.toPath().toString(), oArquivo.getNomeArquivo(), atualizado);
  }

  /**
   * Método que remove os arquivos físicos
   *
   * @param oArquivo AssinaturaDigitalArquivo
   */
  public void doRemoveArquivosFisicos(AssinaturaDigitalArquivo oArquivo) {
    File pFile = new File(oArquivo.getPathEntrada());
    pFile.delete();
  }

  /**
   * Método que verifica se deve exibir a ProgressBar
   *
   * @return true - para exibir | false - para ocultar
   */
  private boolean isExibirProgresso() {

    if (this.exibeProgresso == null) {
      if (!this.parametros.has(LSAAssinaturaParametrosEnum.ASSINATURA_PROGRESSO.toString())) {
        this.exibeProgresso = false;
      } else if (!this.parametros.getBoolean(LSAAssinaturaParametrosEnum.ASSINATURA_PROGRESSO.toString())) {
        this.exibeProgresso = false;
      } else {
        this.exibeProgresso = true;
      }
    }

    return this.exibeProgresso;
  }

  /**
   * Método que envia mensagens de progresso da assinatura
   *
   * @param position int
   * @param total int
   */
  private void doEnviaProgressoAssinatura(int position, int total) {
    if (total > 1 && this.isExibirProgresso()) {
      JSONObject jsonProgresso = new JSONObject();
      jsonProgresso.put("percentual", (position * 100) / total);
      jsonProgresso.put("arquivoAtual", position);
      jsonProgresso.put("totalArquivos", total);

      LSGMessage mensagem = new LSGMessage();
      mensagem.setId(this.idMessage);
      mensagem.setProcess("progressoAssinatura");
      mensagem.setSuccess(true);
      mensagem.setData((new JSONArray()).put(jsonProgresso));

      this.principal.doSendMessageFuture(mensagem);
    }
  }

  /**
   * Método para assinatura
   *
   * @return true para sucesso ou false para falha
   * @throws br.com.torlavia.exception.LSAAssinaturaDigitalException
   */
  public boolean doAssinaturaArquivos() throws LSAAssinaturaDigitalException {
    if (this.assinatura == null) {
      return false;
    }

    JSONArray jsoAssinatura = this.getParametros().getJSONArray(LSAAssinaturaParametrosEnum.ARQUIVOS_ASSINATURA.toString());

    int qtdArquivos = jsoAssinatura.length();

    LSGSystemLog.log("Buscando arquivo(s) para assinatura, total de " + qtdArquivos + " arquivo(s)", Level.INFO);

    for (int i = 0; i < qtdArquivos; i++) {
      this.assinatura.resetArquivo();

      //objeto com os dados do arquivo
      JSONObject jsoAssinaturaArquivo = jsoAssinatura.getJSONObject(i);

      //cria uma nova instancia da classe com as preopriedades definidas
      AssinaturaDigitalArquivo oArquivo = this.getNewArquivoAssinatura();

      //cria os arquivos temporarios
      doCriaTempArquivos(oArquivo);
      //Envia mensagem com progresso caso seja utilizado mais de um arquivo
      this.doEnviaProgressoAssinatura(i + 1, qtdArquivos);
      // download
      this.doDownloadArquivo(oArquivo, jsoAssinaturaArquivo);

      //adiciona o objeto de arquivo na lista do parametro
      this.assinatura.addArquivo(oArquivo);

      // chama metodo que realiza a assinatura na classe generica
      this.assinatura.processaAssinatura();
      if (this.assinatura.isError()) {
        //remove o arquivo de entrada
        this.doRemoveArquivosFisicos(oArquivo);
        //Remove o arquivo temporário de saida
        File arquivoTemp = new File(oArquivo.getPathSaida());
        arquivoTemp.delete();
        return false;
      } else {
        //remove o arquivo de entrada
        this.doRemoveArquivosFisicos(oArquivo);
        //informa o local do arquivo que sera enviado e o nome do arquivo da entrada para enviar no mesmo nome -> oAssinaturaDigitalArquivo (path, name)
        this.doUploadArquivo(oArquivo, jsoAssinaturaArquivo);

        //libera memoria
        System.gc();
      }
    }

    return true;
  }
}
