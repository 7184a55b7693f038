package br.com.seldetra.ts.protocolos;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.base.TipoRetorno;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoResposta;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Classe para execução de requisições de carimbo do tempo via protocolo HTTP. 
 * Constitui-se de uma implementação de um carimbador genérico para ser 
 * executado de forma independente ou através de um gerenciador de carimbos 
 * do tempo.
 *
 */
public class CarimbadorHTTP extends Carimbador {

	/**
	 * Content type of every request body. Responses are checked against tipoResposta.
	 */
	private final String tipoRequisicao = "application/timestamp-query";
	private final String tipoResposta = "application/timestamp-reply";
	private URL endereco;
	/**
	 * Both stay null until set. The setter ignores null or empty values, so once set they cannot
	 * be cleared.
	 */
	private String usuario, senha;
	private boolean ignorarSSL = false;
	private byte trustStore[];
	private String senhaCertificado;
	private String aliasCertificado;
	
	/**
	 * Cria uma nova instância.
	 */
	public CarimbadorHTTP() {
		super();
	}
	
	@Override
	public List<Carimbo> carimbar( ContextoRequisicao contexto ) throws ExcecaoTS {
		validarContexto(contexto);
		return criarResultados(contexto, TipoRetorno.CARIMBO, true);

	}
	
	@Override
	public List<Resposta> carimbar( ContextoRequisicao contexto, final boolean validarCarimbo ) throws ExcecaoTS {
		validarContexto(contexto);
		return criarResultados(contexto, TipoRetorno.RESPOSTA, validarCarimbo);
	}
	
	/**
	 * Retorna o endereço da requisição HTTP.
	 * 
	 * @return URL URL do servidor de carimbo do tempo.
	 */
	public URL getEndereco() {
		return endereco;
	}
	
	/**
	 * Retorna a senha utilizada na autenticação da comunicação HTTP.
	 * 
	 * @return String Senha da autenticação HTTP.
	 */
	public String getSenha() {
		return senha;
	}
	
	/**
	 * Retorna o usuário utilizado na autenticação da comunicação HTTP.
	 * 
	 * @return String Usuário da autenticação HTTP.
	 */
	public String getUsuario() {
		return usuario;
	}
	
	/**
	 * Verifica se a comunicação via SSL ignorará a validação do 
	 * certificado.
	 * 
	 * @return boolean true para ignorar a verificação ou false para realizar 
	 * 	a verificação do certificado.
	 */
	public boolean isIgnorarSSL() {
		return ignorarSSL;
	}
	
	/**
	 * Seta o valor que indica se a comunicação via SSL será feita 
	 * verificando ou ignorando a validação do certificado.
	 * 
	 * @param ignorarSSL true para ignorar a validação ou false para 
	 * 	validar o certificado.
	 */
	public void setIgnorarSSL(boolean ignorarSSL) {
		this.ignorarSSL = ignorarSSL;
	}
	
	@Override
	public void setServidor(String servidor) throws ExcecaoTS {
		this.servidor = servidor;
		String s = servidor;
		if (!servidor.startsWith("http://") && !servidor.startsWith("https://"))
			s = "http://".concat(s);
		try {
			endereco = new URL(s);
		} catch (MalformedURLException e) {
			throw new ExcecaoTS("excecao.ts.http.endereco", e, servidor);
		}
	}

	/**
	 * Seta os parâmetros de autenticação da comunicação HTTP.
	 * 
	 * @param usuario String Usuário da autenticação HTTP.
	 * @param senha String Senha da autenticação HTTP.
	 */
	public void setParametrosAutenticacao(String usuario, String senha) {
		// A null or empty argument leaves the previous value in place.
		if (usuario != null && !"".equals( usuario ) )
			this.usuario = usuario;
		if (senha != null && !"".equals( senha ) )
			this.senha = senha;
	}

