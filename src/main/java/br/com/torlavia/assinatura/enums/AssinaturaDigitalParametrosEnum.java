package br.com.torlavia.assinatura.enums;

/**
 * Configuration keys read by the signing process. The key often differs from the constant name:
 * CADEIA_VALIDA reads "valida.cadeia" and CADEIA_URL_CERTIFICADOS_RAIZ_CA reads
 * "url.certificados". Renaming a constant keeps its key, but editing a key string changes which
 * configuration entry is read.
 */
public enum AssinaturaDigitalParametrosEnum {
	
	/**
     * Define o algoritmo utilizado para gerar a assinatura digital.
     */
	ALGORITMO_HASH("algoritmo.hash"),
	
	/**
	 * Exibe o progresso de assinatura
	 */
	ASSINATURA_PROGRESSO("exibe.progresso.assinatura"),
	
	/**
	 * Diretórios que serão utilizados para gerar as assinaturas digitais. Suporta lista de diretórios através do delimitador ";".
	 */
	ARQUIVOS_ASSINATURA("arquivos.assinatura"),
	
  	/**
     * Define o caminho da pasta onde serão armazenados os arquivos assinados.
     */
	ARQUIVOS_ASSINADOS("arquivos.assinados"),
	
	/**
     * Define o nome do arquivo que será assinado.
     */
	ARQUIVO_NOME("arquivo.nome"),
	
	/**
     * Define o id do arquivo que será assinado.
     */
	ARQUIVO_ID("arquivo.id"),
	
	/**
	 * Define se a validação da cadeia do certificado vai ser feita ou não.
	 */ 
	CADEIA_VALIDA("valida.cadeia"),
	
	/**
     * Define a URL para obter os certificados para validação da cadeia.
     */
	CADEIA_URL_CERTIFICADOS_RAIZ_CA("url.certificados"),
	
	/**
     * Define a data inicial para calculo da validação da cadeia.
     */
	CADEIA_DATA_BASE_VERIFICACAO("data.verificacao"),
	
	/**
	 * Indica se os certificados não-confiáveis serão apresentados ao usuário para que possam escolher de uma lista de certificados disponíveis. 
	 * O objetivo de apresentar certificados que não são confiaveis ao usuário é : 
	 * 1. Certificados expirados que estão na prateleira. 
	 * 2. Certificados de outras PKI's que ainda não tem confiança nessas plataformas. 
	 */
	EXIBE_CERTIFICADOS_INVALIDOS("exibe.certificados.invalidos"),
	
	/**
	 * Determina o filtro por CPF
	 */
	FILTRO_CPF("filtro.cpf"),
	
	/**
	 * Determina o filtro por CNPJ
	 */
	FILTRO_CNPJ("filtro.cnpj"),
	
	/**
     * Define o tipo de formato que será utilizado para guardar os dados que vão ser assinados.
     */
	FORMATO_DADOS_ENTRADA("formato.dados.entrada"),
	
	/**
     * Define o formato que as assinaturas serão retornadas.
     */
	FORMATO_DADOS_SAIDA("formato.dados.saida"),
	
	/**
     * Define o nome do certificado selecionado para realizar a assinatura.
     */
	HASH_CERTIFICADO("hash.certificado"),
	
	/**
     * Indica se a cadeia de certificação a partir do certificado raiz de chave pública será incluída na assinatura.
     */
	INCLUI_CADEIA("inclui.cadeia"),
	
	/**
     * Define o nome do arquivo a ser salvo com assinatura.
     */
	NOME_ARQUIVO_SALVAR("assinatura.nome.arquivo.salvar"),

	/**
	 * Indica se a cadeia de certificados será obtida de forma Online
	 * (acessando as informações online dos certificados) ou Offline
	 * (através dos certificados da plataforma). 
	 */
	OBTER_CADEIA_ONLINE("obter.cadeia.online"),
	
	/**
	 * Define se o conteúdo deve ser assinado em apenas um envelope (todos no mesmo), ou em vários envelopes (um para cada).
	 */
	PADRAO_ASSINATURA("padrao.assinatura"),
	
	/**
     * Define a quantidade de dias que o certificado é válido.
     */
	QTDE_DIAS_CERTIFICADO_VALIDO("qnt.dias.certificado.valido"),
	
	/**
	 * Local de origem dos arquivos de entrada.
	 */
	URL_ENTRADA("url.entrada"),
	
	/**
	 * Local de saída do arquivo assinado.
	 */
	URL_SAIDA("url.saida");
	
	/**
	 * Holds the configuration key. It does not replace Enum.name(), which still gives the constant
	 * identifier.
	 */
	private String name;

	private AssinaturaDigitalParametrosEnum(String name) {
		this.name = name;
	}

	/**
	 * Returns the key, so string concatenation with a constant yields, for example,
	 * "algoritmo.hash" and not "ALGORITMO_HASH". Use name() when the identifier is needed.
	 */
	@Override
	public String toString() {
		return name;
	}

}
