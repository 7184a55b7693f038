/*
 * Signs PDF documents by wrapping an AssinadorPDF built over a ContextoAssinador and driving it
 * through validation, preparation, private-key signing and finalization. assinar runs the whole
 * cycle in one call. prepararDocumentosPDF followed by inserirAssinaturasExternas splits that
 * cycle so the signatures can be produced outside, and prepararCarimbarDocumentos with
 * inserirCarimbosExternos does the same for stamps. Every method casts the inherited
 * assinadorFramework to AssinadorPDF, so it must hold the instance a constructor here sets. Signer
 * exceptions are rethrown as ExcecaoPDF with the same key and message.
 */
package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.AssinadorPDF;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.VisibleSignatureRenderer;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

/**
 * Permite assinar documentos PDF.
 */
public class Assinador extends AssinadorAbstract {

	/**
	 * Builds a fresh ContextoAssinador whose only setting made here is the given repository, then
	 * hands it to the PDF framework.
	 */
	public Assinador(final IRepositorio repositorio) {
		final ContextoAssinador contextoAssinador = new ContextoAssinador();
		contextoAssinador.setRepositorio(repositorio);
		this.assinadorFramework = new AssinadorPDF(contextoAssinador);
	}

	/**
	 * Construtor.
	 */
	public Assinador(final ContextoAssinador contextoAssinador) {
		this.assinadorFramework = new AssinadorPDF(contextoAssinador);
	}

	/**
	 * Order matters: the context is validated and cast first, and inicializarAssinatura yields the
	 * bytes to sign. The private key signs them with the context's hash algorithm, and the
	 * resulting blocks must be stored in the context before finalizarAssinatura returns the signed
	 * documents as streams.
	 */
	@Override
	public List<InputStream> assinar(final ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {

		ContextoAssinaturaPDF contextoAssinaturaPDF = validarPolitica(contexto);

		AssinadorPDF framework = (AssinadorPDF) this.assinadorFramework;
		List<byte[]> documentosPreparados = framework.inicializarAssinatura(contextoAssinaturaPDF);

		try {
			final List<byte[]> assinaturas = assinaComChavePrivada(documentosPreparados,
					contextoAssinaturaPDF.getCertificado(), contextoAssinaturaPDF.getAlgoritmoHash());

			contextoAssinaturaPDF.setBlocosDeAssinaturas(assinaturas);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		return framework.finalizarAssinatura(contextoAssinaturaPDF);
	}

	/**
	 * First half of external signing: validates like assinar, lets the framework prepare the
	 * context, then returns the byte blocks an outside signer must sign; the same context is later
	 * passed to inserirAssinaturasExternas.
	 */
	public List<byte[]> prepararDocumentosPDF(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {

		ContextoAssinaturaPDF contextoAssinaturaPDF = validarPolitica(contexto);

		AssinadorPDF framework = (AssinadorPDF) this.assinadorFramework;

		framework.prepararContexto(contextoAssinaturaPDF);
		return framework.processador.prepararParaAssinar(contextoAssinaturaPDF);
	}

	public List<InputStream> inserirAssinaturasExternas(ContextoAssinaturaPDF configuracao,
			List<InputStream> assinaturas) throws ExcecaoPDF {

		AssinadorPDF framework = (AssinadorPDF) this.assinadorFramework;

		// The number of supplied signatures is checked against the configuration before any of
		// them is inserted.
		framework.validarQuantidadeAssinaturas(configuracao, assinaturas.size());
		return framework.processador.inserirAssinaturasExternas(configuracao, assinaturas);
	}

	public List<InputStream> inserirCarimbosExternos(ContextoAssinaturaPDF configuracao,
			List<byte[]> assinaturas) throws ExcecaoPDF {

		AssinadorPDF framework = (AssinadorPDF) this.assinadorFramework;

		framework.validarQuantidadeAssinaturas(configuracao, assinaturas.size());
		return VisibleSignatureRenderer.prepararCarimbosExternos(configuracao, assinaturas);
	}

	/**
	 * Unlike the other entry points, this skips validarPolitica and overwrites the context's
	 * policy with the framework's before stamping is prepared.
	 */
	public List<byte[]> prepararCarimbarDocumentos(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
		AssinadorPDF framework = (AssinadorPDF) this.assinadorFramework;
		contexto.setPoliticaAssinatura(framework.politicaAssinatura);
		return framework.processador.prepararCarimbarDocumentos(contexto);
	}

	private ContextoAssinaturaPDF validarPolitica(final ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		/* Verificando se o contexto existe e é um ContextoAssinaturaPDF */
		if (contexto == null || !(contexto instanceof ContextoAssinaturaPDF)) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}

		final ContextoAssinaturaPDF contextoAssinaturaPDF = (ContextoAssinaturaPDF) contexto;

		try {
			/* Verificando compatibilidade do perfil com o certificado */
			validarPerfilECertificado(contextoAssinaturaPDF.getCertificado(), contextoAssinaturaPDF.getPerfilPolitica());

			final Perfil perfil = contextoAssinaturaPDF.getPerfilPolitica();
			final PoliticaAssinatura politica = contextoAssinaturaPDF.getPoliticaAssinatura();
			// The policy's profile takes precedence over the context's own profile when a policy
			// is set. Here basica is true when the profile is not basic, so
			// validarContextoAvancado runs only for a non-basic PBAD profile.
			boolean basica = politica == null ? !perfil.isBasica() : !politica.getPerfil().isBasica();
			boolean pbad = politica == null ? perfil.isPBAD() : politica.getPerfil().isPBAD();

			if (basica && pbad) {
				validarContextoAvancado(Padrao.PADES, contextoAssinaturaPDF);
			}

			return contextoAssinaturaPDF;
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
	}
}
