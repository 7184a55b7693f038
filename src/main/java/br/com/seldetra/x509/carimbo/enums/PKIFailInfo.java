/*
 * Pairs each failure reason with a number and a message key, and turns an incoming integer code
 * into one of these reasons.
 */
package br.com.seldetra.x509.carimbo.enums;

public enum PKIFailInfo {

	ALGORITMO_INVALIDO(0, "excecao.ts.resposta.rejeitado.algoritmo.invalido"),
	REQUISICAO_INVALIDA(2, "excecao.ts.resposta.rejeitado.requisicao.invalida"),
	FORMATO_DADOS_INVALIDO(5, "excecao.ts.resposta.rejeitado.formato.dados.invalido"),
	HORA_NAO_DISPONIVEL(14, "excecao.ts.resposta.rejeitado.hora.nao.disponivel"),
	POLITICA_INVALIDA(15, "excecao.ts.resposta.rejeitado.politica.invalida"),
	EXTENSAO_INVALIDA(16, "excecao.ts.resposta.rejeitado.extensao.invalida"),
	INFO_ADICIONAL_NAO_DISPONIVEL(17, "excecao.ts.resposta.rejeitado.info.adicional.nao.disponivel"),
	FALHA_NO_SISTEMA(25, "excecao.ts.resposta.rejeitado.falha.sistema");
	
	private int valorStatus;
	private String chave;
	
	private PKIFailInfo(int valor, String chave) {
		this.valorStatus = valor;
		this.chave = chave;
	}
	
	/**
	 * Each reason is reached by exactly two accepted codes; for example, 0x100 or 13617 both give
	 * POLITICA_INVALIDA. No reason's own valorStatus (0, 2, 5, 14, 15, 16, 17, 25) is among the
	 * cases, so getValorStatus() of the result never equals the code it was looked up by.
	 */
	public static PKIFailInfo getPKIFailInfo(int pkiFailInfoValor) {
		switch (pkiFailInfoValor) {
			case 0x30:
			case 0x80:	
				return PKIFailInfo.ALGORITMO_INVALIDO;
			case 32:
			case 0x32:
				return PKIFailInfo.REQUISICAO_INVALIDA;
			case 4:
			case 0x35:
				return PKIFailInfo.FORMATO_DADOS_INVALIDO;
			case 0x200:
			case 13361:
				return PKIFailInfo.HORA_NAO_DISPONIVEL;
			case 0x100:
			case 13617:
				return PKIFailInfo.POLITICA_INVALIDA;
			case 0x800000:
			case 13873:
				return PKIFailInfo.EXTENSAO_INVALIDA;
			case 0x400000:
			case 14129:
				return PKIFailInfo.INFO_ADICIONAL_NAO_DISPONIVEL;
			case 0x40000000:
			case 13618:
				return PKIFailInfo.FALHA_NO_SISTEMA;
			// Codes outside the listed cases give null rather than an exception, so callers have
			// to handle a null result.
			default:
				return null;
		}
	}
	
	public final int getValorStatus() {
		return valorStatus;
	}
	
	public final String getChave() {
		return chave;
	}
}
