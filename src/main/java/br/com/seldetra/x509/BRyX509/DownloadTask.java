package br.com.seldetra.x509.BRyX509;

import br.com.seldetra.x509.baixador.BaixadorBase;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Objeto do tipo task para download paralelo em thread de fornecedor de serviço de cache em memória
 *
 */
public final class DownloadTask implements Callable{
	
	/**
	 * Referência para o objeto baixador do artefato armazenado no cache. O item baixado é inserido no cache, associado à chave retornada pela implementação de {@link BaixadorBase#getChave(Object)} 
	 */
	private BaixadorBase base;
	
	/**
	 * URL do download do artefato
	 */
	private URL url;
	
	/**
	 * construtor da class
	 * @param base baixador do artefato ({@link BaixadorBase})
	 * @param dpUrl URL do download do artefato
	 * @see BaixadorBase
	 */
	public DownloadTask(final BaixadorBase base, final URL dpUrl) {
		this.base = base;
		this.url = dpUrl;
	}
	
	/**
	 * Baixa e insere o objeto no cache, associando a chave retornada pela implementação de {@link BaixadorBase#getChave(Object)}
	 * @return boolean true se o item baixado não é nulo, false caso contrário ou em caso de erro
	 */
	private Boolean downloadAndCache(){
		boolean resultado = false;
		try {
			// The put runs before the null check, so a null item still reaches getChave and the
			// cache.
			final Object item = this.base.baixar(this.url);
			this.base.cache.put(this.base.getChave(item), item);
			return resultado = item != null;				
		} catch (final Exception e) {
			Logger.getLogger(DownloadTask.class.getName()).log(Level.WARNING, "Falha ao baixar artefato de " + this.url, e);
			return resultado;
		}
	}
	
	@Override
	public final Object call() throws Exception {
		// The result is a Boolean; it is true only when a non-null item was downloaded and stored.
		return this.downloadAndCache();
	}

}
