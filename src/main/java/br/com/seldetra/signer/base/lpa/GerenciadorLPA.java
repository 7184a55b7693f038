package br.com.seldetra.signer.base.lpa;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.cache.CacheLPAEmArquivo;
import br.com.seldetra.signer.base.lpa.cache.CacheLPAEmMemoria;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.BaixadorDePA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Singleton
 * GerenciadorLPA é capaz de realizar o download de uma ou mais Listas de Políticas de Assinatura, dependendo do
 * padrão especificado. Pode ser inicializado por meio de um método getInstance passando um padrão inicial,
 * ou sem um padrão, baixando sob demanda.
 *
 */
public class GerenciadorLPA {
	
	private static GerenciadorLPA instance;
	private static Padrao padraoInicial;
	private EstrategiaDeCacheAbstract<Padrao, LPA> cache;
	private final Map<Padrao, byte[]> assinaturasPorPadrao = new EnumMap<>(Padrao.class);
	private BaixadorDeLPA baixador;
	private String urlLPACades, urlAssinaturaLPACades;
	private String urlLPAXades, urlAssinaturaLPAXades;
	private String urlLPAPades, urlAssinaturaLPAPades;
	private static final String baseUrlPoliticas = "http://politicas.icpbrasil.gov.br/"; //$NON-NLS-1$
	private static final String nomeArquivoLPACadesP7s = "LPA_CAdES.p7s"; //$NON-NLS-1$
	private static final String nomeArquivoLPAPadesP7s = "LPA_PAdES.p7s"; //$NON-NLS-1$
	private static final String nomeArquivoLPAXadesXml = "LPA_XAdES.xml"; //$NON-NLS-1$
	
	private GerenciadorLPA(){
		
	}
	
	/**
	 * Retorna a instância do Gerenciador de LPA. Para acessar uma LPA a ser salva, basta utilizar o método
	 * getLPA desse Gerenciador.
	 * @return Instância
	 */
	public static GerenciadorLPA getInstance(){
		if( instance == null ){
			instance = new GerenciadorLPA();
		}
		return instance;
	}
	
	/**
	 * Retorna a instância do Gerenciador de LPA e guarda o padrão inicial passado como parâmetro, usado na criação do cache.
	 * Para acessar uma LPA a ser salva, basta utilizar o método getLPA desse Gerenciador.
	 * @param padraoInicial Padrão a ser utilizado como padrão inicial.
	 * @return Instância.
	 */
	public static GerenciadorLPA getInstance( Padrao padraoInicial ){
		if( instance == null ){
			instance = new GerenciadorLPA();
			GerenciadorLPA.padraoInicial = padraoInicial;
		}
		return instance;
	}
	
	/**
	 * Retorna a instância do Gerenciador de LPA e seta a estratégia de cache utilizada.
	 * @param cache
	 * @return Instância.
	 */
	public static GerenciadorLPA getInstance( EstrategiaDeCacheAbstract<Padrao, LPA> cache ){
		if( instance == null ){
			instance = new GerenciadorLPA( cache );
		}
		return instance;
	}
	
	private GerenciadorLPA( EstrategiaDeCacheAbstract<Padrao, LPA> cache ){
		this.cache = cache;
	}
	
	private BaixadorDeLPA getBaixador(){
		if( baixador == null ){
			baixador = new BaixadorDeLPA( instance.cache );
		}
		return baixador;
	}
	
	/**
	 * Define o BaixadorDeLPA utilizado.
	 * @param baixador Baixador de LPAs.
	 */
	public void setBaixadorDeLPA( BaixadorDeLPA baixador ){
		this.baixador = baixador;
	}
	
	/**
	 * Utilizado para definir um baixador de política ao baixador de LPAs.
	 * @param baixador Baixador de políticas.
	 */
	public void setBaixadorDePA( BaixadorDePA baixador ){
		FabricaLPA.getInstance().setBaixador( baixador );
	}

