package br.com.seldetra.signer.xml.assinatura;

import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.util.ConfiguracaoNodo;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.PosicaoNodoSignature;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds XML signing options and per-document lists. The lists are read by document index and
 * return null past the end.
 */
public class ContextoAssinaturaXML extends ContextoAssinaturaAbstract {

	private static final String prefixo = "bry-xml-";

	// INFORMACOES SOBRE O DOCUMENTO A SER ASSINADO
	private boolean conteudoBinario = false;
	private boolean incluirXPathEnveloped = true;
	private boolean gerarXMLDSigSimplificado = false;
	/**
	 * The setter ignores null, so this default is never replaced by null.
	 */
	private TipoCanonicalizador canonicalizador = TipoCanonicalizador.EXCLUSIVO_COMENTARIOS;
	private PosicaoNodoSignature posicaoNodoSignature = PosicaoNodoSignature.NODO_ASSINADO;
	/**
	 * No default, so the getter returns null until a non-null value is set; it can never be reset
	 * to null.
	 */
	private FormatoAssinatura formatoAssinatura;

	private List<ConfiguracaoNodo> configuracoesNodos = new ArrayList<>();

	private List<String> nomesDosArquivos = new ArrayList<>();
	private final List<URL> urls = new ArrayList<>();
	private List<String> informacoes = new ArrayList<>();

	/**
	 * Never replaced and not cleared by apagarArquivos, so signed attributes accumulate across
	 * uses of the same context.
	 */
	private final List<byte[]> atributosAssinados = new ArrayList<>();

	public ContextoAssinaturaXML(X509Certificado certificado, Perfil perfil) {
		super(certificado, perfil);
	}

	/**
	 * Configura se o conteudo do documento a ser assinado é binario
	 * 
	 * @param conteudoBinario
	 */
	public void setConteudoBinario(boolean conteudoBinario) {
		this.conteudoBinario = conteudoBinario;
	}

	/**
	 * Identifica se o conteudo do documento é binario
	 * 
	 * @return <code>true</code> se o conteudo do documento a ser assinado é
	 *         binario
	 */
	public boolean isConteudoBinario() {
		return conteudoBinario;
	}

	/**
	 * Configura se deve ser gerado o XPath Enveloped dentro da assinatura, se
	 * nao for setado será considerado <code>true</code>
	 * 
	 * @param isGerarXPath
	 */
	public void setIncluirXPathEnveloped(boolean isGerarXPath) {
		this.incluirXPathEnveloped = isGerarXPath;
	}

	/**
	 * Identifica se deve incluir o XPath Enveloped dentro da assinatura
	 * 
	 * @return <code>true</code> se incluirXPath for setado
	 */
	public boolean isIncluirXPathEnveloped() {
		return incluirXPathEnveloped;
	}

	/**
	 * Configura se deve ser gerado o XMLDSig simplificado dentro da assinatura
	 * 
	 * @param gerarXMLDSigSimplificado
	 */
	public void setGerarXMLDSigSimplificado(boolean gerarXMLDSigSimplificado) {
		this.gerarXMLDSigSimplificado = gerarXMLDSigSimplificado;
	}

	/**
	 * Identifica se deve incluir o XMLDSig simplificado dentro da assinatura
	 * 
	 * @return <code>true</code> se gerarXMLDSigSimplificado for setado
	 */
	public boolean isGerarXMLDSigSimplificado() {
		return gerarXMLDSigSimplificado;
	}

	/**
	 * Define o canonicalizador que sera utilizado, um valor nulo será
	 * ignorado. O parametro algoritmo é opcional, se não configurado será
	 * utilizado o EXCLUSIVO_COMENTARIOS
	 * 
	 * @param canonicalizador
	 */
	public void setCanonicalizador(TipoCanonicalizador canonicalizador) {
		if (canonicalizador != null)
			this.canonicalizador = canonicalizador;
	}

	/**
	 * Retorna o algoritmo setado para a canonicalizacao
	 * 
	 * @return o algoritmo de canonicalizacao
	 */
	public TipoCanonicalizador getCanonicalizador() {
		return canonicalizador;
	}
	
	/**
	 * Define o Formato da Assinatura, um valor nulo será ignorado
	 * 
	 * @param formatoAssinatura
	 */
	public void setFormatoAssinatura(FormatoAssinatura formatoAssinatura) {
		if(formatoAssinatura != null)
			this.formatoAssinatura = formatoAssinatura;
	}

	/**
	 * Retorna o formato da assinatura
	 * 
	 * @return o formato da assinatura
	 */
	public FormatoAssinatura getFormatoAssinatura() {
		return formatoAssinatura;
	}

	/**
	 * Retorna a ConfiguracaoNodo no indice de acordo com a indexincao do nodo a ser
	 * assinado
	 * 
	 * @param index
	 * @return a ConfiguracaoNodo 
	 */
	public ConfiguracaoNodo getConfiguracaoNodo(int index) {
		// Only an index at or past the size gives null; a negative index throws
		// IndexOutOfBoundsException.
		if (index < configuracoesNodos.size())
			return configuracoesNodos.get(index);
		return null;
	}

	/**
	 * Retorna a quantidade de ConfiguracaoNodo que foram configurados para este contexto
	 * 
	 * @return a quantidade de elementos ConfiguracaoNodo
	 */
	public int getQuantidadeConfiguracoesNodos() {
		return configuracoesNodos.size();
	}

