/*
 * Signs XML through an XmlSignerBasico in three steps: validate the context against its policy,
 * sign with the certificate's private key the data returned by inicializarAssinatura, then pass
 * the context to finalizarAssinatura for the output streams. The first constructor builds a new
 * ContextoAssinador holding only the given repository; the second uses the caller's context as
 * given.
 */
package br.com.seldetra.signer.xml.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlSignerBasico;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

public class Assinador extends AssinadorAbstract {

	public Assinador(IRepositorio repositorio) {
		ContextoAssinador contexto = new ContextoAssinador();
		contexto.setRepositorio(repositorio);
		assinadorFramework = new XmlSignerBasico(contexto);
	}

	public Assinador(ContextoAssinador contexto) {
		this.assinadorFramework = new XmlSignerBasico(contexto);
	}

	@Override
	public List<InputStream> assinar(ContextoAssinaturaAbstract contextoXML) throws ExcecaoSigner {
		// The signed blocks are stored in the context before finalizarAssinatura receives it.
		ContextoAssinaturaXML contexto = validarPolitica(contextoXML);
		contexto.setBlocosDeAssinaturas(assinaComChavePrivada(assinadorFramework.inicializarAssinatura(contexto), contexto.getCertificado(),
				contexto.getAlgoritmoHash()));
		return assinadorFramework.finalizarAssinatura(contexto);
	}

	private ContextoAssinaturaXML validarPolitica(ContextoAssinaturaAbstract contextoXML) throws ExcecaoSigner {

		// A null context also fails instanceof, so both cases raise the same message key.
		if (contextoXML == null || !(contextoXML instanceof ContextoAssinaturaXML)) {
			throw new ExcecaoXML("excecao.signer.xml.contexto.invalido");
		}

		ContextoAssinaturaXML contexto = (ContextoAssinaturaXML) contextoXML;

		try {
			validarPerfilECertificado(contexto.getCertificado(), contexto.getPerfilPolitica());
			Perfil perfil = contexto.getPerfilPolitica();
			// When a policy is attached, its profile decides instead of the context's. For
			// example, a context profile that is PBAD and not basic, paired with a basic policy,
			// skips the advanced check.
			boolean isNaoBasico = (contexto.getPoliticaAssinatura() == null) ? !perfil.isBasica() : !contexto.getPoliticaAssinatura().getPerfil().isBasica();
			boolean isPadraoPBAD = (contexto.getPoliticaAssinatura() == null) ? perfil.isPBAD() : contexto.getPoliticaAssinatura().getPerfil().isPBAD();
			// Advanced validation runs only for a profile that is both non-basic and PBAD, and
			// always as XADES.
			if (isNaoBasico && isPadraoPBAD) {
				validarContextoAvancado(Padrao.XADES, contexto);
			}

			return contexto;

		} catch (br.com.seldetra.signer.base.excecoes.ExcecaoSigner e) {
			// Any ExcecaoSigner raised inside the try, subclasses included, is rethrown as
			// ExcecaoXML with the same key and message, keeping the cause.
			throw new br.com.seldetra.signer.xml.excecoes.ExcecaoXML(e.getChave(), e.getMessage(), e);
		}
	}

}
