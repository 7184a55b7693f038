package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Two-phase PDF signer. inicializarAssinatura returns the data to be signed, and
 * finalizarAssinatura embeds the signed CMS blocks. Counter-signature is rejected in both phases,
 * and only after the context has been validated.
 */
public class AssinadorPDF extends AssinadorFrameworkAbstract {

	/**
	 * A new instance is created at the start of each phase. State that must survive between phases
	 * travels in the PDF context through setContextoCMS, not in this field.
	 */
	private AssinadorCmsPdf assinadorCms;

	// Classe para geração de assinatura visível e finalização de
	// documentos PDF.
	public final VisibleSignatureRenderer processadorDocumentos = new VisibleSignatureRenderer();

	// Política usada na geração do carimbo do tempo.
	public ArtefatoCarimboDSS politicaPadrao;

	public AssinadorPDF() {
		// Every constructor ends here, so each instance registers the provider and fills the
		// profile-to-policy table before any signing call.
		this.configurarAmbiente();
	}

	// Construtores
	public AssinadorPDF(ContextoAssinador signingContext) {
		super(signingContext);
		this.configurarAmbiente();
	}

	// Construtores
	private AssinadorPDF(EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCertificados,
			EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLcr) {
		super(estrategiaCertificados, estrategiaLcr);
		this.configurarAmbiente();
	}

	// Métodos
	@Override
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		ContextoAssinaturaPDF pdfSigningContext = this.validarContextoAssinatura(contexto);

		List<byte[]> assinaturas = null;

		// Only Contra_Assinatura is refused; every other operation type takes the
		// initial-signature path.
		switch (contexto.getTipoOperacao()) {
		case Contra_Assinatura:
			throw new ExcecaoPDF("excecao.signer.pdf.operacao.invalida");
		default:
			assinaturas = this.gerarAssinaturaInicial(pdfSigningContext);
		}

