/*
 * Runs PDF signing in two phases, with PdfSigner handling the PDF bytes and AssinadorCMSAvancado
 * building the CMS signatures. inicializarAssinatura validates the context, gets one hash per
 * document from PdfSigner, and wraps the hashes in a detached CMS context, which it stores on the
 * PDF context. finalizarAssinatura validates again, copies the signature blocks into that stored
 * CMS context, finishes the CMS, embeds the results into the PDFs and may then timestamp them.
 * Other public methods prepare hashes, or embed signatures and timestamps produced elsewhere,
 * through the same PdfSigner. Construction fills the inherited politicas map per profile and
 * creates the document timestamp policy. Counter-signature is rejected.
 */
package br.com.seldetra.signer.pdf.assinatura.framework;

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
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pades.assinatura.atributos.GeracaoLPA;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaCarimboDocumento;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBB;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBLT;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBLTA;
import br.com.seldetra.signer.pades.politica.etsi.PoliticaAssinaturaPAdESBT;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AssinadorCMSAvancado;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.PdfSigner;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFCadeia;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFCadeiaLCR;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFCarimbo;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFCompleta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AssinadorFramework extends AssinadorFrameworkAbstract {

	/**
	 * A single PdfSigner serves both phases and the external-signature paths of this instance.
	 */
	private final PdfSigner processadorPdf;
	private PoliticaAssinaturaCarimboDocumento politicaCarimbo;
	/**
	 * The CMS signer is recreated in each phase, so the only state passed from initialization to
	 * finalization is the CMS context stored on the PDF context.
	 */
	private AssinadorCMSAvancado assinadorCms;

	public AssinadorFramework() {
		super();
		processadorPdf = new PdfSigner();
		inicializarPoliticas();
	}

	public AssinadorFramework(ContextoAssinador contextoAssinador) {
		super(contextoAssinador);
		processadorPdf = new PdfSigner();
		inicializarPoliticas();
	}

	public AssinadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificado, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) { 
		super(cacheCertificado, cacheLCR);
		processadorPdf = new PdfSigner();
		inicializarPoliticas();
	}

	@Override
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		ContextoAssinaturaPDF contextoPdf = validarContextoInicial(contexto);
		// Counter-signature is rejected, and every other operation type is handled as a plain PDF
		// signature.
		switch (contexto.getTipoOperacao()) {
			case Contra_Assinatura:
				throw new ExcecaoPDF("excecao.signer.pdf.operacao.invalida");
			default:
				return inicializarAssinaturaPDF(contextoPdf);
		}
	}

	/**
	 * Unlike inicializarAssinatura, this does not validate certificate or policy, and it runs the
	 * count checks only when no policy is set yet.
	 */
	public List<byte[]> prepararDocumentosPDF(ContextoAssinaturaPDF contexto) throws ExcecaoPDF { 
		if (contexto == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}
		validarInstalacao(contexto);
		
		if (contexto.getPoliticaAssinatura() == null) {
			// A PBAD profile is left without a policy here. Any other profile takes the policy
			// registered for it at construction.
			if (!contexto.getPerfilPolitica().isPBAD()) {
				contexto.setPoliticaAssinatura(politicas.get(contexto.getPerfilPolitica()));
			} 
			if (contexto.getQuantidadeConteudos() == 0) {
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");
			}
			
			// A list with one entry applies to all documents, and a longer list must match the
			// document count. With 3 documents, 1 configuration passes and 2 configurations fail.
			if (contexto.getQuantidadeConfiguracoesDocumentos() > 1) { 
				if (contexto.getQuantidadeConfiguracoesDocumentos() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");
				}
			}

			if (contexto.getQuantidadeContatos() > 1) { 
				if (contexto.getQuantidadeContatos() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");
				}
			}
			
			if (contexto.getQuantidadeLocais() > 1) { 
				if (contexto.getQuantidadeLocais() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");
				}
			}
			
			if (contexto.getQuantidadeRazoes() > 1) { 
				if (contexto.getQuantidadeRazoes() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");
				}
			}
			
		} 
		
		return processadorPdf.prepareSignatureHashes(contexto);
	}
	
	public List<byte[]> prepararCarimbarDocumentos(ContextoAssinaturaPDF contexto) throws ExcecaoPDF { 
		// Any policy already on the context is replaced by the document timestamp policy before
		// hashing.
		contexto.setPoliticaAssinatura(politicaCarimbo);
		return processadorPdf.prepareTimestampHashes(contexto);
	} 

	private List<byte[]> inicializarAssinaturaPDF(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
		ContextoAssinaturaCMS cmsSignatureContext;
		// The PDF hashes are computed first because the CMS context carries them as the data to
		// sign.
		List<byte[]> pdfSignatureHashes = processadorPdf.prepareSignatureHashes(contexto);
		assinadorCms = new AssinadorCMSAvancado(contextoAssinador);
		assinadorCms.setModoICPBrasil(modoICPBrasil); 
		try {
			
			cmsSignatureContext = criarContextoCMS(contexto, pdfSignatureHashes);
			List<byte[]> resultado = assinadorCms.inicializarAssinatura(cmsSignatureContext);
			// The CMS context is stored only after CMS initialization succeeds.
			// finalizarAssinaturaPDF reads it back.
			contexto.setContextoCMS(cmsSignatureContext);
			return resultado;
			
		} catch (ExcecaoCMS e) {
			// The CMS error is rethrown as ExcecaoPDF with the same message key and text.
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
	}

	/**
	 * Requires a policy on the PDF context, because its profile and version are read directly. The
	 * operation type is always set to Assinatura, whatever the PDF context holds.
	 */
	private static ContextoAssinaturaCMS criarContextoCMS(ContextoAssinaturaPDF contexto, List<byte[]> pdfSignatureHashes) {
		ContextoAssinaturaCMS cmsSignatureContext;
		PoliticaAssinatura politicaCMS = contexto.getPoliticaAssinatura();
		cmsSignatureContext = new ContextoAssinaturaCMS(contexto.getCertificado(), politicaCMS.getPerfil());
		cmsSignatureContext.setAlgoritmoHash(contexto.getAlgoritmoHash());
		// Detached, so the CMS carries only the signature over the supplied hashes and not the
		// document content.
		cmsSignatureContext.setAttached(false);
		cmsSignatureContext.setHashes(pdfSignatureHashes);
		cmsSignatureContext.setIncluirSigningTime(contexto.isIncluirSigningTime()); 
		cmsSignatureContext.setPoliticaAssinatura(politicaCMS);
		cmsSignatureContext.setVersaoPolitica(politicaCMS.getVersao());
		cmsSignatureContext.setGerarAssinaturaCompleta(contexto.isGerarAssinaturaCompleta());
		cmsSignatureContext.setTipoOperacao(TipoOperacao.Assinatura);
		cmsSignatureContext.setTipoDadosRevogacao(contexto.getTipoDadosRevogacao());
		return cmsSignatureContext;
	}

	@Override
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		ContextoAssinaturaPDF contextoPdf = validarContextoFinalizacao(contexto);
		switch (contextoPdf.getTipoOperacao()) {
			case Contra_Assinatura:
				throw new ExcecaoPDF("excecao.signer.pdf.operacao.invalida");
			default:
				return finalizarAssinaturaPDF(contextoPdf);
		}
	}
 	
	public List<InputStream> inserirAssinaturasExternas(ContextoAssinaturaPDF contexto, List<InputStream> listaAssinaturasExternas) throws ExcecaoPDF { 
		// The external signatures are embedded as given, with no CMS step. Their count must equal
		// the context's ranges and temporaries.
		validarQuantidadeAssinaturas(contexto, listaAssinaturasExternas.size());
		return processadorPdf.finalizeSignatures(contexto, listaAssinaturasExternas);
	} 
	
	
	public List<InputStream> inserirCarimbosExternos(ContextoAssinaturaPDF contexto, List<byte[]> listaCarimbosExternos) throws ExcecaoPDF { 
		validarQuantidadeAssinaturas(contexto, listaCarimbosExternos.size());
		return PdfSigner.embedTimestamps(contexto, listaCarimbosExternos);
	} 

	private List<InputStream> finalizarAssinaturaPDF(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
		ContextoAssinaturaCMS contextoCMS = contexto.getContextoCMS();
		
		// Signature blocks are copied into the stored CMS context in index order before the CMS is
		// finished.
		for (int i = 0; i < contexto.getQuantidadeBlocoDeAssinaturas(); i++) {
			contextoCMS.addBlocoDeAssinatura(contexto.getBlocoDeAssinatura(i)); 
		}
		
		assinadorCms = new AssinadorCMSAvancado(contextoAssinador); 
		assinadorCms.setModoICPBrasil(modoICPBrasil); 

		List<InputStream> pdfSignatures;
		try {
			pdfSignatures = assinadorCms.finalizarAssinatura(contextoCMS);
		} catch (ExcecaoCMS e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
		
		List<InputStream> resultados = processadorPdf.finalizeSignatures(contexto, pdfSignatures);
		
		PoliticaAssinatura politicaSignatario = contexto.getPoliticaAssinatura(); 
		// The cast requires the policy to be a PoliticaAssinaturaPDFBasica or a subtype.
		// Timestamps are added only when the policy lists mandatory timestamp attributes and a
		// complete signature was requested.
		if (((PoliticaAssinaturaPDFBasica) politicaSignatario).getAtributosCarimboObrigatoriosAssinatura() != null) {
			if (contexto.isGerarAssinaturaCompleta()) { //carimbo nos atributos da assinatura digital
				resultados = gerarCarimbosAssinatura(contexto, resultados);	
			}	
		}
		
		return resultados;
	}

	private List<InputStream> gerarCarimbosAssinatura(ContextoAssinaturaPDF contexto, List<InputStream> listaAssinaturas) throws ExcecaoPDF {
		List<byte[]> listaCarimbos;
		List<byte[]> listaHashs;
		
		try { 
			
			// A separate context, with no certificate, carries the signed PDFs as its batch
			// contents under the timestamp policy.
			ContextoAssinaturaPDF contextoPDF = new ContextoAssinaturaPDF(null, null);
			contextoPDF.setAlgoritmoHash(contexto.getAlgoritmoHash());
			contextoPDF.setConteudosDoLote(listaAssinaturas);
			contextoPDF.setPoliticaAssinatura(politicaCarimbo); 
			listaHashs = processadorPdf.prepareTimestampHashes(contextoPDF);
	
			// The original context's files are deleted only after the timestamp hashes have been
			// computed from the signed streams.
			contexto.apagarArquivos(); 
			
			//gerando carimbos assinados
			listaCarimbos = new ArrayList<byte[]>();
			// One timestamp is requested per hash, in hash order, and the list keeps that order
			// for embedding.
			for (byte[] hash : listaHashs) {
				byte[] retorno = null;
				retorno = contextoAssinador.gerarCarimbo(contextoPDF, hash).getEncoded();
				listaCarimbos.add(retorno);
			}
			
			// inserindo os carimbos nos documentos assinados.
			
			return PdfSigner.embedTimestamps(contextoPDF, listaCarimbos);
		    
		} catch (Exception e) {
			// Any failure here, including one while requesting a timestamp, is reported under the
			// single timestamp error key.
			throw new ExcecaoPDF("excecao.signer.pdf.carimbo", e);
		}
	}

	private ContextoAssinaturaPDF validarContextoFinalizacao(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		if (contexto == null || !(contexto instanceof ContextoAssinaturaPDF)) { 
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}
		validarInstalacao(contexto);
		ContextoAssinaturaPDF contextoPdf = (ContextoAssinaturaPDF) contexto;
		try {
			validarCertificado(contextoPdf.getCertificado());
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
		if (contextoPdf.getAlgoritmoHash() == null) { 
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.algoritmo.ausente");
		}
		try {
			// The policy is validated before the null-policy check, and a CMS context must be
			// present from initialization.
			validarPolitica(contextoPdf);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
		if (contextoPdf.getPoliticaAssinatura() == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.politica.ausente");
		}
		if (contextoPdf.getQuantidadeBlocoDeAssinaturas() == 0) {
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes");
		}
		if(contextoPdf.getContextoCMS() == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}

		if (contextoPdf.getContextoCMS().getPoliticaAssinatura() == null) {
			// A CMS context without a policy inherits the PDF context's policy.
			contextoPdf.getContextoCMS().setPoliticaAssinatura(contextoPdf.getPoliticaAssinatura());
		}
		
		// The number of signature blocks must match the number of ranges and temporaries recorded
		// when the documents were prepared.
		validarQuantidadeAssinaturas(contextoPdf, contextoPdf.getQuantidadeBlocoDeAssinaturas());
		return contextoPdf;
	}

	/**
	 * Applies the same checks as prepararDocumentosPDF: the document count must be nonzero, and
	 * each per-document list of length above one must match it. All of this runs only while no
	 * policy is set.
	 */
	private void validarConfiguracaoInicial(ContextoAssinaturaPDF contexto) throws ExcecaoPDF {
		if (contexto == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}
		validarInstalacao(contexto);
		if (contexto.getPoliticaAssinatura() == null) {
			if (!contexto.getPerfilPolitica().isPBAD()) {
				contexto.setPoliticaAssinatura(politicas.get(contexto.getPerfilPolitica()));
			}
			if (contexto.getQuantidadeConteudos() == 0) { 
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");
			}
			if (contexto.getQuantidadeConfiguracoesDocumentos() > 1) { 
				if (contexto.getQuantidadeConfiguracoesDocumentos() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");
				}
			}
	
			if (contexto.getQuantidadeContatos() > 1) { 
				if (contexto.getQuantidadeContatos() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");
				}
			}
			
			if (contexto.getQuantidadeLocais() > 1) { 
				if (contexto.getQuantidadeLocais() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");
				}
			}
			
			if (contexto.getQuantidadeRazoes() > 1) { 
				if (contexto.getQuantidadeRazoes() != contexto.getQuantidadeConteudos()) {
					throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");
				}
			}
		}
	}
	
	/**
	 * Example: 2 signatures, 2 ranges and 1 temporary pass the zero and range checks, then fail
	 * with quantidade.invalida.temporarios. When passing, a missing policy is filled from the
	 * profile map unless the profile is PBAD.
	 */
	private void validarQuantidadeAssinaturas(ContextoAssinaturaPDF contexto, int quantidadeAssinaturas) throws ExcecaoPDF { 
		if (contexto == null) {
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}

		if (quantidadeAssinaturas == 0) {
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.assinaturas.ausentes");
		}
		if (contexto.getQuantidadeTemporarios() == 0) { 
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.temporarios.ausentes");
		}
		if (contexto.getQuantidadeRanges() == 0) { 
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.ranges.ausentes");
		}
		if (contexto.getQuantidadeRanges() != quantidadeAssinaturas) { 
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.quantidade.invalida.ranges");
		}
		if (contexto.getQuantidadeTemporarios() != quantidadeAssinaturas) { 
			throw new ExcecaoPDF("excecao.signer.pdf.finalizar.quantidade.invalida.temporarios");
		}

		if (contexto.getPoliticaAssinatura() == null) {
			if (!contexto.getPerfilPolitica().isPBAD()) {
				// nao seta a politica caso seja PBAD
				contexto.setPoliticaAssinatura(politicas.get(contexto.getPerfilPolitica()));
			}
		}
	}

	private ContextoAssinaturaPDF validarContextoInicial(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		if (contexto == null || !(contexto instanceof ContextoAssinaturaPDF)) { 
			throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
		}
		// Here the count checks always run, unlike prepararDocumentosPDF, where they depend on no
		// policy being set.
		validarInstalacao(contexto);
		ContextoAssinaturaPDF contextoPdf = (ContextoAssinaturaPDF) contexto;
		try {
			validarCertificado(contextoPdf.getCertificado());
			validarPolitica(contextoPdf);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}
		if (contextoPdf.getQuantidadeConteudos() == 0) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento.ausente");
		}
		
		if (contextoPdf.getQuantidadeConfiguracoesDocumentos() > 1) { 
			if (contextoPdf.getQuantidadeConfiguracoesDocumentos() != contextoPdf.getQuantidadeConteudos()) {
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.configuracoes.diferente");
			}
		}

		if (contextoPdf.getQuantidadeContatos() > 1) { 
			if (contextoPdf.getQuantidadeContatos() != contextoPdf.getQuantidadeConteudos()) {
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.contatos.diferente");
			}
		}
		
		if (contextoPdf.getQuantidadeLocais() > 1) { 
			if (contextoPdf.getQuantidadeLocais() != contextoPdf.getQuantidadeConteudos()) {
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.locais.diferente");
			}
		}
		
		if (contextoPdf.getQuantidadeRazoes() > 1) { 
			if (contextoPdf.getQuantidadeRazoes() != contextoPdf.getQuantidadeConteudos()) {
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.numero.razoes.diferente");
			}
		}
		
		
		
		return contextoPdf;
	}

	private static void validarInstalacao(ContextoAssinaturaAbstract contexto) throws ExcecaoPDF {
		// The profile must be non-null unless the policy is PAdES, because isBasica is called on
		// it only then.
		boolean pades = contexto.getPoliticaAssinatura() != null && contexto.getPoliticaAssinatura().getPadrao() == Padrao.PADES;
		Perfil perfil = contexto.getPerfilPolitica();
		if (pades || !perfil.isBasica()) {
			try {
				// For PAdES or any non-basic profile, GeracaoLPA must expose a public constructor
				// taking ContextoGeracao, or initialization stops with instalacao.invalida.
				GeracaoLPA.class.getConstructor(ContextoGeracao.class);
			} catch (NoSuchMethodException e) {
				throw new ExcecaoPDF("excecao.signer.pdf.instalacao.invalida");
			}
		}
	}

	private void inicializarPoliticas() {
		// This system property switches commons-logging to NoOpLog for the whole JVM, not just
		// this instance.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		// The lookup by name keeps repeated construction from adding the provider again.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// If a constructor throws, that profile and the ones after it in this block stay
		// unregistered.
		try {
			politicas.put(Perfil.BASICA, new PoliticaAssinaturaPDFBasica(null));
			politicas.put(Perfil.CADEIA, new PoliticaAssinaturaPDFCadeia(null));
			politicas.put(Perfil.CADEIA_LCR, new PoliticaAssinaturaPDFCadeiaLCR());
			politicas.put(Perfil.CARIMBO, new PoliticaAssinaturaPDFCarimbo());
			politicas.put(Perfil.COMPLETA, new PoliticaAssinaturaPDFCompleta());

			politicas.put(Perfil.ETSI_B, new PoliticaAssinaturaPAdESBB(null));
			politicas.put(Perfil.ETSI_T, new PoliticaAssinaturaPAdESBT(null));
			politicas.put(Perfil.ETSI_LT, new PoliticaAssinaturaPAdESBLT());
			politicas.put(Perfil.ETSI_LTA, new PoliticaAssinaturaPAdESBLTA());
			
		} catch (Exception ex) {
		}
		try {
			// If construction fails, politicaCarimbo stays null, and the timestamp paths then pass
			// that null policy on.
			politicaCarimbo = new PoliticaAssinaturaCarimboDocumento(); 
		} catch (ExcecaoPoliticaAssinatura e) {
		}
		
		
	}
}