	/**
	 * Este método é utilizado para obter um objeto LPA. Caso uma LPA ainda não tenha sido baixada,
	 * ou ela esteja expirada, será feito um download para refazer o cache.
	 * @param padrao Padrão ao qual a LPA pertence. 
	 * @return Objeto LPA.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA.
	 */
	public LPA getLPA( Padrao padrao ) throws ExcecaoLPA{
		if( padrao == null ){
			throw new ExcecaoLPA( "excecao.signer.lpa.padrao.ausente" ); //$NON-NLS-1$
		}
		LPA lpa = null;
		inicializarCache();
		lpa = (LPA) instance.cache.get( padrao );
		if( lpa == null || lpa.getProximaAtualizacao().before( new Date() ) ){
			lpa = baixarLPA( padrao );
		}
		return lpa;
	}
	
	/**
	 * Este método é utilizado para remover a LPA referente ao padrão passado como parâmetro.
	 * @param padrao Padrão da LPA ser removida.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA.
	 */
	public void removerLPA( Padrao padrao ) throws ExcecaoLPA{
		if( padrao == null ){
			throw new ExcecaoLPA( "excecao.signer.lpa.padrao.ausente" ); //$NON-NLS-1$
		}
		inicializarCache();
		instance.cache.remove( padrao );
		//remove arquivo caso exista
		removerArquivoLPA(padrao);
	}
	
	/**
	 * Inicializa a estrategia de Cache de acordo com a intancialização do gerenciador.
	 */
	private static void inicializarCache() {
		if( instance.cache == null ){
			if( padraoInicial == null ){
				try {
					instance.cache = new CacheLPAEmArquivo();
				} catch (Exception ex) {
					instance.cache = new CacheLPAEmMemoria();
				}
			} else {
				try {
					instance.cache = new CacheLPAEmArquivo( padraoInicial );
				} catch (Exception ex) {
					instance.cache = new CacheLPAEmMemoria();
				}
			}
		}
	}
	
	/**
	 * Se a assinatura já foi baixada para um padrão específico, retornará os bytes da assinatura em cache.
	 * Se não, lerá o arquivo local ou realizará o download do arquivo e, após isso, o armazenará em cache.
	 * Para atualizar cada cache, deve ser realizado o removerLPA(Padrao) e, consequentemente, o getAssinaturaLPA serão solicitados
	 * novamente.
	 * @param padrao Padrão especificado das políticas.
	 * @return Bytes da assinatura.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA.
	 */
	public byte[] getAssinaturaLPA( Padrao padrao ) throws ExcecaoLPA{
		byte[] assinaturaLPA = null;
		if( padrao == null ){
			throw new ExcecaoLPA( "excecao.signer.lpa.padrao.ausente" ); //$NON-NLS-1$
		}
		inicializarCache();
		assinaturaLPA = (byte[]) instance.assinaturasPorPadrao.get( padrao );
		if( assinaturaLPA == null ){
			String diretorioCache = null;
			if( cache instanceof CacheLPAEmArquivo ){
				diretorioCache = ((CacheLPAEmArquivo) cache).getDiretorioCache().getAbsolutePath();	
			}
			else{
				diretorioCache = CacheLPAEmArquivo.URL_REPOSITORIO_LPA;
			}
			String urlArquivoLPA = null;
			File arquivoLPA = null;
			switch( padrao ){
				case CADES:
					urlArquivoLPA = (urlAssinaturaLPACades == null) ? baseUrlPoliticas + nomeArquivoLPACadesP7s : urlAssinaturaLPACades;
					arquivoLPA = new File( diretorioCache, nomeArquivoLPACadesP7s);
					break;
				case PADES:
					urlArquivoLPA = (urlAssinaturaLPAPades == null) ? baseUrlPoliticas + nomeArquivoLPAPadesP7s : urlAssinaturaLPAPades;
					arquivoLPA = new File( diretorioCache, nomeArquivoLPAPadesP7s);
					break;
				case XADES:
					urlArquivoLPA = (urlAssinaturaLPAXades == null) ? baseUrlPoliticas + nomeArquivoLPAXadesXml : urlAssinaturaLPAXades;
					arquivoLPA = new File( diretorioCache, nomeArquivoLPAXadesXml);
					break;
				default:
					throw new ExcecaoLPA( "excecao.signer.lpa.padrao.nao.suportado", padrao ); //$NON-NLS-1$
			}
			if( arquivoLPA.exists() ){
				assinaturaLPA = lerArquivo( arquivoLPA );
			}
			else{
				assinaturaLPA = baixarArquivoLPA( urlArquivoLPA, arquivoLPA );
			}
			instance.assinaturasPorPadrao.put(padrao, assinaturaLPA);
		}
		return assinaturaLPA;
	}
	
