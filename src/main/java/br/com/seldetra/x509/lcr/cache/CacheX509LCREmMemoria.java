package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.BRyX509.MutableEntry;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * É capaz de armazenar o Objeto do tipo {@link X509LCR} em memória, facilitando
 * a sua recuperação posterior.
 * 
 * @see CacheEmMemoria
 */
public class CacheX509LCREmMemoria extends CacheEmMemoria<String, X509LCR> implements ICacheX509LCR {

	/**
	 * Armazena as Listas de Revogação organizadas por chave.
	 */
	protected ConcurrentHashMap<String, Set<X509LCR>> mapaDeLCRs = new ConcurrentHashMap<>();

	/**
	 * Logger da classe.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(CacheX509LCREmMemoria.class);

	/**
	 * Default provider name. getProviderPadrao returns it until setProviderPadrao replaces it; no
	 * method in this class reads it.
	 */
	private String providerPadrao = "SUN";

	/**
	 * Cria uma nova instância desse cache.
	 */
	public CacheX509LCREmMemoria() {
		super();
	}

	/**
	 * Cria uma nova instância desse cache.
	 * 
	 * @param lcrs
	 *            As listas de revogação a serem adicionadas ao cache durante
	 *            sua inicialização.
	 */
	public CacheX509LCREmMemoria(List<X509LCR> lcrs) {
		super();
		// A null list leaves the cache empty. Null LCRs inside the list are skipped.
		if (lcrs != null) {
			for (X509LCR lcr : lcrs) {
				if (lcr == null) {
					continue;
				}

				final String chave = UteisCache.getChaveLCR(lcr);
				// An LCR with a null or empty key is logged and left out. It is not passed to put,
				// so the issuer-hash fallback in put never applies to it.
				if (chave == null || "".equals(chave)) {
					log.warn("A LCR não possui chave de entidade");
					continue;
				}

				put(chave, lcr);
				log.debug("A LCR foi mapeada no cache com a chave '{}'", chave);
			}
		}
	}

	@Override
	public int size() {
		// Counts LCRs across all keys, not keys. Two keys holding 3 and 2 LCRs give 5, while
		// isEmpty and keySet look at keys only.
		int qt = 0;
		for (Map.Entry<String, Set<X509LCR>> entrada : mapaDeLCRs.entrySet())
			qt += entrada.getValue().size();
		return qt;
	}

	@Override
	public void clear() {
		mapaDeLCRs.clear();
	}

	@Override
	public boolean containsKey(Object chave) {
		return mapaDeLCRs.containsKey(chave);
	}

