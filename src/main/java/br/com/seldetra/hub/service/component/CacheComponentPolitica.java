package br.com.seldetra.hub.service.component;

import br.com.seldetra.hub.service.GerenciadorPoliticasService;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Caches parsed signature policies by upper-cased profile name, so "pbad_ad_rb" and "PBAD_AD_RB"
 * share one entry.
 */
@Component
public class CacheComponentPolitica {

	@Autowired
	private GerenciadorPoliticasService gerenciadorPoliticasService;
	/**
	 * One map serves both standards. An entry built for PAdES is replaced when the same profile is
	 * asked for as XAdES, and the other way round.
	 */
	private Map<String, PoliticaAssinatura> politicas = new ConcurrentHashMap<>();

	/**
	 * Obtem a politica para o perfil informado.
	 * 
	 * @param perfilPolitica - Perfil de politica de assinatura.
	 * @return Uma {@link PoliticaAssinatura}.
	 * 
	 * @throws IOException                   - Lançada quando a Url da politica de
	 *                                       assinatura informada é inválida.
	 * @throws ExcecaoPoliticaAssinatura - Lançada quando a politica de assinatura
	 *                                       está inválida.
	 */
	public PoliticaAssinatura getPoliticaPAdES(String perfilPolitica) throws IOException, ExcecaoPoliticaAssinatura {
		// A null profile name throws NullPointerException here.
		if (politicas.get(perfilPolitica.toUpperCase()) != null) {
			PoliticaAssinatura politicaAssinatura = politicas.get(perfilPolitica.toUpperCase());
			// A cached entry of the other standard is not returned. The code falls through,
			// rebuilds the policy and overwrites the entry.
			if (politicaAssinatura.getPadrao() == Padrao.PADES) {
				return politicaAssinatura;
			}
		}

		// Perfil.valueOf throws IllegalArgumentException for a name with no matching profile, and
		// nothing is cached.
		final PoliticaAssinatura politica = new PoliticaAssinaturaPAdES(
				gerenciadorPoliticasService.getBytesPoliticaPAdES(Perfil.valueOf(perfilPolitica.toUpperCase())));
		politicas.put(perfilPolitica.toUpperCase(), politica);
		return politica;
	}
	/**
	 * Obtem a politica para o perfil informado.
	 * 
	 * @param perfilPolitica - Perfil de politica de assinatura.
	 * @return Uma {@link PoliticaAssinatura}.
	 * 
	 * @throws IOException                   - Lançada quando a Url da politica de
	 *                                       assinatura informada é inválida.
	 * @throws ExcecaoPoliticaAssinatura - Lançada quando a politica de assinatura
	 *                                       está inválida.
	 */
	public PoliticaAssinatura getPoliticaXAdES(String perfilPolitica) throws IOException, ExcecaoPoliticaAssinatura {

		if (politicas.get(perfilPolitica.toUpperCase()) != null) {
			PoliticaAssinatura politicaAssinatura = politicas.get(perfilPolitica.toUpperCase());
			// Same rule as the PAdES lookup: only an XAdES entry is reused.
			if (politicaAssinatura.getPadrao() == Padrao.XADES) {
				return politicaAssinatura;
			}
		}

		final PoliticaAssinatura politica = new PoliticaAssinaturaXAdES(
				gerenciadorPoliticasService.getBytesPoliticaXAdES(Perfil.valueOf(perfilPolitica.toUpperCase())));
		politicas.put(perfilPolitica.toUpperCase(), politica);
		return politica;
	}
}