	/**
	 * Seta os parâmetros necessários para a comunicação SSL durante a 
	 * requisição.
	 * 
	 * @param dadosTrustStore InputStream Trust store que contém o 
	 * 	certificado do servidor para ser verificado durante a comunicação SSL.
	 * @param senhaCertificado String Senha do keystore.
	 * @param aliasCertificado String Alias do certificado a ser utilizado na 
	 * 	comunicação SSL.
	 * @throws ExcecaoTS Lançada em caso de alguma exceção relacionada ao 
	 * 	tratamento de dados SSL.
	 */
	public void setParametrosSSL(InputStream dadosTrustStore, String senhaCertificado, String aliasCertificado) throws ExcecaoTS {
		try {
			// The whole trust store is kept in memory, so every communication can open a fresh
			// stream over the same bytes.
			trustStore = IOUtils.toByteArray(dadosTrustStore);
		} catch (Exception e) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.truststore", e);
		}
		this.senhaCertificado = senhaCertificado;
		this.aliasCertificado = aliasCertificado;
	}

	/**
	 * Seta os parâmetros necessários para a comunicação SSL durante a 
	 * requisição.
	 * 
	 * @param caminhoTrustStore String Endereço do trust store que contém o 
	 * 	certificado do servidor para ser verificado durante a comunicação SSL.
	 * @param senhaCertificado String Senha do keystore.
	 * @param aliasCertificado String Alias do certificado a ser utilizado na 
	 * 	comunicação SSL.
	 * @throws ExcecaoTS Lançada em caso de alguma exceção relacionada ao 
	 * 	tratamento de dados SSL.
	 */
	public void setParametrosSSL(String caminhoTrustStore, String senhaCertificado, String aliasCertificado) throws ExcecaoTS {
		try (FileInputStream entrada = new FileInputStream(caminhoTrustStore)) {
			trustStore = IOUtils.toByteArray(entrada);
		} catch (Exception e) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.truststore", e);
		}
		this.senhaCertificado = senhaCertificado;
		this.aliasCertificado = aliasCertificado;
	}
	
	@Override
	public void validarContexto(ContextoRequisicao contexto) throws ExcecaoTS {
		super.validarContexto(contexto);
		// User and password must be both present or both absent. A proxy, when set, must be of
		// type HTTP.
		if (usuario == null && senha != null)
			throw new ExcecaoTS("excecao.ts.http.usuario");
		else if (senha == null && usuario != null)
			throw new ExcecaoTS("excecao.ts.http.senha");
		else if (proxy != null && !Proxy.Type.HTTP.equals(proxy.type()) )
			throw new ExcecaoTS("excecao.ts.proxy", Proxy.Type.HTTP, proxy.type());
	}

	@Override
	public Carimbador getClone() throws ExcecaoTS {
		CarimbadorHTTP carimbador = new CarimbadorHTTP();
		// Fields are copied by reference, so clones share the same trustStore array and proxy.
		carimbador.certReq = certReq;
		carimbador.endereco = endereco;
		carimbador.ignorarSSL = ignorarSSL;
		carimbador.politica = politica;
		carimbador.proxy = proxy;
		carimbador.senha = senha;
		carimbador.senhaCertificado = senhaCertificado;
		carimbador.servidor = servidor;
		carimbador.timeOut = timeOut;
		carimbador.aliasCertificado = aliasCertificado;
		carimbador.trustStore = trustStore;
		carimbador.usuario = usuario;
		return carimbador;
		
	}

	/**
	 * Recupera os resultados do envio da requisição de carimbo do tempo.
	 * 
	 * @param <T>				Tipo do resultado da requisição. Pode ser 
	 * 							{@link Carimbo} ou {@link Resposta}.
	 * @param contexto			Contexto associado à requisição.
	 * @param tipoRetorno		Indica o tipo de retorno desejado.
	 * @param validarResposta	Se a resposta deverá ser verificada ou não.
	 * 
	 * @return Lista com o resultado da requisição.
	 * 
	 * @throws ExcecaoTS	Caso algum erro ocorra durante o procedimento.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T>  criarResultados( 
			ContextoRequisicao contexto, 
			TipoRetorno tipoRetorno, 
			boolean validarResposta 
	    ) throws ExcecaoTS {
		List<T> resultados = new ArrayList<T>();
		InputStream retorno;
		int tamanhoResposta;
		Resposta resposta;
		ComunicacaoHTTP comunicacao;
		Requisicao requisicaoBase = null;
		Requisicao requisicao = null;
		// One communication object serves every request in this context.
		comunicacao = criarComunicacao();
		// Data already in REQUISICAO format gets no base request, and null is passed on for every
		// index.
		if (!FormatoDados.REQUISICAO.equals(contexto.getFormatoDados()))
			requisicaoBase = getRequisicaoBase(contexto);
		// The generator is obtained once and shared by all files in the loop.
		Random random = getGerador( contexto.isIncluirNonce() );
		// Requests go out one at a time in index order. The first failure aborts the batch, and no
		// partial list is returned.
		for (int index = 0; index < contexto.getQuantidadeArquivos(); index++) {
			requisicao = getRequisicaoEspecifica(contexto, requisicaoBase, random, index);
			retorno = enviarRequisicao( comunicacao, requisicao.getRequisicao() );
			// The content type is checked before the body is parsed.
			validarMimeType( comunicacao.getContentType() );
			tamanhoResposta = comunicacao.getTamanhoDadosASeremRecebidos();
			resposta = lerResposta(tamanhoResposta, requisicao, retorno, validarResposta);
			// This cast is unchecked. The caller's T must match tipoRetorno, or a
			// ClassCastException appears at the caller.
			resultados.add( 
					TipoRetorno.CARIMBO.equals(tipoRetorno) ? 
							(T) resposta.getCarimbo() : 
							(T) resposta 
			);
		}
		return resultados;
	}
	
	
	/**
	 * Cria uma comunicação HTTP para o envio das requisições de carimbo
	 * do tempo.
	 * 
	 * @return	Objeto utilizado para realizar a comunicação HTTP.
	 * 
	 * @throws ExcecaoTS	Caso algum erro ocorra durante a criação da
	 * 						comunicação.
	 */
	private ComunicacaoHTTP criarComunicacao() throws ExcecaoTS {
		try {
			ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
			// The trust store is used only when both its password and alias are also set.
			// Otherwise the default communication applies.
			if ( 
				trustStore != null && 
				( senhaCertificado != null && aliasCertificado != null )
			)
				comunicacao = new ComunicacaoHTTP( 
					new ByteArrayInputStream(trustStore), 
					senhaCertificado, 
					aliasCertificado 
			);
			else
				comunicacao = new ComunicacaoHTTP();
			// validarContexto guarantees senha is non-null whenever usuario is.
			if (usuario != null)
				comunicacao.setParametrosAutenticacao(usuario, senha);
			comunicacao.setProxy( proxy );
			comunicacao.setTimeOut( timeOut );
			comunicacao.setIgnorarValidacaoSSL( ignorarSSL );
			return comunicacao;
		} catch (Exception e) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.ssl", e);
		}
	}

	/**
	 * Envia uma requisição para recuperação da resposta de carimbo de tempo.
	 * 
	 * @param comunicacao	Objeto responsável por realizar a comunicação 
	 * 						HTTP.
	 * 
	 * @param requisicao	Requisição a ser enviada ao servidor.
	 * 
	 * @return Dados recebidos.
	 * 
	 * @throws ExcecaoTS	Caso algum erro ocorra durante o envio da requisição.
	 */
	private InputStream enviarRequisicao(
			ComunicacaoHTTP comunicacao,
			byte[] requisicao
	) throws ExcecaoTS {
		try {
			return  comunicacao.trocarArquivos(
					endereco, 
					new ByteArrayInputStream( requisicao ), 
					tipoRequisicao 
			);
		} catch (ExcecaoComunicacao ec) {
			// A socket timeout gets its own key with server and timeout as arguments. Every other
			// communication failure reports the endpoint.
			if (ec.getCause() != null && ec.getCause() instanceof SocketTimeoutException)
				throw new ExcecaoTS("excecao.ts.comunicacao.timeout", ec, servidor, timeOut);
			throw new ExcecaoTS("excecao.ts.http.comunicacao", ec, endereco);
		}
	}

	/**
	 * Lê o stream para recuperar a resposta de carimbo do tempo efetuada
	 * na requisição com o servidor.
	 * 
	 * @param <T>			Tipo de retorno. Pode ser {@link Carimbo} ou 
	 * 						{@link Resposta}.
	 * @param quantidade	Número de bytes a serem lidos.
	 * @param requisicao	Requisição enviada ao servidor de carimbo.
	 * @param dados			Stream de retorno do servidor.
	 * @param validarResposta	Variável que indica se a resposta deve
	 *                          ou não ser validada.
	 * 
	 * @return Dados lidos e processados.
	 * 
	 * @throws ExcecaoTS	Caso algum erro ocorra durante a leitura do stream.
	 */
	@SuppressWarnings("unchecked")
	private <T> T lerResposta(
			int quantidade, 
			Requisicao requisicao, 
			InputStream dados,
			boolean validarResposta 
	) throws ExcecaoTS {
		try {
			// The response is parsed from exactly quantidade bytes of the stream. An
			// ExcecaoResposta from parsing or verification becomes excecao.ts.resposta.
			Resposta resposta = new Resposta(
				new ByteArrayInputStream(ler(dados, quantidade))
			);
			verificarResposta(requisicao, resposta, validarResposta);
			return (T) resposta;
		} catch (ExcecaoResposta e) {
			throw new ExcecaoTS("excecao.ts.resposta", e);
		}
	}
	
	/**
	 * Valida o MIMETYPE esperado.
	 * 
	 * @param contentType	MIMETYPE a ser validado.
	 * 
	 * @throws ExcecaoTS	Caso o MIMETYPE seja inválido.
	 */
	private void validarMimeType(String contentType) throws ExcecaoTS {
		// A missing content type is accepted. This is a substring test, so a type with parameters
		// appended still passes.
		if (contentType != null && !contentType.contains(tipoResposta))
			throw new ExcecaoTS("excecao.ts.http.mimetype", new Object[] { contentType });		
	}
	
}
