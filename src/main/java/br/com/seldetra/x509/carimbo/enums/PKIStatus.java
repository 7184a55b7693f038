/*
 * Lists six status values, each with a number and a message key, and maps an integer back to its
 * status.
 */
package br.com.seldetra.x509.carimbo.enums;

public enum PKIStatus {
	
	SUCESSO(0, "excecao.ts.resposta.status"),
	SUCESSO_COM_RESTRICOES(1, "excecao.ts.resposta.status"),
	REJEITADO(2, "excecao.ts.resposta.rejeitado"),
	ESPERANDO(3, "excecao.ts.resposta.esperando"),
	AVISO_REVOGACAO(4, "excecao.ts.resposta.aviso.revogacao"),
	NOTIFICACAO_REVOGACAO(5, "excecao.ts.resposta.notificacao.revogacao");
	
	private int valor;
	private String chave;
	
	private PKIStatus(int valor, String chave) {
		this.valor = valor;
		this.chave = chave;
	}
	
	/**
	 * The lookup indexes values() by the integer, so it depends on declaration order matching
	 * valor. For example, 2 gives values()[2], which is REJEITADO. Reordering the constants would
	 * silently change results, and anything outside 0 to 5 returns null.
	 */
	public static PKIStatus getPKIStatus(int pkiStatusValor) {
		if(pkiStatusValor < 0 || pkiStatusValor > 5) {
			return null;
		}else {
			return PKIStatus.values()[pkiStatusValor];
		}
	}
	
	public final int getValor() {
		return valor;
	}
	
	public final String getChave() {
		return chave;
	}
}