	/**
	 * Retorna a url da LPA específica do padrão CAdES.
	 * @return URL padrão ou especificada pelo usuário.
	 */
	private String getUrlLPACades(){
		if (this.urlLPACades == null) {
			return baseUrlPoliticas + "LPA_CAdES.der"; //$NON-NLS-1$
		}
		return this.urlLPACades;
	}
	
	/**
	 * Permite definir a url da LPA CAdES.
	 * @param url URL definida pelo usuário.
	 */
	public void setUrlLPACades( String url ){
		this.urlLPACades = url;
	}
	
	/**
	 * Retorna a url da LPA específica do padrão PAdES.
	 * @return URL padrão ou especificada pelo usuário.
	 */
	private String getUrlLPAPades(){
		if (this.urlLPAPades == null) {
			return baseUrlPoliticas + "LPA_PAdES.der"; //$NON-NLS-1$
		}
		return this.urlLPAPades;
	}
	
	/**
	 * Permite definir a url da LPA PAdES.
	 * @param url URL definida pelo usuário.
	 */
	public void setUrlLPAPades( String url ){
		this.urlLPAPades = url;
	}
	
	/**
	 * Retorna a url da LPA específica do padrão XAdES.
	 * @return URL padrão ou especificada pelo usuário.
	 */
	private String getUrlLPAXades(){
		if (this.urlLPAXades == null) {
			return baseUrlPoliticas + "LPA_XAdES.xml"; //$NON-NLS-1$
		}
		return this.urlLPAXades;
	}
	
	/**
	 * Permite definir a url da LPA XAdES.
	 * @param url URL definida pelo usuário.
	 */
	public void setUrlLPAXades( String url ){
		this.urlLPAXades = url;
	}
	
	/**
	 * Retorna a url da assinatura referente à LPA CAdES
	 * @return URL padrão ou especificada pelo usuário.
	 */
	private String getUrlAssinaturaLPACades(){
		if (this.urlAssinaturaLPACades == null) {
			return baseUrlPoliticas + nomeArquivoLPACadesP7s;
		}
		return this.urlAssinaturaLPACades;
	}
	
	/**
	 * Permite definir a url da assinatura referente à LPA CAdES.
	 * @param urlAssinaturaLPACades URL definida pelo usuário.
	 */
	public void setUrlAssinaturaLPACades(String urlAssinaturaLPACades) {
		this.urlAssinaturaLPACades = urlAssinaturaLPACades;
	}
	
	/**
	 * Retorna a url da assinatura referente à LPA PAdES
	 * @return URL padrão ou especificada pelo usuário.
	 */
	private String getUrlAssinaturaLPAPades(){
		if (this.urlAssinaturaLPAPades == null) {
			return baseUrlPoliticas + nomeArquivoLPAPadesP7s;
		}
		return this.urlAssinaturaLPAPades;
	}
	
	/**
	 * Permite definir a url da assinatura referente à LPA PAdES.
	 * @param urlAssinaturaLPAPades URL definida pelo usuário.
	 */
	public void setUrlAssinaturaLPAPades(String urlAssinaturaLPAPades) {
		this.urlAssinaturaLPAPades = urlAssinaturaLPAPades;
	}
	
	private String getUrlAssinaturaLPAXades() {
		if (this.urlAssinaturaLPAXades == null) {
			return baseUrlPoliticas + nomeArquivoLPAXadesXml;
		}
		return this.urlAssinaturaLPAXades;
	}
	
	/**
	 * Permite definir a url da assinatura referente à LPA XAdES.
	 * @param urlAssinaturaLPAXades URL definida pelo usuário. 
	 */
	public void setUrlAssinaturaLPAXades(String urlAssinaturaLPAXades) {
		this.urlAssinaturaLPAXades = urlAssinaturaLPAXades;
	}

