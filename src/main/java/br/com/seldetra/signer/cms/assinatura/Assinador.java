/*
 * Signs in three steps for CMS. First, validarContextoCMS checks that the context is a
 * ContextoAssinaturaCMS and, for advanced PBAD profiles, runs the advanced checks. Next,
 * AssinadorFramework prepares the data, the inherited assinaComChavePrivada signs it with the
 * certificate and hash algorithm, and the resulting blocks are stored in the context. Last,
 * AssinadorFramework builds the output streams. The context carries the state between these steps,
 * so finalizarAssinatura relies on setBlocosDeAssinaturas having run first.
 */
package br.com.seldetra.signer.cms.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

public class Assinador extends AssinadorAbstract {

	/**
	 * Builds a fresh ContextoAssinador that holds only the given repository.
	 */
	public Assinador(IRepositorio repositorio) {
		ContextoAssinador contexto = new ContextoAssinador();
		contexto.setRepositorio(repositorio);
		this.assinadorFramework = new AssinadorFramework(contexto);
	}

	public Assinador(ContextoAssinador contextoAssinador) {
		this.assinadorFramework = new AssinadorFramework(contextoAssinador);
	}

	public List<InputStream> assinar(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		final ContextoAssinaturaCMS contextoCMS = validarContextoCMS(contexto);
		final List objetoInicializado = ((AssinadorFramework) this.assinadorFramework)
				.inicializarAssinatura(contextoCMS);

		// An ExcecaoSigner from signing is rewrapped as ExcecaoCMS with the same message key, so
		// callers of assinar see a single exception type.
		try {
			final List<byte[]> blocoDeAssinaturas = assinaComChavePrivada(objetoInicializado,
					contextoCMS.getCertificado(), contextoCMS.getAlgoritmoHash());
			contextoCMS.setBlocosDeAssinaturas(blocoDeAssinaturas);
		} catch (ExcecaoSigner exception) {
			throw new ExcecaoCMS(exception.getChave(), exception.getMessage(), exception);
		}

		return ((AssinadorFramework) this.assinadorFramework).finalizarAssinatura(contextoCMS);
	}

	private ContextoAssinaturaCMS validarContextoCMS(final ContextoAssinaturaAbstract contexto) throws ExcecaoCMS {
		if (contexto == null || !(contexto instanceof ContextoAssinaturaCMS)) {
			throw new ExcecaoCMS("excecao.signer.cms.contexto.invalido");
		}

		try {
			final ContextoAssinaturaCMS contextoCMS = (ContextoAssinaturaCMS) contexto;

			validarPerfilECertificado(contextoCMS.getCertificado(), contextoCMS.getPerfilPolitica());

			Perfil perfilPolitica = contextoCMS.getPerfilPolitica();
			PoliticaAssinatura politicaAssinatura = contextoCMS.getPoliticaAssinatura();

			// The policy's profile takes precedence, and the context's own profile is used only
			// when no policy is set. Example: with no policy and a basic profile this gives false,
			// so the advanced checks are skipped.
			final boolean politicaAvancada = politicaAssinatura == null ? !perfilPolitica.isBasica()
					: !politicaAssinatura.getPerfil().isBasica();// a política é diferente de básica?

			final boolean padraoPBADouSemPolitica = (politicaAssinatura == null ? perfilPolitica.isPBAD()
					: politicaAssinatura.getPerfil().isPBAD()); // o perfil é PBAD?

			// Advanced validation runs only when the profile is both non-basic and PBAD.
			// validarPerfilECertificado above runs for every CMS context.
			if (politicaAvancada && padraoPBADouSemPolitica) {
				validarContextoAvancado(Padrao.CADES, contextoCMS);
			}

			return contextoCMS;
		} catch (final ExcecaoSigner exception) {
			throw new ExcecaoCMS(exception.getChave(), exception.getMessage(), exception);
		}
	}
}