		return assinaturas;
	}

	private List<byte[]> validarContextoInicial(ContextoAssinaturaPDF contextoAssinaturaPDF) throws ExcecaoPDF {
		// Verifica se o contexto foi informado.
		if (contextoAssinaturaPDF == null)
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		verificarInstalacao(contextoAssinaturaPDF);

		if (contextoAssinaturaPDF.getPoliticaAssinatura() == null) {
			/*
			 * caso a política não esteja definida utiliza-se a política padrão.
			 */
			if (!contextoAssinaturaPDF.getPerfilPolitica().isPBAD()) {
				contextoAssinaturaPDF.setPoliticaAssinatura(this.politicas.get(contextoAssinaturaPDF.getPerfilPolitica()));

			}

			// Verifica se pelo menos um documento para receber a assinatura foi
			// informado.
			if (contextoAssinaturaPDF.getQuantidadeConteudos() == 0)
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");

			/*
			 * Valida se a quantidade de configurações de documentos (posição,
			 * dimensão da página, etc) informada é superior a um e diferente da
			 * quantidade de documentos a serem assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeConfiguracoesDocumentos() > 1)
					&& (contextoAssinaturaPDF.getQuantidadeConfiguracoesDocumentos() != contextoAssinaturaPDF
							.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");

			/*
			 * Valida se a quantidade de indicações de contatos informada é
			 * superior a um e diferente da quantidade de documentos a serem
			 * assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeContatos() > 1) && (contextoAssinaturaPDF
					.getQuantidadeContatos() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");

			/*
			 * Valida se a quantidade de indicações de locais informada é
			 * superior a um e diferente da quantidade de documentos a serem
			 * assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeLocais() > 1)
					&& (contextoAssinaturaPDF.getQuantidadeLocais() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");

			/*
			 * Valida se a quantidade de indicações de razões passadas à
			 * assinatura é superior a um e diferente da quantidade de
			 * documentos a serem assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeRazoes() > 1) && (contextoAssinaturaPDF.getQuantidadeRazoes() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");
		}

		return processadorDocumentos.signAllDocuments(contextoAssinaturaPDF);
	}

	private List<byte[]> prepararDocumentos(ContextoAssinaturaPDF contextoAssinaturaPDF) throws ExcecaoPDF {
		contextoAssinaturaPDF.setPoliticaAssinatura(this.politicaPadrao);

		return processadorDocumentos.generateSignatureHashes(contextoAssinaturaPDF);
	}

	/**
	 * The PDF layer runs first and yields one byte array per document. CMS then takes these as its
	 * input and returns the data that must be signed externally.
	 */
	private List<byte[]> gerarAssinaturaInicial(ContextoAssinaturaPDF contextoAssinaturaPDF) throws ExcecaoPDF {
		// Gera o contêiner de dados para assinatura e o hash na adaptação
		// PADES.
		List<byte[]> dados = processadorDocumentos.signAllDocuments(contextoAssinaturaPDF);

		assinadorCms = new AssinadorCmsPdf(this.contextoAssinador);
		assinadorCms.setModoICPBrasil(this.modoICPBrasil);

		// getPerfil and getVersao dereference this policy without a null check, so validation must
		// already have left a policy on the context.
		PoliticaAssinatura politicaEscolhida = contextoAssinaturaPDF.getPoliticaAssinatura();

		/*
		 * Inicializa o contexto de assinatura CMS na operação de assinatura.
		 */
		ContextoAssinaturaCades contextoCMS = new ContextoAssinaturaCades(contextoAssinaturaPDF.getCertificado(), politicaEscolhida.getPerfil());
		contextoCMS.setAlgoritmoHash(contextoAssinaturaPDF.getAlgoritmoHash());
		contextoCMS.ativo = false;
		contextoCMS.setAssinaturas(dados);
		contextoCMS.setIncluirSigningTime(contextoAssinaturaPDF.isIncluirSigningTime());
		contextoCMS.setPoliticaAssinatura(politicaEscolhida);
		contextoCMS.setVersaoPolitica(politicaEscolhida.getVersao());
		contextoCMS.setGerarAssinaturaCompleta(contextoAssinaturaPDF.isGerarAssinaturaCompleta());
		// The CMS operation is always Assinatura, whatever type the PDF context carries.
		contextoCMS.setTipoOperacao(TipoOperacao.Assinatura);
		contextoCMS.setTipoDadosRevogacao(contextoAssinaturaPDF.getTipoDadosRevogacao());

		// CMS errors are rethrown as ExcecaoPDF with the same key. The CMS context is stored only
		// if this succeeds, and finalization rejects a context without one.
		try {
			dados = assinadorCms.inicializarAssinatura(contextoCMS);
		} catch (ExcecaoCMS e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
		// Armazena o objeto contendo as informações da assinatura dentro do
		// contexto PDF.
		contextoAssinaturaPDF.setContextoCMS(contextoCMS);

		return dados;
	}

	/**
	 * Builds a CMS context with exactly the settings gerarAssinaturaInicial applies.
	 */
	private static ContextoAssinaturaCades criarContextoCms(ContextoAssinaturaPDF contextoAssinaturaPDF, List<byte[]> dados) {
		PoliticaAssinatura politicaEscolhida = contextoAssinaturaPDF.getPoliticaAssinatura();

		ContextoAssinaturaCades contextoCMS = new ContextoAssinaturaCades(contextoAssinaturaPDF.getCertificado(), politicaEscolhida.getPerfil());
		contextoCMS.setAlgoritmoHash(contextoAssinaturaPDF.getAlgoritmoHash());
		contextoCMS.ativo = false;
		contextoCMS.setAssinaturas(dados);
		contextoCMS.setIncluirSigningTime(contextoAssinaturaPDF.isIncluirSigningTime());
		contextoCMS.setPoliticaAssinatura(politicaEscolhida);
		contextoCMS.setVersaoPolitica(politicaEscolhida.getVersao());
		contextoCMS.setGerarAssinaturaCompleta(contextoAssinaturaPDF.isGerarAssinaturaCompleta());
		contextoCMS.setTipoOperacao(TipoOperacao.Assinatura);
		contextoCMS.setTipoDadosRevogacao(contextoAssinaturaPDF.getTipoDadosRevogacao());

		return contextoCMS;
	}

	@Override
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		ContextoAssinaturaPDF pdfSigningContext = validarContextoFinalizacao(contexto);

		List<InputStream> assinaturas = null;

		switch (pdfSigningContext.getTipoOperacao()) {
		case Contra_Assinatura:
			throw new ExcecaoPDF("excecao.signer.pdf.operacao.invalida");
		default:
			assinaturas = concluirAssinatura(pdfSigningContext);
		}

		return assinaturas;
	}

	private List<InputStream> finalizarDocumentos(ContextoAssinaturaPDF contextoAssinaturaPDF, List<InputStream> assinaturas)
			throws ExcecaoPDF {
		validarQuantidades(contextoAssinaturaPDF, assinaturas.size());

		return processadorDocumentos.finalizarAssinaturas(contextoAssinaturaPDF, assinaturas);
	}

	private List<InputStream> gerarSaidaDocumentos(ContextoAssinaturaPDF contextoAssinaturaPDF, List<byte[]> assinaturas)
			throws ExcecaoPDF {
		validarQuantidades(contextoAssinaturaPDF, assinaturas.size());

		return VisibleSignatureRenderer.insertTimestamps(contextoAssinaturaPDF, assinaturas);
	}

	private List<InputStream> concluirAssinatura(ContextoAssinaturaPDF pdfSigningContext) throws ExcecaoPDF {

		ContextoAssinaturaCades cmsSigningContext = pdfSigningContext.getContextoCMS();
		// Blocks are added in index order, so block i stays paired with document i.
		for (int i = 0; i < pdfSigningContext.getQuantidadeBlocoDeAssinaturas(); i++)
			cmsSigningContext.addBlocoDeAssinatura(pdfSigningContext.getBlocoDeAssinatura(i));

		/*
		 * Nova instância do assinador CMS para a fase de finalização.
		 */
		assinadorCms = new AssinadorCmsPdf(this.contextoAssinador);
		assinadorCms.setModoICPBrasil(this.modoICPBrasil);

		List<InputStream> assinaturas = null;

		try {
			assinaturas = assinadorCms.finalizarAssinatura(cmsSigningContext);
		} catch (ExcecaoCMS e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		List<InputStream> adaptacoes = processadorDocumentos.finalizarAssinaturas(pdfSigningContext, assinaturas);

		// The cast requires a PoliticaAssinaturaPDF. The timestamp pass runs only when that policy
		// defines timestamp attributes and a complete signature was requested. The BASICA policy
		// never sets them, so it never gets a timestamp.
		if ((((PoliticaAssinaturaPDF) pdfSigningContext.getPoliticaAssinatura()).getAtributosCarimboObrigatoriosAssinatura() != null) && pdfSigningContext.isGerarAssinaturaCompleta()) {
			adaptacoes = aplicarCarimbo(pdfSigningContext, adaptacoes);
		}

		return adaptacoes;
	}

	/**
	 * Second pass: the signed outputs become a new batch with no certificate, hashed under
	 * politicaPadrao, and each gets one timestamp. The original files are deleted after hashing,
	 * so a timestamp failure after that point leaves them gone. Any exception surfaces as key
	 * excecao.signer.pdf.carimbo.
	 */
	private List<InputStream> aplicarCarimbo(ContextoAssinaturaPDF pdfSigningContext, List<InputStream> adaptacoes) throws ExcecaoPDF {
		try {
			// Prepara o lote para o carimbo de tempo.
			ContextoAssinaturaPDF carimboSigningContext = new ContextoAssinaturaPDF(null, null);
			carimboSigningContext.setAlgoritmoHash(pdfSigningContext.getAlgoritmoHash());
			carimboSigningContext.setConteudosDoLote(adaptacoes);
			carimboSigningContext.setPoliticaAssinatura(this.politicaPadrao);

			List<byte[]> dados = processadorDocumentos.generateSignatureHashes(carimboSigningContext);

			// Apaga os arquivos do contexto original.
			pdfSigningContext.apagarArquivos();

			List<byte[]> carimbos = new ArrayList<byte[]>();

			for (byte[] informado : dados) {

				// One timestamp per hash, in the same order, so timestamp i is inserted into
				// document i.
				carimbos.add(this.contextoAssinador.gerarCarimbo(carimboSigningContext, informado).getEncoded());
			}

			adaptacoes = VisibleSignatureRenderer.insertTimestamps(carimboSigningContext, carimbos);

		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.carimbo", e);
		}

		return adaptacoes;
	}

	/**
	 * Order: type, installation, certificate, hash algorithm, policy, at least one block, CMS
	 * context present. Only then are the counts compared.
	 */
	private ContextoAssinaturaPDF validarContextoFinalizacao(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		if ((contexto == null) || !(contexto instanceof ContextoAssinaturaPDF))
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		verificarInstalacao(contexto);

		ContextoAssinaturaPDF pdfSigningContext = (ContextoAssinaturaPDF) contexto;

		/*
		 * Na finalização validam-se o certificado e a política informados.
		 */
		try {
			this.validarCertificado(pdfSigningContext.getCertificado());
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		if (pdfSigningContext.getAlgoritmoHash() == null)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.algoritmo.ausente");

		try {

			this.validarPolitica(pdfSigningContext);

		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		if (pdfSigningContext.getPoliticaAssinatura() == null)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.politica.ausente");

		if (pdfSigningContext.getQuantidadeBlocoDeAssinaturas() == 0)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes");

		if (pdfSigningContext.getContextoCMS() == null)
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		// A missing CMS policy is filled from the PDF context, so both layers finalize under the
		// same policy.
		if (pdfSigningContext.getContextoCMS().getPoliticaAssinatura() == null)
			pdfSigningContext.getContextoCMS().setPoliticaAssinatura(pdfSigningContext.getPoliticaAssinatura());

		this.validarQuantidades(pdfSigningContext, pdfSigningContext.getQuantidadeBlocoDeAssinaturas());

		return pdfSigningContext;
	}

	/**
	 * The count checks run only when no policy is set yet. If a policy is already present, only
	 * the null and installation checks apply. PBAD profiles are never looked up, so their policy
	 * stays null.
	 */
	public final void validarContextoInicializacao(ContextoAssinaturaPDF contextoAssinaturaPDF) throws ExcecaoPDF {

		if (contextoAssinaturaPDF == null)
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		verificarInstalacao(contextoAssinaturaPDF);

		// Verifica se a política escolhida foi inicializada.
		if (contextoAssinaturaPDF.getPoliticaAssinatura() == null) {

			if (!contextoAssinaturaPDF.getPerfilPolitica().isPBAD()) {
				// Caso a política não esteja definida utiliza-se a política
				// padrão.
				contextoAssinaturaPDF.setPoliticaAssinatura(this.politicas.get(contextoAssinaturaPDF.getPerfilPolitica()));
			}

			// Verifica se pelo menos um documento para receber a assinatura
			// foi informado.
			if (contextoAssinaturaPDF.getQuantidadeConteudos() == 0)
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");

			/*
			 * Valida se a quantidade de configurações de documentos (posição,
			 * dimensão da página, etc) informada é superior a um e diferente da
			 * quantidade de documentos a serem assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeConfiguracoesDocumentos() > 1)
					&& (contextoAssinaturaPDF.getQuantidadeConfiguracoesDocumentos() != contextoAssinaturaPDF
							.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");

			/*
			 * Valida se a quantidade de indicações de contatos informada é
			 * superior a um e diferente da quantidade de documentos a serem
			 * assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeContatos() > 1) && (contextoAssinaturaPDF
					.getQuantidadeContatos() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");

			/*
			 * Valida se a quantidade de indicações de locais informada é
			 * superior a um e diferente da quantidade de documentos a serem
			 * assinados.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeLocais() > 1)
					&& (contextoAssinaturaPDF.getQuantidadeLocais() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");

			/*
			 * Caso a quantidade de razões informadas à assinatura seja superior
			 * a um e diferente da quantidade de documentos a serem assinados, a
			 * inicialização é rejeitada.
			 */
			if ((contextoAssinaturaPDF.getQuantidadeRazoes() > 1)
					&& (contextoAssinaturaPDF.getQuantidadeRazoes() != contextoAssinaturaPDF.getQuantidadeConteudos()))
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");
		}

	}

	/**
	 * n signatures require n > 0 and exactly n byte ranges and n temporary files. Example: 2
	 * prepared documents give 2 ranges and 2 temporaries, so exactly 2 signatures pass. Side
	 * effect: a missing non-PBAD policy is filled from the table.
	 */
	public final void validarQuantidades(ContextoAssinaturaPDF contextoAssinaturaPDF, int quantidadeDeAssinaturas) throws ExcecaoPDF {

		if (contextoAssinaturaPDF == null)
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		if (quantidadeDeAssinaturas == 0)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes");

		if (contextoAssinaturaPDF.getQuantidadeTemporarios() == 0)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporarios.ausentes");

		if (contextoAssinaturaPDF.getQuantidadeRanges() == 0)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.ranges.ausentes");

		if (contextoAssinaturaPDF.getQuantidadeRanges() != quantidadeDeAssinaturas)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.quantidade.invalida.ranges");

		if (contextoAssinaturaPDF.getQuantidadeTemporarios() != quantidadeDeAssinaturas)
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.quantidade.invalida.temporarios");

		if ((contextoAssinaturaPDF.getPoliticaAssinatura() == null) && !contextoAssinaturaPDF.getPerfilPolitica().isPBAD())
			contextoAssinaturaPDF.setPoliticaAssinatura(
					this.politicas.get(contextoAssinaturaPDF.getPerfilPolitica()));
	}

	/**
	 * Unlike validarContextoInicializacao, the counts here are checked whether or not a policy is
	 * set. Rule: a count of 0 or 1 applies to every document, while a larger count must equal the
	 * document count. Example: with 3 documents, 1 or 3 reasons pass and 2 are rejected.
	 */
	private ContextoAssinaturaPDF validarContextoAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		/*
		 * Verifica se o contexto foi informado e se é um contexto PDF.
		 */
		if ((contexto == null) || !(contexto instanceof ContextoAssinaturaPDF))
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");

		verificarInstalacao(contexto);

		ContextoAssinaturaPDF pdfSigningContext = (ContextoAssinaturaPDF) contexto;

		try {
			validarCertificado(pdfSigningContext.getCertificado());

			validarPolitica(pdfSigningContext);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		/*
		 * Verifica se pelo menos um documento para receber a assinatura foi
		 * informado.
		 */
		if (pdfSigningContext.getQuantidadeConteudos() == 0)
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");

		/*
		 * Valida se a quantidade de configurações de documentos (posição,
		 * dimensão da página, etc) informada é superior a um e diferente da
		 * quantidade de documentos a serem assinados.
		 */
		if ((pdfSigningContext.getQuantidadeConfiguracoesDocumentos() > 1)
				&& (pdfSigningContext.getQuantidadeConfiguracoesDocumentos() != pdfSigningContext
						.getQuantidadeConteudos()))
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");

		/*
		 * Valida se a quantidade de indicações de contatos informada é superior
		 * a um e diferente da quantidade de documentos a serem assinados.
		 */
		if ((pdfSigningContext.getQuantidadeContatos() > 1)
				&& (pdfSigningContext.getQuantidadeContatos() != pdfSigningContext.getQuantidadeConteudos()))
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");

		/*
		 * Valida se a quantidade de indicações de locais informada é superior a
		 * um e diferente da quantidade de documentos a serem assinados.
		 */
		if ((pdfSigningContext.getQuantidadeLocais() > 1)
				&& (pdfSigningContext.getQuantidadeLocais() != pdfSigningContext.getQuantidadeConteudos()))
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");

		/*
		 * Valida se a quantidade de indicações de razões passadas à assinatura
		 * é superior a um e diferente da quantidade de documentos a serem
		 * assinados.
		 */
		if ((pdfSigningContext.getQuantidadeRazoes() > 1)
				&& (pdfSigningContext.getQuantidadeRazoes() != pdfSigningContext.getQuantidadeConteudos()))
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");

		return pdfSigningContext;
	}

	/**
	 * Returns early only for a basic profile whose policy is absent or not PAdES.
	 * getPerfilPolitica is dereferenced, so it must not be null.
	 */
	private static void verificarInstalacao(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		boolean isPades = (contexto.getPoliticaAssinatura() != null)
				&& (contexto.getPoliticaAssinatura().getPadrao() == Padrao.PADES);

		Perfil perfil = contexto.getPerfilPolitica();

		if (!isPades && perfil.isBasica())
			return;

		try {
			// getConstructor finds only public constructors. This probes that GeracaoAtributoLpa
			// offers one taking ContextoGeracao; no instance is created.
			GeracaoAtributoLpa.class.getConstructor(ContextoGeracao.class);
		} catch (NoSuchMethodException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.instalacao.invalida");
		}

	}

	private void configurarAmbiente() {
		// A JVM-wide system property, so it silences commons-logging for every library in the
		// process.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");

		// The provider table is process-wide; the lookup by name keeps a single BC registration
		// across instances.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());

		// All profiles are registered inside one try. An exception from any constructor stops
		// registration of the profiles listed after it, and those lookups then return null.
		try {
			politicas.put(Perfil.BASICA, new PoliticaAssinaturaPDF(null));

			// Carregamento das Políticas
			politicas.put(Perfil.CADEIA, new PoliticaCadeia(null));

			politicas.put(Perfil.CADEIA_LCR, new PoliticaCadeiaLcr());

			politicas.put(Perfil.CARIMBO, new PoliticaCarimbo());

			politicas.put(Perfil.COMPLETA, new PoliticaCompleta());

			politicas.put(Perfil.ETSI_B, new PoliticaAssinaturaCAdESB(null));

			politicas.put(Perfil.ETSI_T, new PoliticaAssinaturaCAdEST(null));

			politicas.put(Perfil.ETSI_LT, new PoliticaAssinaturaCAdESLT());

			politicas.put(Perfil.ETSI_LTA, new PoliticaAssinaturaCAdESLTA());

		} catch (Exception e) {
		}

		// Carregamento da política usada na geração de carimbos
		try {
			// If this constructor throws, politicaPadrao stays null; aplicarCarimbo and
			// prepararDocumentos read it.
			politicaPadrao = new ArtefatoCarimboDSS();
		} catch (ExcecaoPoliticaAssinatura e) {
		}
	}

}
