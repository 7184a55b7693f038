package br.com.seldetra.signer.base.politica;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.baixador.BaixadorBase;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Downloads signature policies keyed by OID. padraoBaixado is instance state that baixar sets and
 * toObjeto reads, so the standard must be set before each conversion.
 */
public class BaixadorDePA extends BaixadorBase<String, PoliticaAssinatura> {
	
	private Padrao padraoBaixado;
	
	private final FabricaPA fabrica;
	
	private final Set<String> oidsIgnorados = new HashSet<String>();

	public BaixadorDePA(EstrategiaDeCacheAbstract<String, PoliticaAssinatura> cache) {
		super(cache);
		this.fabrica = FabricaPA.getInstance();
		
		// These OIDs are never downloaded. baixar returns whatever the cache holds for them, which
		// may be null.
		this.oidsIgnorados.add("2.16.76.1.7.1.8.1.1".intern());
		this.oidsIgnorados.add("2.16.76.1.7.1.8.2".intern());
	}

	public void addOIDIgnorado(String oid){
		this.oidsIgnorados.add(oid.intern());
	}
	
	@Override
	public PoliticaAssinatura baixar(String chave, URL url) throws ExcecaoPoliticaAssinatura {
		// determinar padrão de assinatura a partir da URL a ser baixado
		String path = url.toString();
		// URL checks run in this order. A URL ending in "xml" is XADES even if it contains
		// "PAdES". The standard is set before the cache lookup, so it changes even on a cache hit.
		if(path.endsWith("xml")) { // caminho dos arquivos de PA XAdES termina com .xml
			this.padraoBaixado = Padrao.XADES;
		} else if(path.contains("PAdES")){ // caminho dos arquivos de PA PAdES possui padrão "PAdES"
			this.padraoBaixado = Padrao.PADES;
		} else { // outros arquivos são considerados de padrão CAdES
			this.padraoBaixado = Padrao.CADES;
		}
		
		PoliticaAssinatura politica = cache.get(chave);
		
		if(politica != null || oidsIgnorados.contains(chave)) return politica;
		
		try {
			politica = toObjeto(baixarArquivoStream(url));
			// A downloaded policy is cached and returned only if its OID matches the requested
			// key. A mismatch, network error or parse error all yield null, and nothing is cached.
			if(politica.getOid().equals(chave)){
				cache.put(getChave(politica), politica);
				return politica;
			}
		} catch (Exception e){
			// suprimir exceções (p.ex. exceção de rede), onde aplicável
		}
		
		// não é um erro: quando a política não é baixada, retorna null
		return null;
	}
	
	/** Redefinindo este método para utilizar o OID da política como chave de cache. */
	@Override
	public String getChave(PoliticaAssinatura objetoBaixado) {
		if(objetoBaixado != null) return objetoBaixado.getOid();
		return null;
	}
	
	/**
	 * Método de remoção de políticas de assinatura de cache.
	 * Considerar uso quando o mecanismo de cache provido pela classe abstrata
	 * BaixadorBase torna-se excessivo. (p.ex. considerar limpeza de políticas de 
	 * assinatura já utilizadas por uma determinada aplicação).
	 * @param oid
	 */
	public void removerPolitica(String oid){
		cache.remove(oid);
	}

	/**
	 * Sempre retornará <i>false</i>.
	 */
	@Override
	protected boolean isExpirado(PoliticaAssinatura objetoBaixado) {
		// Cached policies never expire. removerPolitica is the only way to evict one.
		return false;
	}

	@Override
	protected PoliticaAssinatura toObjeto(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		return this.fabrica.gerarPoliticaAssinatura(bytes, padraoBaixado);
	}
	
	/**
	 * For callers that use toObjeto directly. The next call to baixar overwrites this value.
	 */
	public void setPadraoBaixado(Padrao padraoBaixado){
		this.padraoBaixado = padraoBaixado;
	}

	@Override
	protected PoliticaAssinatura toObjeto(InputStream is) throws Exception {
		PoliticaAssinatura politica;
		try {
			politica = this.fabrica.gerarPoliticaAssinatura(IOUtils.toByteArray(is), padraoBaixado);
		} finally {
			// The stream is closed whether or not the parse succeeds.
			is.close();
		}
		return politica;
	}

}
