package br.com.seldetra.comuns.status.enums;

/**
 * <strong>CERTIFICADA</strong>: A validação da cadeia do certificado será realizada utilizando a data do carimbo do tempo, caso ele exista,
 * ou utilizando a data declarada, podendo ser na assinatura ou na validação (caso o tag 'dataAssinatura' não exista no conteúdo de origem 
 * ou não exista na requisição).</p> <p>
 * 
 * <strong>ATUAL</strong>: A validação da cadeia do certificado será realizada utilizando sempre a data atual, sendo assim ignorando qualquer outro critério.</p> <p>
 * 
 * <strong>DECLARADA</strong>: A validação da cadeia do certificado será realizada utilizando a data declarada, podendo ser na assinatura ou na validação.
 * Caso o 'dataAssinatura' não exista, o verificador apresenta a mensagem 'É necessário informar o tag assinatura junto da requisição'.</p> <p>
 *
 */
public enum TipoDataReferenciaEnum {

	/**
	 * Only the reference date for chain validation differs. CERTIFICADA prefers the timestamp date
	 * and falls back to the declared one when no timestamp exists.
	 */
	CERTIFICADA, ATUAL, DECLARADA 

}
