package br.com.torlavia;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * O principal do servidor local: guarda as propriedades, cria as requisições de download e upload
 * e enfileira as mensagens enviadas ao cliente fora da resposta (ex.: progresso da assinatura).
 */
public class LSGPrincipal {

	private LSGPropriedades propriedades;
	/**
	 * Tamanho máximo, em MB, de um arquivo enviado por upload.
	 */
	private int maxFileSize = 16;
	private final BlockingQueue<LSGMessage> mensagensFuturas = new LinkedBlockingQueue<LSGMessage>();

	public LSGPrincipal(LSGPropriedades propriedades) {
		this.propriedades = propriedades;
	}

	public LSGPropriedades getPropriedades() {
		return propriedades;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * Cria a requisição que baixa a url para o arquivo filePath.
	 *
	 * @param usaProxy false ignora o proxy configurado
	 */
	public IRQRequisicaoDownload getNewRequisicaoDownload(String url, String filePath, boolean usaProxy) {
		IRQRequisicaoDownload requisicao = new IRQRequisicaoDownload();
		requisicao.setUrl(url);
		requisicao.setFilePath(filePath);
		requisicao.setUsaProxy(usaProxy);
		return requisicao;
	}

	/**
	 * Cria a requisição que envia o arquivo filePath para a url, identificado por fileId.
	 *
	 * @param usaProxy false ignora o proxy configurado
	 */
	public IRQRequisicaoUpload getNewRequisicaoUpload(String url, String filePath, String fileId, boolean usaProxy) {
		IRQRequisicaoUpload requisicao = new IRQRequisicaoUpload();
		requisicao.setUrl(url);
		requisicao.setFilePath(filePath);
		requisicao.setFileId(fileId);
		requisicao.setUsaProxy(usaProxy);
		return requisicao;
	}

	/**
	 * Enfileira uma mensagem para o cliente; o canal com o navegador as retira da fila.
	 */
	public void doSendMessageFuture(LSGMessage mensagem) {
		mensagensFuturas.add(mensagem);
	}

	public BlockingQueue<LSGMessage> getMensagensFuturas() {
		return mensagensFuturas;
	}
}
