package br.com.seldetra.comuns.status.enums;

/**
 * Read from a PDF's SigFieldLock entry. The last three names match TipoCertificacaoEnum constants,
 * so valueOf by name converts between them. NENHUMA_RESTRICAO has no counterpart there.
 */
public enum TipoRestricaoEnum {
	
	/**
	 * Não existe um SigFieldLock no PDF original e, portanto, nenhuma restrição ao documento.
	 */
	NENHUMA_RESTRICAO, 
	
	/**
	 * O valor da entrada SigFieldLock é Todos e, portanto, qualquer alteração em uma campo do formulário é proibida.
	 */
	DESABILITAR_QUALQUER_ALTERACAO,
	 
	/**
	 * O valor da entrada SigFieldLock é Include, e o SigFieldLock contém uma lista dos campos de formulário proibidos para alteração. 
	 */
	PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS,
	
	/**
	 * O valor da entrada SigFieldLock é Exclude, e o SigFieldLock contém uma lista dos campos de formulário que são permitidos para alteração. 
	 * Portanto, a alteração em todos os campos de formulário, com exceção daqueles na lista, não é permitida.
	 */
	PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS

}