	/**
	 * Irá delegar o download da LPA para o BaixadorDeLPA e verificar se ela foi obtida e não está expirada.
	 * @param padrao Padrão da LPA a ser baixada.
	 * @return Objeto LPA.
	 * @throws ExcecaoLPA Na ocorrência de problemas referentes a LPA.
	 */
	private LPA baixarLPA( Padrao padrao ) throws ExcecaoLPA{
		String url = ""; //$NON-NLS-1$
		switch( padrao ){
			case CADES:
				url = (urlLPACades == null) ? getUrlLPACades() : urlLPACades;
				break;
			case PADES:
				url = (urlLPAPades == null) ? getUrlLPAPades() : urlLPAPades;
				break;
			case XADES:
				url = (urlLPAXades == null) ? getUrlLPAXades() : urlLPAXades;
				break;
			default:
				throw new ExcecaoLPA( "excecao.signer.lpa.padrao.nao.suportado", padrao ); //$NON-NLS-1$
		}
		LPA lpa = null;
		try {
			lpa = getBaixador().baixar( new URL( url ) );
		} catch (ExcecaoLPA ex){
			throw ex;
		} catch (Exception ex) {
			throw new ExcecaoLPA("excecao.signer.lpa.download", ex); //$NON-NLS-1$
		}
		if( padrao == Padrao.CADES || padrao == Padrao.PADES ){
			removerArquivoLPA( padrao );
		}
		if( lpa == null ){
			throw new ExcecaoLPA( "excecao.signer.lpa.nula" ); //$NON-NLS-1$
		}
		if( lpa.getProximaAtualizacao().before( new Date() ) ){
			throw new ExcecaoLPA( "excecao.signer.lpa.expirada" ); //$NON-NLS-1$
		}
		return lpa;
	}
	
	/**
	 * Remove o arquivo da assinatura da LPA (P7S CAdES, XML XAdES, ou P7S PAdES para os demais padrões) e a assinatura em memória do padrão.
	 * @param padrao
	 */
	private void removerArquivoLPA( Padrao padrao ){
		String diretorioCache = null;
		if( cache instanceof CacheLPAEmArquivo ){
			diretorioCache = ((CacheLPAEmArquivo) cache).getDiretorioCache().getAbsolutePath();	
		}
		else{
			diretorioCache = CacheLPAEmArquivo.URL_REPOSITORIO_LPA;
		}
		File arquivoLPA;
		if( padrao == Padrao.CADES ){
			arquivoLPA =  new File( diretorioCache, nomeArquivoLPACadesP7s );
		}
		else if( padrao == Padrao.XADES ){
			arquivoLPA =  new File( diretorioCache, nomeArquivoLPAXadesXml );
		}
		else{
			arquivoLPA =  new File( diretorioCache, nomeArquivoLPAPadesP7s );
		}
		if( arquivoLPA.exists() ){
			arquivoLPA.delete();
		}
		instance.assinaturasPorPadrao.remove( padrao );
	}
	
	/**
	 * Utilizado para Leitura do arquivo P7S da LPA em cache.
	 * @param arquivoP7S #File que está sendo lido.
	 * @return Array de bytes do arquivo P7S.
	 * @throws ExcecaoLPA Caso não possa ler o arquivo.
	 */
	private static byte[] lerArquivo( File arquivoP7S ) throws ExcecaoLPA{
		try (InputStream inputStream = new FileInputStream( arquivoP7S )) {
			byte[] p7s = IOUtils.toByteArray(inputStream);
			inputStream.close();
			return p7s;
		} catch (Exception ex) {
			throw new ExcecaoLPA(ex);
		}
	}
	
	/**
	 * Baixa os bytes do arquivo P7S de determinada url e os grava no arquivo informado.
	 * @param url url do arquivo P7S.
	 * @param arquivoP7S
	 * @return Retorna os bytes do arquivo P7S (assinatura).
	 * @throws ExcecaoLPA Em situações de problema com a comunicação com o servidor ou leitura dos bytes.
	 */
	private byte[] baixarArquivoLPA( String url, File arquivoP7S ) throws ExcecaoLPA{
		try (InputStream in = getBaixador().baixarArquivoStream( new URL( url ) )) {
			byte[] p7s = IOUtils.toByteArray(in);
			in.close();
			
			try (OutputStream os = new FileOutputStream( arquivoP7S )) {
				os.write(p7s);
				os.close();
			}
			
			return p7s;
		} catch (Exception ex) {
			throw new ExcecaoLPA( "excecao.signer.lpa.download", ex); //$NON-NLS-1$
		}
	}
}
