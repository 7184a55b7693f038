/*
 * Maps each signature request parameter to the string key it is read under. toString returns that
 * key rather than the constant name, so PADRAO_ASSINATURA.toString() yields "padrao.assinatura"
 * for parameter lookups.
 */
package br.com.torlavia.enums;

public enum LSAAssinaturaParametrosEnum {
	ASSINATURA_PDF_LOCAL("atributo.assinatura.pdf.local"),
	ASSINATURA_PDF_RAZAO("atributo.assinatura.pdf.razao"),
	ASSINATURA_PROGRESSO("exibe.progresso.assinatura"),
	ASSINATURA_POSICAO_IMAGEM("assinatura.posicao.imagem"),
	ASSINATURA_PAGINA_IMAGEM("assinatura.pagina.imagem"),
	ASSINATURA_PDF_CARIMBO("assinatura.pdf.carimbo"),
	ARQUIVOS_ASSINATURA("arquivos.assinatura"),
	ARQUIVOS_ASSINADOS("arquivos.assinados"),
	ARQUIVO_NOME("arquivo.nome"),
	ARQUIVO_ID("arquivo.id"),
	COMENTARIO_CONTEUDO("comentario.conteudo"),
	EXIBE_CERTIFICADOS_INVALIDOS("exibe.certificados.invalidos"),
	FILTRO_CPF("filtro.cpf"),
	FILTRO_CNPJ("filtro.cnpj"),
	FORMATO_DADOS_ENTRADA("formato.dados.entrada"),
	FORMATO_DADOS_SAIDA("formato.dados.saida"),
	HASH_CERTIFICADO("hash.certificado"),
	INCLUI_CADEIA("inclui.cadeia"),
	NOME_ARQUIVO_SALVAR("assinatura.nome.arquivo.salvar"),
	OBTER_CADEIA_ONLINE("obter.cadeia.online"),
	PADRAO_ASSINATURA("padrao.assinatura"),
	QTDE_DIAS_CERTIFICADO_VALIDO("qnt.dias.certificado.valido"),
	URL_ENTRADA("url.entrada"),
	URL_SAIDA("url.saida"),
	URL_IMAGEM("url.imagem");
	
	/**
	 * Key text given to the constructor; each constant sets it once and it is never changed
	 * afterwards.
	 */
	private String name;

	private LSAAssinaturaParametrosEnum(String str) {
		this.name = str;
	}

	/**
	 * Overriding Enum.toString means concatenation and lookups use the dotted key; name() still
	 * gives the constant name.
	 */
	@Override
	public String toString() {
	    return name;
	}
}
