/*
 * Verifies CMS and CAdES signatures whose content is attached, detached, or given only as a list
 * of hashes. Each public entry point parses the input into a CmsSignatureBuilder and passes it to
 * processarAssinaturas. That method loads the embedded certificates, CRLs and OCSP responses into
 * the inherited caches, then runs verificarSignatario on each signer. verificarSignatario picks a
 * policy (basic, PBAD or ETSI) and runs the attribute validators, the timestamp validators and the
 * chain and revocation collectors in a fixed order, then recurses into counter-signers. The fields
 * statusVerificacao, isContra, politicaAssinaturaPBAD and verificadorCadeia change during a call,
 * and counter-signer processing saves and resets the last two around each recursive step.
 */
package br.com.seldetra.signer.cms.verificacao.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdESVerificacaoPBAD;
import br.com.seldetra.signer.cades.politica.etsi.PoliticaAssinaturaCAdESVerificacaoETSI;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignaturePolicy;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.ArchiveTimestampV2Hash;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.ArchiveTimestampHash;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateCollector;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateRefsVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RevocationCollector;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.RevocationRefsVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.ContentTypeValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.MessageDigestValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CommentVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CommitmentTypeVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.DocumentNameVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.EscTimeStampVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsFileNameVerifier;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SigPolicyIdValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignatureTimeStampValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.PbadInfoValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.EtsiInfoValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SigningCertificateValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SigningCertificateV2Validator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SigningTimeValidator;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.politica.PoliticaAssinaturaCMSBasica;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class VerificadorFramework extends VerificadorFrameworkAbstract
{

	/**
	 * Uses the superclass defaults for the chain manager and caches, then creates the basic, ETSI
	 * and default PBAD policies that verificarSignatario needs.
	 */
	public VerificadorFramework()
	{
		super();
		inicializarPoliticas();
	}

	/**
	 * The certificate repository and CRL cache go to the superclass; the repository is also the
	 * fallback in obterCertificadoAssinante when a signer certificate is not found in the
	 * signature.
	 */
	public VerificadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> repositorio, EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr)
	{
		super(repositorio, cacheLcr);
		inicializarPoliticas();
	}

	/**
	 * Same as the other constructors, but the caller supplies the chain manager instead of a
	 * certificate repository.
	 */
	public VerificadorFramework(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr)
	{
		super(gerenciadorCadeia, cacheLcr);
		inicializarPoliticas();
	}

	/**
	 * Define a Política de Assinatura padrão PBAD a partir do InputStream informado.
	 *
	 * @param politicaIs InputStream do arquivo da Política padrão de assinatura PBAD
	 *
	 * @throws ExcecaoSigner se ocorrer um erro ao ler ou interpretar a política
	 *
	 */
	public void setPoliticaAssinaturaPadrao( InputStream politicaIs) throws ExcecaoSigner
	{
		try
		{
			// The whole stream is read into memory before parsing. Any read or parse failure is
			// rethrown as ExcecaoCMS with the configuration message key.
			byte[] bytes = IOUtils.toByteArray(politicaIs);
			// Replaces the default PBAD policy. verificarSignatario falls back to it when a PBAD
			// policy id cannot be resolved, and compares against it to skip validating that policy
			// again.
			this.politicaAssinaturaPBAD = new PoliticaAssinaturaCAdES(bytes);	    
		}
		catch (Exception e)
		{
			throw new ExcecaoCMS("excecao.signer.cades.configurar.politica.assinatura.padrao", e);
		}
	}

	/**
	 * Verifica a assinatura digital passada por parâmetro. Esta assinatura deverá
	 * ser no padrão CMS ou CAdES. Neste caso, o conteúdo original deve estar anexo à assinatura.
	 * 
	 * @param assinatura
	 *            - arquivo assinado
	 * 
	 * @return O status da verificação no padrão StatusVerificacao
	 */
	public StatusVerificacao verificarAssinatura(final FileHandlerOutputStream assinatura)
	{
		try
		{
			// A null content stream means the content must be encapsulated in the signature. A
			// parse failure becomes a structure-error status instead of an exception reaching the
			// caller.
			CmsSignatureBuilder builder = new CmsSignatureBuilder(assinatura, (FileHandlerOutputStream) null);
			return processarAssinaturas(builder, false);
		}
		catch (ExcecaoCMS excecao)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	/**
	 * Verifica a assinatura digital passada por parâmetro. Esta assinatura
	 * deverá ser no padrão CMS ou CAdES. Neste caso, o conteúdo original NÃO deve estar anexo à assinatura.
	 * 
	 * @param assinatura
	 *            - arquivo assinado
	 * @param conteudo
	 *            - conteúdo original assinado
	 * 
	 * @return O status da verificação no padrão StatusVerificacao
	 */
	public StatusVerificacao verificarAssinaturaDetached(final FileHandlerOutputStream assinatura, final FileHandlerOutputStream conteudo)
	{
		try
		{
			CmsSignatureBuilder builder = new CmsSignatureBuilder(assinatura, conteudo);
			// The false flag means the empty-hash-list check in verificarSignatario does not apply
			// to detached content.
			return processarAssinaturas(builder, false);
		}
		catch (ExcecaoCMS excecao)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	/**
	 * Verifica a assinatura digital passada por parâmetro. Esta assinatura
	 * deverá ser no padrão CMS ou CAdES. Neste caso, apenas os hashes (resumo criptográfico) dos conteúdos da
	 * assinatura serão utilizados e o conteúdo original, se existir, NÃO deve estar anexo à assinatura.
	 * 
	 * @param assinatura
	 *            - arquivo assinado
	 * @param listaHashes
	 *            - Lista de hashes em bytes correspondentes aos resumos criptográficos dos conteúdos assinados
	 * 
	 * @return O status da verificação no padrão StatusVerificacao
	 */
	public StatusVerificacao verificarAssinaturaHash(final FileHandlerOutputStream assinatura, final List<byte[]> listaHashes)
	{
		try
		{
			CmsSignatureBuilder builder = new CmsSignatureBuilder(assinatura, listaHashes);
			// Passing true makes verificarSignatario mark each signer INVALIDO when the builder
			// ends up with no external digests, for example when an empty list is given.
			return processarAssinaturas(builder, true);
		}
		catch (ExcecaoCMS excecao)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	private StatusVerificacao processarAssinaturas(CmsSignatureBuilder signatureBuilder, boolean assinaturaHash)
	{
		// A fresh status is created on each call and stored in the inherited field, so the
		// returned object holds only this signature's results.
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.CMS);

		// Carregar os certificados
		gerenciadorCadeia.carregarCertificados(signatureBuilder.getCertificates());

		// Carregar as LCRs
		for (X509LCR x509Lcr : signatureBuilder.getCrls())
			this.cacheLCRs.put(UteisCache.getChaveLCR(x509Lcr), x509Lcr);

		// Carregar as respostas OCSP
		for (RespostaOCSP respostaOCSP : signatureBuilder.getOcspResponses())
		{
			// OCSP responses go into the chain manager's OCSP cache, while CRLs go into cacheLCRs
			// under the key computed by UteisCache.
			gerenciadorDeCadeiaELCR.getCacheOCSP().adicionarResposta(respostaOCSP);
		}

		try
		{
			// Processar as assinaturas
			for (SignerInfoWrapper signer : signatureBuilder.signers)
			{
				// Each top-level signer gets its own status; counter-signers are nested inside it
				// by verificarSignatario instead of being added here.
				StatusAssinaturaAbstract statusAssinatura = this.verificarSignatario(signatureBuilder, signer, assinaturaHash);
				statusVerificacao.addStatusAssinatura(statusAssinatura);
			}
		}
		finally
		{
			// Fechar o stream do arquivo original
			if (signatureBuilder.contentFile != null)
				signatureBuilder.contentFile.closeQuietly();
		}

		return statusVerificacao;
	}

	/**
	 * Builds the status for one signer and calls itself for each counter-signer. Basic signatures
	 * get a simple status and the basic policy; all others get an advanced status whose policy
	 * depends on the signature policy attribute and on isContra.
	 */
	private StatusAssinaturaAbstract verificarSignatario(CmsSignatureBuilder signatureBuilder, SignerInfoWrapper signer, boolean assinaturaHash)
	{
		// Verificar qual será a Política a ser aplicada (Básica, PBAD ou ETSI)
		PoliticaAssinatura pa;
		StatusAssinaturaAbstract statusAssinatura;

		if (signer.isBasicSignature())
		{
			statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.CMS);
			pa = politicaAssinaturaBasica;
		}
		else // É um atributo CAdES?
		{
			statusAssinatura = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.CADES);

			SignaturePolicy signaturePolicy = signer.getSignaturePolicy();
			if (signaturePolicy != null)
			{
				// Example: a sigPolicyId that contains the prefix 2.16.76.1.7.1. takes the PBAD
				// branch; any other id uses the ETSI policy.
				if (signaturePolicy.sigPolicyId.contains("2.16.76.1.7.1."))
				{
					// isContra is true only while a counter-signer of a PBAD-profile signer is
					// processed. In that case politicaAssinaturaPBAD temporarily holds the
					// parent's policy, so the child reuses it instead of looking one up.
					if (this.isContra)
					{
						pa = politicaAssinaturaPBAD;
					}
					else
					{
						// When the policy named by id and file name cannot be obtained (null), the
						// default PBAD policy is used and the status drops to VALIDO_COM_ALERTA.
						// The alert argument is the default policy's profile and version joined by
						// a space.
						pa = getPoliticaAssinatura(signaturePolicy.sigPolicyId, signaturePolicy.policyFileName, statusAssinatura);
						if (pa == null)
						{
							pa = politicaAssinaturaPBAD;
							Object[] chava = {politicaAssinaturaPBAD.getPerfil() + " " + politicaAssinaturaPBAD.getVersao()};
							setStatus("alerta.assinatura.politica.assinatura.obter", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, chava);
						}
					}
				}
				else
				{
					// Outra Política
					pa = politicaAssinaturaETSI;
				}
			}
			else
			{
				// A signer without a policy attribute inherits the parent's PBAD policy if it is a
				// counter-signer; otherwise it is checked against ETSI.
				if (this.isContra)
				{
					pa = politicaAssinaturaPBAD;
				}
				else
				{
					pa = politicaAssinaturaETSI;
				}
			}

			((StatusAssinaturaAvancado) statusAssinatura).setStatusPoliticaAssinatura(this.getStatusPoliticaAssinatura(pa));
		}

		// Há hashes informados?
		if (assinaturaHash && signatureBuilder.externalDigests.isEmpty())
		{
			// The status is set to INVALIDO, but the remaining checks still run so that further
			// messages are collected.
			setStatus("erro.assinatura.lista.hashes.invalida", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO, new Object[0]);
		}

		// CAdES / ADRA exige que o conteúdo original esteja presente
		if (pa.getPadrao() == Padrao.CADES && pa.getPerfil() == Perfil.ADRA && signatureBuilder.contentFile == null)
		{
			setStatus("erro.assinatura.adra.sem.documento.original", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO, new Object[0]);
		}

		// Obter o certificado do signatário
		X509Certificado certificadoSignatario = obterCertificadoAssinante(signer, pa.getInformacaoCertificado());
		if (certificadoSignatario == null)
		{
			// A missing signer certificate is recorded but does not stop processing; the algorithm
			// checks and chain verification below test for null and are skipped.
			setStatusCadeiaAusente(statusAssinatura, "erro.cadeia.invalida.certificado.ausente", false);
		}

		// Realizar as verificações gerais/principais
		aplicarVerificacoesBasicas(statusAssinatura, signatureBuilder, signer, pa);

		aplicarVerificacoesPrincipais(statusAssinatura, signatureBuilder, signer, pa);

		// The reference date is derived only for policies that are not PDF or PAdES. The
		// counter-signature is passed along for that calculation.
		if (pa.getPadrao() != Padrao.PDF && pa.getPadrao() != Padrao.PADES)
			getDataDeReferencia(statusAssinatura, pa, signer.counterSignature); 

		// This call also replaces this.verificadorCadeia for this signer. The field stays null if
		// collection failed, which skips the chain check further down.
		verificarCadeiaCertificados(statusAssinatura, signatureBuilder, signer, pa);

		// Validar os algoritmos
		if (certificadoSignatario != null && (pa.getPadrao() == Padrao.CADES || pa.getPadrao() == Padrao.PADES))
			verificarRestricoesAlgoritmos((StatusAssinaturaAvancado) statusAssinatura, pa, certificadoSignatario);

		// Realizar a validação de acordo com a definição do PBAD, e caso a mesma esteja definida
		if (pa.getPadrao() == Padrao.CADES && pa.getPerfil().isPBAD())
		{
			// The default PBAD policy is not validated again; only a policy obtained for this
			// signer, or inherited from a PBAD parent, goes through validarPoliticaAssinatura.
			if (pa != politicaAssinaturaPBAD)
				validarPoliticaAssinatura((StatusAssinaturaAvancado) statusAssinatura, pa);
		}

		// Verificar a cadeia de certificados da assinatura
		if (certificadoSignatario != null && verificadorCadeia != null)
			verificadorCadeia.verificarCadeia(certificadoSignatario, pa);

		// Há contra-assinaturas?
		PoliticaAssinatura politicaPBADAnterior = this.politicaAssinaturaPBAD;
		for (SignerInfoWrapper contra : signer.counterSigners)
		{
			// Only a PBAD-profile parent passes its policy down. Example: with an ETSI parent,
			// isContra stays false and each counter-signer picks its own policy.
			if (pa.getPerfil().isPBAD())
			{
				this.isContra = true;
				this.politicaAssinaturaPBAD = pa;
			}

			StatusAssinaturaAbstract statusAssinaturaContra = verificarSignatario(signatureBuilder, contra, assinaturaHash);
			statusAssinatura.addStatusContraAssinatura(statusAssinaturaContra);

			// The flag and the policy are reset after each counter-signer, so the next sibling and
			// the rest of this method see the saved PBAD policy again.
			this.isContra = false;
			this.politicaAssinaturaPBAD = politicaPBADAnterior;
		}

		// Analisar as contra-assinaturas
		analisarContras(statusAssinatura);
		return statusAssinatura;
	}

	/**
	 * Runs the signature timestamp and ESC timestamp checks, then exactly one archive timestamp
	 * check: the hash variant for ETSI-profile policies and the V2 variant for all others.
	 */
	private void aplicarVerificacoesPrincipais(StatusAssinaturaAbstract statusAssinatura, CmsSignatureBuilder signatureBuilder, SignerInfoWrapper signer, PoliticaAssinatura pa)
	{
		new SignatureTimeStampValidator(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).execute();
		new EscTimeStampVerifier(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).execute();

		if (!pa.getPerfil().isETSI())
		{
			new ArchiveTimestampV2Hash(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).execute();
		}
		else
		{
			new ArchiveTimestampHash(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).execute();
		}
	}

	/**
	 * Collects the chain certificates and revocation data for the signer, checks the signature's
	 * reference attributes against them, and prepares the chain verifier that verificarSignatario
	 * uses later.
	 */
	private void verificarCadeiaCertificados(StatusAssinaturaAbstract statusAssinatura, CmsSignatureBuilder signatureBuilder, SignerInfoWrapper signer,
			PoliticaAssinatura pa)
	{
		// Verificação dos certificados e revogações
		this.verificadorCadeia = new VerificacaoCadeia(statusAssinatura, contextoVerificacao);
		try
		{
			CertificateCollector collector = new CertificateCollector(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR);
			collector.execute();
			List<X509Certificado> certificados = collector.certificadosCadeia;

			CertificateRefsVerifier certificateRefsVerifier = new CertificateRefsVerifier(statusAssinatura, signatureBuilder, signer, pa);
			// The reference verifier and the revocation collector each get their own copy of the
			// collected list, so clearing the collector's list later does not empty theirs.
			certificateRefsVerifier.certificados = new ArrayList<X509Certificado>(certificados);
			certificateRefsVerifier.execute();

			RevocationCollector rcollector = new RevocationCollector(statusAssinatura, signatureBuilder, signer, pa, this.gerenciadorDeCadeiaELCR);
			rcollector.certificates = new ArrayList<X509Certificado>(certificados);
			rcollector.execute();

			List<X509LCR> crls = rcollector.lcrs;
			RespostaOCSPBasica ocspBasica = rcollector.respostaOcsp;

			RevocationRefsVerifier revocationRefsVerifier = new RevocationRefsVerifier(statusAssinatura, signatureBuilder, signer, pa);
			revocationRefsVerifier.lcrs = new ArrayList<X509LCR>(crls);
			revocationRefsVerifier.respostaOcsp = ocspBasica;
			revocationRefsVerifier.execute();

			// When chain checking is disabled, the method returns after the reference checks.
			// verificadorCadeia is then left without a VerificadorCadeia attached.
			if (!contextoVerificacao.isVerificarCadeia())
			{
				return;
			}

			// Adicionar as CRLs/Certificados
			VerificadorCadeia verificadorCadeiaDB = new VerificadorCadeia(new CacheX509LCREmMemoria(crls), new CacheX509CertificadoEmMemoria(certificados));
			verificadorCadeiaDB.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());

			// The OCSP verifier is attached only when the collector found a basic response, which
			// is placed in its own single-entry cache.
			if (ocspBasica != null)
			{
				CacheRespostaOCSPEmMemoria cache = new CacheRespostaOCSPEmMemoria();
				cache.adicionarResposta(ocspBasica);
				verificadorCadeiaDB.setVerificadorOCSP(new VerificadorOCSP(cache, null));
			}

			verificadorCadeiaDB.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
			verificadorCadeiaDB.setConfiaveis(contextoVerificacao.getConfiaveis());
			verificadorCadeiaDB.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
			verificadorCadeiaDB.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
			// Certificates are not fetched through AIA, so the chain must be buildable from the
			// collected certificates.
			verificadorCadeiaDB.setObterCertificadosPorAIA(false); // Não baixar os certificados

			crls.clear();
			certificados.clear();

			this.verificadorCadeia.setVerificador(verificadorCadeiaDB);
			// The certified date and the declared signing instant are both given to the verifier
			// so it can choose the reference time.
			this.verificadorCadeia.setDataCertificada(this.dataCertificada);
			this.verificadorCadeia.setDataDeclarada(statusAssinatura.getDataInstanteAssinatura());
		}
		catch (Exception e)
		{
			// Não lançar a exceção do erro de processamento ao verificar os certificados
			setStatus("erro.assinatura.invalida.estrutura", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			verificadorCadeia = null;
		}
	}

	/**
	 * Runs the attribute validators in a fixed order. The first exception aborts the remaining
	 * validators and marks the structure as invalid instead of propagating.
	 */
	private void aplicarVerificacoesBasicas(StatusAssinaturaAbstract statusAssinatura, CmsSignatureBuilder signatureBuilder, SignerInfoWrapper signer, PoliticaAssinatura pa)
	{
		try
		{
			new ContentTypeValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			new MessageDigestValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			SigPolicyIdValidator spv = new SigPolicyIdValidator(statusAssinatura, signatureBuilder, signer, pa);
			// For a counter-signer the policy was inherited from its parent, and the policy id
			// validator is told this through policyAttributePresent.
			spv.policyAttributePresent = this.isContra;
			spv.execute();
			new SigningTimeValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			new CommentVerifier(statusAssinatura, signatureBuilder, signer, pa).execute();
			new PbadInfoValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			new EtsiInfoValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			new CommitmentTypeVerifier(statusAssinatura, signatureBuilder, signer, pa).execute();
			new DocumentNameVerifier(statusAssinatura, signatureBuilder, signer, pa).execute();
			new CmsFileNameVerifier(statusAssinatura, signatureBuilder, signer, pa).execute();
			new SigningCertificateValidator(statusAssinatura, signatureBuilder, signer, pa).execute();
			new SigningCertificateV2Validator(statusAssinatura, signatureBuilder, signer, pa).execute();
		}
		catch (Exception e)
		{
			// Não lançar a exceção do erro de processamento aqui
			setStatus("erro.assinatura.invalida.estrutura", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * Looks for the signer certificate first in the wrapper, then among the certificates embedded
	 * in the signature, then in the repository. Each certificate found is stored back on the
	 * wrapper for later steps.
	 */
	private X509Certificado obterCertificadoAssinante(SignerInfoWrapper signer, InformacaoCertificado infoCert)
	{
		// Obter o certificado do signatário
		X509Certificado certificado = signer.certificate;
		// The embedded certificates are searched only when the policy's certificate information
		// setting is none.
		if (certificado == null && InformacaoCertificado.none.equals(infoCert))
		{
			certificado = signer.findCertificate(new HashSet(signer.getCertificates()));
			signer.certificate = certificado;
		}

		// Buscar no repositório?
		if (certificado == null && repositorio != null)
		{
			try
			{
				// Repository lookup errors are ignored, so the method then returns null and the
				// caller records a missing certificate.
				certificado = signer.findCertificate(new HashSet<X509Certificado>(repositorio.getTodosCertificados()));
				signer.certificate = certificado;
			}
			catch (Exception e)
			{}
		}

		return certificado;
	}

	/**
	 * Creates the three policies used by verificarSignatario. A failure here is swallowed, and any
	 * policy not yet created stays at its previous value.
	 */
	private void inicializarPoliticas()
	{
		try
		{
			this.politicaAssinaturaBasica = new PoliticaAssinaturaCMSBasica(null);
			this.politicaAssinaturaETSI = new PoliticaAssinaturaCAdESVerificacaoETSI();
			this.politicaAssinaturaPBAD = new PoliticaAssinaturaCAdESVerificacaoPBAD();
		}
		catch (Exception e)
		{}
	}
}
