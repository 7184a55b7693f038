package br.com.seldetra.signer.base.lpa;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.x509.baixador.BaixadorBase;
import br.com.seldetra.x509.excecoes.ExcecaoX509;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * 
 * BaixadorDeLPA responsável pela realização do download de uma Lista de políticas de Assinatura e/ou instanciar uma LPA 
 * localmente.
 * 
 *
 */
public class BaixadorDeLPA extends BaixadorBase<Padrao, LPA> {

	private Padrao padrao;
	private final FabricaLPA fabrica = FabricaLPA.getInstance();
	
	public BaixadorDeLPA( EstrategiaDeCacheAbstract<Padrao, LPA> cache ) {
		super( cache );
	}

	/**
	 * Baixa uma Lista de Políticas de Assinatura através de uma url. Se possível, deverá ser devolvida de 
	 * um cache especificado. Tratativas de download devem ser realizadas nesse método, caso necessário.
	 * @param chave Padrão ao qual a LPA pertence.
	 * @param url URL de download da LPA.
	 * @return Uma Lista de Políticas de Assinatura.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA (em qualquer estágio da criação do objeto).
	 */
	@Override
	public LPA baixar( Padrao chave, URL url ) throws ExcecaoLPA{
		padrao = chave;
		try{
			return super.baixar( chave, url );
		}
		catch( ExcecaoLPA ex ){
			throw ex;
		}
		catch( Exception ex ){
			throw new ExcecaoLPA( ex );
		}
	}
	
	/**
	 * Verifica o padrão da LPA de acordo com a URL fornecida e realiza o download utilizando e delegando ao baixador de LPA.
	 * @param url URL para a LPA.
	 * @throws ExcecaoLPA Na ocorrência de problemas com a LPA (em qualquer estágio da criação do objeto).
	 */
	@Override
	public LPA baixar( URL url ) throws ExcecaoLPA{
		String path = url.getPath();
		
		if( path.contains("XAdES") ){
			padrao = Padrao.XADES;
		}
		else if( path.contains("PAdES") ){
			padrao = Padrao.PADES;
		}
		else{
			padrao = Padrao.CADES;
		}
		
		try{
			return super.baixar( url );
		}
		catch( ExcecaoLPA ex ){
			throw ex;
		}
		catch( Exception ex ){
			throw new ExcecaoLPA( ex );
		}
	}
	
	/**
	 * Deverá retornar o identificador do cache padrão. Pode ser o padrão, oid, ou qualquer outro valor.
	 * @param lpa LPA Obtida
	 * @return Identificador do cache padrão.
	 */
	@Override
	public Padrao getChave(LPA lpa) {
		return lpa.getPadrao();
	}

	/**
	 * Irá verificar se a data de proxima atualização da LPA já chegou, se sim, deverá ser baixado uma nova LPA.
	 * @param lpa LPA a ser verificada.
	 * @return True caso a LPA já tenha expirado, false caso contrário.
	 */
	@Override
	protected boolean isExpirado(LPA lpa) {
		return lpa.getProximaAtualizacao().before( new Date() );
	}

	/**
	 * Deverá, através dos bytes baixados do metodo baixarArquivoStream ao qual implementa o método toObjeto ou metodo baixarArquivo
	 * que recebe o byte[], constuir um objeto que será posteriormente armazenado.
	 * @param bytes Bytes baixados.
	 */
	@Override
	protected LPA toObjeto( byte[] bytes ) throws ExcecaoLPA {
		return fabrica.gerarLPA( bytes, padrao );
	}
	
	/**
	 * Método que efetivamente baixa a LPA baseado em uma URL.
	 * @throws ExcecaoX509 Na ocorrência de problemas no download.
	 */
	@Override
	protected byte[] baixarArquivo(URL url) throws ExcecaoX509 {
		return super.baixarArquivo(url);
	}

	/**
	 * Método que efetivamente baixa a LPA baseado em uma URL. 
	 * @throws ExcecaoX509 Na ocorrência de problemas no download.
	 */
	@Override
	protected InputStream baixarArquivoStream(URL url) throws ExcecaoX509 {
		return super.baixarArquivoStream(url);
	}

	@Override
	protected LPA toObjeto(InputStream stream) throws Exception {
		try{
			return fabrica.gerarLPA( IOUtils.toByteArray(stream), padrao );
		}
		finally{
			stream.close();
		}
	}
	
}
