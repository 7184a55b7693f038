/*
 * Checks a certificate against a signature policy's key-size and trusted-root rules, and narrows
 * an LPA's approved policies to those the certificate meets. getPoliticasValidasCertificado gets
 * the LPA for the padrao, links its policies, and keeps each approved policy for which
 * isCertificadoCompativelPolitica does not throw.
 */
package br.com.seldetra.signer.base.util;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BaseUtil {

	/**
	 * Reports incompatibility by throwing, not by returning false. For each restricted suite, the
	 * certificate key must be at least the suite's key size; for example, a 2048-bit key fails a
	 * 4096 suite. With validarRaiz, certificadoRaiz must equal some anchor's root certificate, and
	 * an empty anchor list skips the root check. A policy with no restricted suites passes
	 * unchecked.
	 */
	public void isCertificadoCompativelPolitica(X509Certificado certificado, X509Certificado certificadoRaiz, boolean validarRaiz, PoliticaAssinatura pa) throws ExcecaoSigner {
		if (certificado == null) throw new ExcecaoSigner("excecao.signer.parametros.certificadoNulo");
		if (pa == null) throw new ExcecaoSigner("excecao.signer.parametros.politicaNula");
		BigInteger tamanhoChave = BigInteger.valueOf(certificado.getTamanhoChave());
		suites: for (SuiteAssinatura suite : pa.getAlgoritmosRestritos()) {
			if (tamanhoChave.compareTo(suite.getTamanhoChave()) < 0) throw new ExcecaoSigner("excecao.signer.politicaAssinatura.tamanhoChaveSuite");
			if (validarRaiz) {
				List<AncoraConfiavel> raizesConfiaveis = pa.getRaizesConfiaveis();

				if (raizesConfiaveis.isEmpty()) {
					continue;
				}

				for (AncoraConfiavel ancoraConfiavel : raizesConfiaveis) {
					// A match accepts the root for this suite; the remaining suites are still checked.
					if (ancoraConfiavel.getCertificadoRaiz().equals(certificadoRaiz)) continue suites;
				}
				throw new ExcecaoSigner("excecao.signer.politicaAssinatura.certificadoRaizNaoICP");
			}
		}
	}
	
	/**
	 * Any ExcecaoSigner from the check just excludes that policy. A null certificate therefore
	 * yields an empty list rather than an error.
	 */
	public List<PoliticaAssinatura> getPoliticasValidasCertificado(X509Certificado certificado, X509Certificado raiz, Perfil perfil, boolean validarRaiz, Padrao padrao) throws ExcecaoLPA{
		LPA lpa = GerenciadorLPA.getInstance(padrao).getLPA(padrao);
		lpa.vincularPoliticas();
		List<PoliticaAssinatura> listaPas = lpa.getPoliticasAprovadas(perfil);
		List<PoliticaAssinatura> listaPasValidas = new ArrayList<PoliticaAssinatura>();
		for(PoliticaAssinatura pa : listaPas) {
			try {
				this.isCertificadoCompativelPolitica(certificado, raiz, validarRaiz, pa);
				listaPasValidas.add(pa);
			} catch(ExcecaoSigner e){}
		}
		
		return listaPasValidas;
	}
}