	/**
	 * Configura a lista de ConfiguracaoNodo para este contexto
	 * 
	 * @param configuracoesNodos
	 */
	public void setConfiguracoesNodos(List<ConfiguracaoNodo> configuracoesNodos) {
		// The list is kept by reference, so apagarArquivos empties the caller's list too. An
		// unmodifiable list makes the add method and apagarArquivos throw
		// UnsupportedOperationException.
		if (configuracoesNodos != null)
			this.configuracoesNodos = configuracoesNodos;
	}

	/**
	 * Adiciona um novo ConfiguracaoNodo
	 * 
	 * @param configuracaoNodo
	 */
	public void addConfiguracaoNodo(ConfiguracaoNodo configuracaoNodo) {
		// Null is stored, unlike in addURL, so getConfiguracaoNodo can return null for an index in
		// range.
		this.configuracoesNodos.add(configuracaoNodo);
	}

	/**
	 * Retorna a URL no indice de acordo com a indexincao do nodo a ser assinada
	 * 
	 * @param index
	 * @return a URL
	 */
	public URL getURL(int index) {
		// Same bounds rule as getConfiguracaoNodo.
		if (index < urls.size())
			return urls.get(index);
		return null;
	}

	/**
	 * Retorna a quantidade de URLs que foram configuradas para este contexto
	 * 
	 * @return a quantidade de URLs
	 */
	public int getQuantidadeURLs() {
		return urls.size();
	}

	/**
	 * Adiciona as URLs da lista a este contexto, ignorando as nulas
	 * 
	 * @param urls
	 */
	public void setUrls(List<URL> urls) {
		// Elements are appended to the existing URLs rather than replacing them, so calling this
		// twice keeps both sets.
		if (urls != null)
			for (URL url : urls)
				addURL(url);
	}

	/**
	 * Adiciona um nova URL
	 * 
	 * @param url
	 */
	public void addURL(URL url) {
		if (url != null)
			urls.add(url);
	}

	/**
	 * Retorna a lista dos nomes dos documentos
	 * 
	 * @return a lista de nomes dos documentos
	 */
	private List<String> getNomesDosArquivos() {
		return nomesDosArquivos;
	}

	/**
	 * Retorna o nome do documento na indexincao do array
	 * 
	 * @param index
	 * @return o nome do documento
	 */
	public String getNomeDoArquivo(int index) {
		// Same bounds rule as getConfiguracaoNodo.
		if (index < nomesDosArquivos.size())
			return nomesDosArquivos.get(index);
		return null;
	}

	/**
	 * Retorna a quantidade de nomes de documentos para este contexto
	 * 
	 * @return a quantidade de nomes de documentos
	 */
	public int getQuantidadeDeNomesDosArquivos() {
		return nomesDosArquivos.size();
	}

	/**
	 * Configura os nomes dos documentos para as assinaturas
	 * 
	 * @param nomesDosArquivos
	 */
	public void setNomesDosArquivos(List<String> nomesDosArquivos) {
		// Kept by reference, with the same effects as in setConfiguracoesNodos.
		if (nomesDosArquivos != null)
			this.nomesDosArquivos = nomesDosArquivos;

	}

	/**
	 * Adiciona um novo nome de documento
	 * 
	 * @param nomeDoArquivo
	 */
	public void addNomeDoArquivo(String nomeDoArquivo) {
		// No null check; null names are stored.
		this.nomesDosArquivos.add(nomeDoArquivo);
	}

	/**
	 * Retorna a informacao no indice informado
	 * 
	 * @param index
	 * @return a informacao, ou <code>null</code> se o indice nao existir
	 */
	public String getInformacao(int index) {
		// Same bounds rule as getConfiguracaoNodo.
		if (index < informacoes.size())
			return informacoes.get(index);
		return null;
	}

	/**
	 * Retorna a quantidade de informacoes que foram configuradas para este
	 * contexto
	 * 
	 * @return a quantidade de informacoes
	 */
	public int getQuantidadeDeInformacoes() {
		return informacoes.size();
	}

	/**
	 * Configura uma lista de informacoes para este contexto
	 * 
	 * @param informacoes
	 */
	public void setInformacoes(List<String> informacoes) {
		// Kept by reference. apagarArquivos does not clear informacoes, so they survive it.
		if (informacoes != null)
			this.informacoes = informacoes;
	}

	/**
	 * Adiciona uma nova informacao
	 * 
	 * @param informacao
	 */
	public void addInformacao(String informacao) {
		this.informacoes.add(informacao);
	}

	/**
	 * Configura a posicao na qual o nodo Signature deve ser incluso. Se nao for
	 * setado, o valor padrao utilizado sera o de NODO_ASSINADO. Um valor nulo
	 * sera ignorado.
	 * 
	 * @param posicao
	 */
	public void setPosicaoNodoSignature(PosicaoNodoSignature posicao) {
		if (posicao != null)
			this.posicaoNodoSignature = posicao;
	}

	/**
	 * Retorna a posicao do nodo Signature
	 * 
	 * @return a posicao do nodo Signature
	 */
	public PosicaoNodoSignature getPosicaoNodoSignature() {
		return posicaoNodoSignature;
	}

	@Override
	public void apagarArquivos() {
		// Clears URLs, node configurations and file names, while informacoes and
		// atributosAssinados stay intact.
		super.apagarArquivos();
		urls.clear();
		configuracoesNodos.clear();
		nomesDosArquivos.clear();
	}

	@Override
	public String getPrefixo() {
		return prefixo;
	}

	public void addAtributosAssinados(byte[] atributoAssinado) {
		// The array is stored as given, without a copy; null is accepted.
		this.atributosAssinados.add(atributoAssinado);
	}

	public List<byte[]> getAtributosAssinados() {
		// Returns the live list, so changes by the caller affect this context.
		return atributosAssinados;
	}

}
