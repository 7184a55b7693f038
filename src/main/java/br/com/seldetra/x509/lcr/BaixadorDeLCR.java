/*
 * Obtains certificate revocation lists. A cached copy is reused until its next-update date passes,
 * and otherwise the list is downloaded through BaixadorBase. A certificate's distribution points
 * become URLs that are tried in order until one yields a list. Downloads are coordinated through a
 * per-URL task held in the inherited controlador map. Parsed bytes or streams become X509LCR
 * objects keyed by UteisCache.getChaveLCR.
 */
package br.com.seldetra.x509.lcr;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.x509.baixador.BaixadorBase;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaixadorDeLCR extends BaixadorBase<String, X509LCR> {
	
	private static final Logger logger = LoggerFactory.getLogger(BaixadorDeLCR.class);
	
	public BaixadorDeLCR(EstrategiaDeCacheAbstract<String, X509LCR> cache) {
		super(cache);
	}
	
	public X509LCR baixarLCR(final X509Certificado certificado) throws ExcecaoLCRCaminhoInvalido, ExcecaoLCRNaoDefinida {
		if (certificado == null)
			return null;
		
		// An already expired certificate gets no list, and ExcecaoLCRNaoDefinida is thrown before
		// any download.
		if (certificado.getDataTermino().before(new Date()))
			throw new ExcecaoLCRNaoDefinida();
		
		final List<URL> caminhos = new ArrayList<>();
		for (final String ponto : certificado.getPontosDeDistribuicaoLCR()) {
			try {
				// Malformed distribution points are skipped silently. If none parse, the empty
				// list makes baixarLCRDosPontos throw ExcecaoLCRCaminhoInvalido.
				caminhos.add(new URL(ponto));
			} catch (final MalformedURLException e) {
			}
		}
		return baixarLCRDosPontos(caminhos, certificado.getChaveDaAutoridade());
	}
	
	public X509LCR baixarLCR(final List<URL> caminhos) throws ExcecaoLCRCaminhoInvalido, ExcecaoLCRNaoDefinida {
		// Without a certificate there is no authority key, so null is passed in its place.
		return baixarLCRDosPontos(caminhos, null);
	}

	@Override
	protected boolean isExpirado(final X509LCR objeto) {
		/**
		 * Se o Objeto estiver no Cache ainda assim precisar ser baixado para verificar se a data 
		 * de atualizaçao da LCR não tiver passado.
		 */
		return objeto.getDataProximaAtualizacao().before(new Date());
	}

	@Override
	protected X509LCR toObjeto(byte[] objeto) throws ExcecaoLCR {
		final InputStream input = new ByteArrayInputStream(objeto);
		return new X509LCR(input, "BC");
	}

	@Override
	protected X509LCR toObjeto(final InputStream objeto) throws ExcecaoLCR {
		return new X509LCR(objeto, "BC");
	}

	@Override
	public String getChave(final X509LCR objeto) {
		return UteisCache.getChaveLCR(objeto);
	}
	
	private X509LCR baixarLCRDosPontos(final List<URL> caminhos, final String chaveAutoridade) throws ExcecaoLCRCaminhoInvalido, ExcecaoLCRNaoDefinida {
		if (caminhos == null || caminhos.isEmpty()) {
			final ExcecaoLCRCaminhoInvalido e = new ExcecaoLCRCaminhoInvalido("execao.x509.lcr.pontos");
			logger.warn(e.getMessage());
			throw e;
		}
		// Returns the result of the first point that succeeds, logging each failure and trying the
		// next URL. With three URLs where the first fails, the second's list is returned and the
		// third is never contacted.
		for (final URL ponto : caminhos) {
			try {
				return baixar(chaveAutoridade, ponto);
			} catch (Exception e) {
				logger.warn("Não foi possível obter a LCR do ponto (" + ponto + ")", e);
			}
		}
		final ExcecaoLCRNaoDefinida e = new ExcecaoLCRNaoDefinida("execao.x509.lcr.baixar");
		logger.warn(e.getMessage());
		throw e;
	}

	@Override
	protected X509LCR baixarObjeto(final String chave, final URL caminho, final boolean tentarNovamente) throws Exception {
		X509LCR objeto = cache.getUltima(chave);
		if (objeto == null || isExpirado(objeto)) {
			boolean podeBaixar;
			FutureTask<Boolean> ft;
			// Registration and task lookup happen under one lock on controlador, so no other
			// thread changes the entry for this URL between the two calls.
			synchronized (controlador) {
				podeBaixar = registrarDownload(caminho);
				ft = controlador.get(caminho.toString());
			}
			// Only the caller allowed by registrarDownload runs the task, but each caller then
			// collects the result through getObjetoBaixado.
			if (podeBaixar)
				ft.run();
			objeto = getObjetoBaixado(chave, caminho, ft, tentarNovamente);
		}
		return objeto;
	}
	
	public X509LCR baixarLCR(final URL url) throws ExcecaoComunicacao, ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida {
		X509LCR lcr = null;
		try {
			// Any failure is logged and null returned, so callers must check for null rather than
			// rely on a thrown exception.
			lcr = baixar(url);
		} catch (Exception e) {
			logger.warn("Não foi possível obter a LCR do ponto (" + url + ")", e);
		}
		return lcr;
	}
}
