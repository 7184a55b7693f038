package br.com.seldetra.x509.certificado.atributo.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.BRyX509.MutableEntry;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe é um cache de LCARs implementado em memória, onde cada instância da classe armazena
 * um cache na memória e em seu próprio escopo.
 *  
 */
public class CacheX509LCAREmMemoria extends CacheEmMemoria<String, X509LCR> implements ICacheX509LCAR {
	
	/**
	 * Each entity key maps to a set of LCARs, so one key can hold several publications. size(),
	 * isEmpty(), keySet() and containsKey() all work on keys, not on individual LCARs.
	 */
	protected ConcurrentHashMap<String, Set<X509LCR>> mapaDeLCARs = new ConcurrentHashMap<String, Set<X509LCR>>();
	
	private static final Logger LOG = LoggerFactory.getLogger(CacheX509LCAREmMemoria.class);

	private String providerPadrao = "SUN";
	
	/**
	 * Cria um cache de LCARs na memória. Os itens do cache ainda não são populados.
	 * 
	 * @see ICacheX509LCAR#get(String)
	 */
	public CacheX509LCAREmMemoria() {
	}
	
	/**
	 * Cria um cache de LCARs na memória a partir de um repositório inicial.
	 * 
	 * A chave de entidade do LCAR é utilizada para armazená-lo. É possível realizar
	 * múltiplos mapeamentos na mesma chave.
	 * 
	 * @param repositorioInicial lista de LCARs que deve compor o cache
	 * 
	 * @see ICacheX509LCAR#get(String)
	 */
	public CacheX509LCAREmMemoria(List<X509LCR> repositorioInicial) {
		if (repositorioInicial == null) {
			return;
		}
		
		for (X509LCR lcarAtual : repositorioInicial) {
			String chave = UteisCache.getChaveLCR(lcarAtual);

			// LCARs whose key is null or empty are left out with only a warning, so the cache can
			// start with fewer entries than the list.
			if (chave == null || "".equals(chave)) {
				LOG.warn("A LCAR não possui chave de entidade");
			} else {
				this.put(chave, lcarAtual);
				LOG.debug("A LCAR foi mapeada no cache com a chave '" + chave + "'");
			}
		}
	}

	@Override
	public X509LCR get(Object chave) {
		final Set<X509LCR> lcars = this.mapaDeLCARs.get(chave);
		if (lcars != null && !lcars.isEmpty()) {
			// A HashSet has no order, so this returns any one of the LCARs under the key. Use
			// getUltima or getLCAR when the most recent one is needed.
			return lcars.iterator().next();
		}
		return null;
	}

	/**
	 * Retorna a LCAR com a data de publicação mais recente
	 * para uma determinada chave de entidade de um possivel emissor de LCAR;
	 *
	 **/
	@Override
	public X509LCR getUltima(Object object) {
		if (object == null) return null;
		final Set<X509LCR> lcars = this.mapaDeLCARs.get(object);
		if (lcars != null && !lcars.isEmpty()) {
			Iterator<X509LCR> iterator;
			X509LCR lcarMaisRecente = (iterator = lcars.iterator()).next();
			while (iterator.hasNext()) {
				X509LCR lcarAtual = iterator.next();
				// The comparison is strict, so when two LCARs have the same publication date the
				// one iterated first is kept. Every stored LCAR needs a non-null publication date.
				if (lcarAtual.getDataPublicacao().after(lcarMaisRecente.getDataPublicacao())) {
					lcarMaisRecente = lcarAtual;
				}
			}
			return lcarMaisRecente;
		}
		return null;
	}
	@Override
	public boolean isEmpty() {
		return this.mapaDeLCARs.isEmpty();
	}

	@Override
	public X509LCR put(String chave, X509LCR lcar) {
		if (chave == null) {
			// A null key falls back to getChaveDN, while the list constructor keys by getChaveLCR.
			chave = UteisCache.getChaveDN(lcar);
		}

		X509LCR lcarAnterior = this.get(chave);

		Set<X509LCR> lcarsAnteriores = this.mapaDeLCARs.get(chave);
		// Verifica se a LCAR deve ser adicionada ou não.
		if (lcarsAnteriores == null || !lcarsAnteriores.contains(lcar)) {
			Set<X509LCR> lcars = this.mapaDeLCARs.get(chave);
			if (lcars == null) {
				lcars = new HashSet<X509LCR>();
			}
			lcars.add(lcar);
			this.mapaDeLCARs.put(chave, lcars);
		}
		
		return lcarAnterior;
	}

	@Override
	public X509LCR remove(Object chave) {
		final Set<X509LCR> lcarsAntigas = this.mapaDeLCARs.get(chave);
		if (lcarsAntigas != null && !lcarsAntigas.isEmpty()) {
			final X509LCR lcarAntiga = this.get(chave);
			this.mapaDeLCARs.remove(chave);
			return lcarAntiga;
		}
		return null;
	}

