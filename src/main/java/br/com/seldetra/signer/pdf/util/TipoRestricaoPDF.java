/*
 * Lists the modification restriction levels a signed PDF can carry. Each level has a string key
 * that getChave returns for other code to look up.
 */
package br.com.seldetra.signer.pdf.util;

public enum TipoRestricaoPDF {

	NENHUMA_RESTRICAO("restricao.nenhuma"),
	DESABILITAR_QUALQUER_ALTERACAO("restricao.qualquer.alteracao"),
	PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS("restricao.forms"),
	PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS("restricao.comments");
	
	private String chave;
	
	private TipoRestricaoPDF(String chave) {
		this.chave = chave;
	}

	public final String getChave() {
		return this.chave;
	}

}