	@Override
	public boolean containsValue(Object valor) {
		for (final Set<X509LCR> lcrs : mapaDeLCRs.values()) {
			if (lcrs.contains(valor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public X509LCR get(Object chave) {
		final Set<X509LCR> lcrs = mapaDeLCRs.get(chave);
		// Returns an arbitrary member of the HashSet, not the newest one. getUltima returns the
		// LCR with the latest publication date.
		return lcrs != null && !lcrs.isEmpty() ? lcrs.iterator().next() : null;
	}

	@Override
	public boolean isEmpty() {
		return mapaDeLCRs.isEmpty();
	}

	@Override
	public X509LCR getUltima(Object chave) {
		// ConcurrentHashMap.get throws NullPointerException on a null key, so a null key returns
		// null here first.
		if (chave == null) {
			return null;
		}

		final Set<X509LCR> lcrs = mapaDeLCRs.get(chave);
		if (lcrs == null || lcrs.isEmpty()) {
			return null;
		}

		final Iterator<X509LCR> iterator = lcrs.iterator();
		X509LCR ultimaLCR = iterator.next();
		while (iterator.hasNext()) {
			final X509LCR proximaLCR = iterator.next();
			// Only a strictly later publication replaces the current pick. On equal dates the LCR
			// met first is kept.
			if (proximaLCR.getDataPublicacao().after(ultimaLCR.getDataPublicacao())) {
				ultimaLCR = proximaLCR;
			}
		}

		return ultimaLCR;
	}

	@Override
	public Set<Map.Entry<String, X509LCR>> entrySet() {
		Set<Map.Entry<String, X509LCR>> c = new HashSet<>(mapaDeLCRs.size());
		// Yields one entry per key, holding whatever get returns. Other LCRs under the same key
		// appear in values() but not here.
		for (Map.Entry<String, Set<X509LCR>> e : mapaDeLCRs.entrySet())
			c.add(new MutableEntry<String, X509LCR>(e.getKey(), get(e.getKey())));

		return c;
	}

	@Override
	public Set<String> keySet() {
		// This is the key view of mapaDeLCRs itself, not a copy, so removing a key through it
		// removes that key's LCRs from the cache.
		return ((AbstractMap<String, Set<X509LCR>>) mapaDeLCRs).keySet();
	}

	@Override
	public void putAll(Map<? extends String, ? extends X509LCR> t) {
		for (final Map.Entry<? extends String, ? extends X509LCR> entry : t.entrySet()) {
			// Every entry goes through put. A null key gets the issuer-hash key, and an LCR is
			// added beside the ones already stored rather than replacing them.
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection<X509LCR> values() {
		final List<X509LCR> lcrs = new ArrayList<>();
		// Flattens every set, so the list length equals size().
		for (final Set<X509LCR> lcrsCertificado : mapaDeLCRs.values()) {
			lcrs.addAll(lcrsCertificado);
		}
		return lcrs;
	}

	@Override
	public X509LCR put(String chave, X509LCR lcr) {
		String chavePraSalvar = chave;
		// With no key, the LCR is filed under the uppercase hex SHA-1 of its issuer's encoded
		// name. getLCRs uses the same scheme for certificates, so the two keys match.
		if (chave == null) {
			chavePraSalvar = chaveDoEmissorDaLCR(lcr);
		}

		// Read before adding, so the caller gets what get returned before this call, or null for a
		// new key. Unlike Map.put, that earlier LCR stays stored.
		final X509LCR anterior = get(chavePraSalvar);

		final Set<X509LCR> lcrs = mapaDeLCRs.get(chavePraSalvar);
		// An LCR the set already holds, by equals, is not added again.
		if (lcrs == null || !lcrs.contains(lcr)) {
			Set<X509LCR> novasLCR = mapaDeLCRs.get(chavePraSalvar);
			if (novasLCR == null)
				novasLCR = new HashSet<X509LCR>();
			novasLCR.add(lcr);
			// Needed for a new key. For an existing key it stores the same set again.
			mapaDeLCRs.put(chavePraSalvar, novasLCR);
		}
		return anterior;
	}

	/**
	 * Calcula a chave padrão de uma {@link X509LCR}.
	 * 
	 * @param lcr
	 *            A {@link X509LCR}, o objeto do qual é calculado a chave padrão.
	 * @return A chave padrão de da {@link X509LCR} obtida.
	 */
	private String chaveDoEmissorDaLCR(X509LCR lcr) {
		String chave = null;

		try {
			// A 20-byte SHA-1 digest becomes 40 hex characters, then uppercased.
			chave = new String(Hex.encode(calcularHashSha1(new ByteArrayInputStream(
					lcr.getX509crl().getIssuerX500Principal().getEncoded())))).toUpperCase();
		} catch (ExcecaoX509UtilCalcularHash e) {
			// A chave permanece nula se o hash não puder ser calculado.
		}

		return chave;
	}

	@Override
	public X509LCR remove(Object chave) {
		final Set<X509LCR> lcrs = mapaDeLCRs.get(chave);
		X509LCR lcrRemovida = null;
		if (lcrs != null && !lcrs.isEmpty()) {
			// The entry removed is the one under the given key, and every LCR stored under that
			// key is dropped with it.
			lcrRemovida = get(chave);
			mapaDeLCRs.remove(chave);
		}
		return lcrRemovida;
	}

	@Override
	public List<X509LCR> getAll(Object chave) {
		// Always a new list, empty when nothing is mapped. Changing it does not change the cache.
		final List<X509LCR> lcrs = new ArrayList<>();
		final Set<X509LCR> mapeadas = mapaDeLCRs.get(chave);
		if (mapeadas != null && !mapeadas.isEmpty()) {
			lcrs.addAll(mapeadas);
		}
		return lcrs;
	}

	@Override
	public List<X509LCR> getLCRs(List<X509Certificado> listaDeCertificados) {
		// Validity is measured against the current time.
		return getLCRs(listaDeCertificados, new Date());
	}

	@Override
	public List<X509LCR> getLCRs(List<X509Certificado> listaDeCertificados, Date data) {
		final List<X509LCR> lcrs = new ArrayList<>();
		// The result holds at most one LCR per certificate, in the certificates' order.
		// Certificates with no match add nothing.
		for (X509Certificado certificado : listaDeCertificados) {
			if (certificado == null) {
				continue;
			}

			final String chaveDaAutoridade = certificado.getChaveDaAutoridade();
			// Skips a certificate with no authority key, and one whose authority key equals its
			// own entity key.
			if (chaveDaAutoridade == null || chaveDaAutoridade.equals(certificado.getChaveDeEntidade())) {
				continue;
			}

			X509LCR lcr = buscarLCRValida(chaveDaAutoridade, certificado, data);
			if (lcr == null) {
				// The authority key is tried first. The issuer-name hash is the fallback and
				// matches the keys put builds for LCRs stored without a key.
				lcr = buscarLCRValida(chaveDoEmissorDoCertificado(certificado), certificado, data);
			}

			if (lcr != null) {
				lcrs.add(lcr);
			}
		}
		return lcrs;
	}

	/**
	 * Calcula a chave padrão de um {@link X509Certificado}.
	 * 
	 * @param certificado
	 *            o {@link X509Certificado}, o objeto do qual é calculado a chave
	 *            padrão.
	 * @return A chave padrão de um {@link X509Certificado} obtido.
	 */
	private static String chaveDoEmissorDoCertificado(X509Certificado certificado) {
		String chave = null;
		try {
			// Same derivation as chaveDoEmissorDaLCR. Both must hash the issuer's encoded name
			// identically for lookups to meet.
			chave = new String(Hex.encode(calcularHashSha1(new ByteArrayInputStream(
					certificado.getX509Certificate().getIssuerX500Principal().getEncoded())))).toUpperCase();
		} catch (ExcecaoX509UtilCalcularHash e) {
			// A chave permanece nula se o hash não puder ser calculado.
		}
		return chave;
	}

	/**
	 * Calcula o <i>hash</i> SHA-1 através de um fluxo de entrada.
	 * 
	 * @param dados
	 *            os dados que se deseja calcular o <i>hash</i>.
	 * @return os dados do <i>hash</i> gerado.
	 * @throws ExcecaoX509UtilCalcularHash
	 *             se os dados estiverem indisponíveis ou não puderem ser lidos.
	 */
	private static byte[] calcularHashSha1(InputStream dados) throws ExcecaoX509UtilCalcularHash {
		Digest md = new SHA1Digest();

		try {
			// For a ByteArrayInputStream, available is the remaining byte count, so an empty
			// encoded name is rejected before any hashing.
			if (dados.available() <= 0) {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}

			// 262144 bytes is 256 KiB. An encoded name is normally consumed in a single read.
			byte[] buffer = new byte[262144];
			int read;
			while (-1 != (read = dados.read(buffer))) {
				md.update(buffer, 0, read);
			}

			// getDigestSize is 20 for SHA-1.
			byte[] out = new byte[md.getDigestSize()];
			md.doFinal(out, 0);
			return out;
		} catch (Exception ex) {
			throw new ExcecaoX509UtilCalcularHash(ex);
		}
	}

	@Override
	public String getProviderPadrao() {
		return providerPadrao;
	}

	@Override
	public void setProviderPadrao(String providerPadrao) {
		this.providerPadrao = providerPadrao;
	}

	/**
	 * Adiciona uma {@link X509LCR} à lista de uma instância, de forma a
	 * representar a relação entre ambos.
	 * 
	 * @param chave
	 *            a chave do {@link X509Certificado}.
	 * @param lcr
	 *            a {@link X509LCR} a ser adicionada.
	 */
	private void adicionarLCR(String chave, X509LCR lcr) {
		// Same add step as put, but with no null-key fallback. HashSet.add ignores an LCR already
		// present.
		Set<X509LCR> novasLCR = mapaDeLCRs.get(chave);
		if (novasLCR == null)
			novasLCR = new HashSet<X509LCR>();
		novasLCR.add(lcr);
		mapaDeLCRs.put(chave, novasLCR);
	}

	/**
	 * Procura, dentre todas as {@link X509LCR} mapeadas para uma determinada
	 * entrada, a mais recente cuja próxima atualização seja posterior à data
	 * especificada e cuja publicação seja anterior ao término do certificado ou
	 * ao momento atual, o que ocorrer primeiro.
	 * 
	 * @param chave
	 *            a chave sob a qual as {@link X509LCR} estão mapeadas.
	 * @param certificado
	 *            o {@link X509Certificado} cuja data de término limita a data
	 *            de publicação.
	 * @param data
	 *            a data contra o qual a data de próxima atualização deva ser
	 *            consideradas válidas.
	 * @return <code>null</code> se nenhuma LCR mapeada atender aos critérios.
	 */
	private X509LCR buscarLCRValida(String chave, X509Certificado certificado, Date data) {

		X509LCR lcrEncontrada = null;
		final List<X509LCR> lcrsEncontradas = getAll(chave);

		final Date dataAgora = new Date();
		final Date dataTermino = certificado.getDataTermino();

		// Publication must come before the earlier of the certificate's end and now. For a
		// certificate that ended 30 days ago, the cutoff is that end date. For one still valid,
		// the cutoff is now.
		Date dataTerminoOuAgora = dataTermino.before(dataAgora) ? dataTermino : dataAgora;
		for (final X509LCR lcr : lcrsEncontradas) {

			final Date dataProximaAtualizacao = lcr.getDataProximaAtualizacao();
			final Date dataPublicacao = lcr.getDataPublicacao();

			// Both comparisons are strict. A next update equal to data, or a publication equal to
			// the cutoff, is rejected. Among the LCRs that pass, the latest publication wins, and
			// ties keep the first one found.
			if (dataProximaAtualizacao.after(data) && dataPublicacao.before(dataTerminoOuAgora)
					&& (lcrEncontrada == null || dataPublicacao.after(lcrEncontrada.getDataPublicacao()))) {
				lcrEncontrada = lcr;
			}
		}
		return lcrEncontrada;
	}
}