	@Override
	public int size() {
		return this.mapaDeLCARs.size();
	}

	@Override
	public void clear() {
		this.mapaDeLCARs.clear();
	}

	@Override
	public boolean containsKey(Object chave) {
		return this.mapaDeLCARs.containsKey(chave);
	}

	@Override
	public boolean containsValue(Object lcar) {
		for (Set<X509LCR> lcars : this.mapaDeLCARs.values()) {
			if (lcars.contains(lcar)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<java.util.Map.Entry<String, X509LCR>> entrySet() {
		Set<java.util.Map.Entry<String, X509LCR>> entries = new HashSet<java.util.Map.Entry<String,X509LCR>>(this.size());
		for (String chave : this.keySet()) {
			// There is one entry per key, holding any one of its LCARs, so entries can be fewer
			// than the total number of LCARs.
			entries.add(new MutableEntry<String, X509LCR>(chave, this.get(chave)));
		}
		return entries;
	}

	@Override
	public Set<String> keySet() {
		return this.mapaDeLCARs.keySet();
	}

	@Override
	public void putAll(Map<? extends String, ? extends X509LCR> mapa) {
		for (String chave : mapa.keySet()) {
			this.put(chave, mapa.get(chave));
		}
	}

	@Override
	public Collection<X509LCR> values() {
		// All sets are flattened into a new list, so this counts every LCAR, unlike size().
		List<X509LCR> lcars = new ArrayList<X509LCR>();
		for (Set<X509LCR> lcarsAtuais : this.mapaDeLCARs.values()) {
			lcars.addAll(lcarsAtuais);
		}
		return lcars;
	}
	
	/**
	 * Mapeia uma LCAR com uma chave (chave de entidade).
	 * 
	 * @param chave utilizada para mapear
	 * @param lcar objeto que possui uma chave de entidades e será mapeado
	 */
	@SuppressWarnings("unused")
	private void adicionarLCAR(final String chave, final X509LCR lcar) {
		Set<X509LCR> lcars = this.mapaDeLCARs.get(chave);
		if (lcars == null) {
			lcars = new HashSet<X509LCR>();
		}
		lcars.add(lcar);
		this.mapaDeLCARs.put(chave, lcars);
	}

	@Override
	public List<X509LCR> getAll(Object chave) {
		List<X509LCR> lcars = new ArrayList<X509LCR>();
		final Set<X509LCR> lcarsDaChave = this.mapaDeLCARs.get(chave);
		if (lcarsDaChave != null && !lcarsDaChave.isEmpty()) {
			// An unknown key gives an empty list, never null.
			lcars.addAll(lcarsDaChave);
		}
		return lcars;
	}

	@Override
	public X509LCR getLCAR(X509CertificadoAtributo atributo) {
		if(atributo == null) {
			return null;
		}

		return getLCAR(atributo, new Date());
	}

	@Override
	public X509LCR getLCAR(X509CertificadoAtributo atributo, Date data) {
		if(atributo == null) {
			return null;
		}

		String chaveEntidade = atributo.getChaveDaAutoridade();
		X509LCR lcr = null;

		if(chaveEntidade == null) {
			return lcr;
		}

		lcr = buscarUltimaLCARValida(chaveEntidade, atributo, data);

		return lcr;
	}
	
	private X509LCR buscarUltimaLCARValida(String chaveEntidade, X509CertificadoAtributo atributo, Date data) {

		if(atributo == null) {
			return null;
		}

		X509LCR lcr = null;

		Set<X509LCR> lcarsDisponiveis = this.mapaDeLCARs.get(chaveEntidade);
		// Se não há lcars retorne null
		if (lcarsDisponiveis == null) {
			return null;
		}

		//Validando datas da LCR
		Date dataLocal = new Date();

		Date dataFinal;

		//Caso certificado não seja válido, data final será a data final de validade do certificado
		if(atributo.getFimValidade().before(dataLocal)) {
			dataFinal = atributo.getFimValidade();
		}else {
			dataFinal = dataLocal;
		}

		//Busca a LCR mais recente válida na data passada
		//Data de publicação deve ser anterior a data final
		//Data de proxima atualização deve ser posterior a data buscada
		for (X509LCR lcrAtual : lcarsDisponiveis) {
			// Both bounds are strict. An LCAR whose next update equals data, or whose publication
			// equals the cutoff, is excluded. Among the LCARs that match, the latest publication
			// wins.
			if(lcrAtual.getDataProximaAtualizacao().after(data) 
				&& lcrAtual.getDataPublicacao().before(dataFinal)){

				if(lcr == null || lcrAtual.getDataPublicacao().after(lcr.getDataPublicacao())) {
					lcr = lcrAtual;
				}
			}
		}

		return lcr;
	}

	@Override
	public String getProviderPadrao() {
		return this.providerPadrao;
	}

	@Override
	public void setProviderPadrao(String providerPadrao) {
		this.providerPadrao = providerPadrao;
	}

}
