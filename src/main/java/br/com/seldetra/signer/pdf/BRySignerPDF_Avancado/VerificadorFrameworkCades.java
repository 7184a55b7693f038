/*
 * Verifies CMS and CAdES signature blocks and reports each signer's result in a StatusVerificacao.
 * The three public entry points wrap the signature (alone, with its original content, or with
 * precomputed digests) in DadosCMS. verificarBlocoAssinaturas then loads the embedded
 * certificates, CRLs and OCSP responses into the shared caches and checks each signer. For each
 * signer, verificarAssinaturaIndividual picks a policy, runs fixed sequences of verification steps
 * that write into one status object, prepares the chain verifier, and recurses into
 * countersignatures. Calls on one instance share its per-run fields (statusVerificacao, isContra,
 * politicaAssinaturaPBAD, verificadorCadeia), and the recursion changes and restores them.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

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

public final class VerificadorFrameworkCades extends VerificadorFrameworkAbstract
{
	public VerificadorFrameworkCades()
	{
		super();

		// Builds the basic, ETSI and PBAD policies that verificarAssinaturaIndividual chooses
		// from.
		inicializarPoliticas();
	}

	public VerificadorFrameworkCades(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados, EstrategiaDeCacheAbstract<String, X509LCR> cachesLCR)
	{
		// Uses the caller's certificate and CRL caches instead of the superclass defaults.
		super(cacheCertificados, cachesLCR);

		inicializarPoliticas();
	}

	public VerificadorFrameworkCades(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> cachesLCR)
	{
		// Uses the caller's chain manager for loading embedded certificates.
		super(gerenciadorCadeia, cachesLCR);

		inicializarPoliticas();
	}

	/**
	 * Reads the whole stream and parses it as a CAdES policy that replaces the default PBAD
	 * policy. The field is assigned only after a successful parse, so on any read or parse failure
	 * the previous policy stays and an ExcecaoCMS with the message key is thrown. The stream is
	 * read to its end but not closed here.
	 */
	public final void setPoliticaAssinaturaPadrao(InputStream inputPolitica) throws ExcecaoSigner
	{
		try
		{
			byte[] bytesPolitica = IOUtils.toByteArray(inputPolitica);
			politicaAssinaturaPBAD = new PoliticaAssinaturaCAdES(bytesPolitica);
		}
		catch (Exception e)
		{
			throw new ExcecaoCMS("excecao.signer.cades.configurar.politica.assinatura.padrao", e);
		}
	}

	/**
	 * Handles a signature with no separate original content. A structural parse failure becomes a
	 * CMS structure-error status rather than an exception.
	 */
	public final StatusVerificacao verificarAssinatura(FileHandlerOutputStream outputAssinatura)
	{
		try
		{
			DadosCMS dados = new DadosCMS(outputAssinatura, (FileHandlerOutputStream) null);
			return verificarBlocoAssinaturas(dados, false);
		}
		catch (ExcecaoCMS e)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	/**
	 * Handles a detached signature checked against the given original content.
	 */
	public final StatusVerificacao verificarAssinaturaComOriginal(FileHandlerOutputStream outputAssinatura, FileHandlerOutputStream outputOriginal)
	{
		try
		{
			DadosCMS dados = new DadosCMS(outputAssinatura, outputOriginal);
			return verificarBlocoAssinaturas(dados, false);
		}
		catch (ExcecaoCMS e)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	/**
	 * Passes true for verificarHashes, so an empty digest list marks every signer INVALIDO.
	 */
	public final StatusVerificacao verificarAssinaturaComHashes(FileHandlerOutputStream outputAssinatura, List<byte[]> digests)
	{
		try
		{
			DadosCMS dados = new DadosCMS(outputAssinatura, digests);
			return verificarBlocoAssinaturas(dados, true);
		}
		catch (ExcecaoCMS e)
		{
			return getStatusErroEstrutura(PadraoAssinaturaEnum.CMS);
		}
	}

	private StatusVerificacao verificarBlocoAssinaturas(DadosCMS dadosCms, boolean verificarHashes)
	{
		// Replaces the status left on the instance by any earlier run.
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.CMS);

		// Embedded certificates are loaded before any signer is checked, so chain building can
		// find the intermediates that ship inside the CMS.
		gerenciadorCadeia.carregarCertificados(dadosCms.getCertificates());

		for(X509LCR crl : dadosCms.getCrls())
		{
			cacheLCRs.put(UteisCache.getChaveLCR(crl), crl);
		}

		for(RespostaOCSP ocsp : dadosCms.getOcspResponses())
		{
			gerenciadorDeCadeiaELCR.getCacheOCSP().adicionarResposta(ocsp);
		}

		try
		{
			// Signers are checked in the order they appear, and each result is appended to the
			// block status in that order.
			for (AssinaturaCMS assinatura : dadosCms.signerInfos)
			{
				StatusAssinaturaAbstract statusAssinatura = verificarAssinaturaIndividual(dadosCms, assinatura, verificarHashes);
				statusVerificacao.addStatusAssinatura(statusAssinatura);

			}
		}
		finally
		{
			// The content file is closed in finally, so it is released even when a signer check
			// throws.
			if(dadosCms.contentFile != null)
			{
				dadosCms.contentFile.closeQuietly();
			}
		}
		
		return statusVerificacao;
	}

	/**
	 * Returns one signer's status, with the statuses of its countersignatures nested inside. The
	 * policy chosen here drives every later step.
	 */
	private StatusAssinaturaAbstract verificarAssinaturaIndividual(DadosCMS dadosCms, AssinaturaCMS assinatura, boolean verificarHashes)
	{
		PoliticaAssinatura politica = null;
		StatusAssinaturaAbstract statusAssinatura = null;

		// Timestamp-token signers get a simple CMS status and the basic policy. All other signers
		// get an advanced CAdES status and a PBAD or ETSI policy.
		if (assinatura.ehCarimbo())
		{
			statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.CMS);
			politica = politicaAssinaturaBasica;
		}
		else
		{
			statusAssinatura = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.CADES);

			PolicyIdentifier policyID = assinatura.getPolicyIdentifier();

			if (policyID != null)
			{
				// The test uses contains, not a prefix match, so the fragment may appear anywhere
				// in the id. Ids without it use the ETSI policy.
				if (policyID.policyId.contains("2.16.76.1.7.1."))
				{
					// For a countersignature, politicaAssinaturaPBAD holds the parent's policy,
					// placed there by the loop below, so the child reuses it.
					if (isContra)
						politica = politicaAssinaturaPBAD;
					else	
					{
						politica = getPoliticaAssinatura(policyID.policyId, policyID.qualifierFile, statusAssinatura);
						
						// If the policy named by the id cannot be obtained, the default PBAD
						// policy is used and the status drops to VALIDO_COM_ALERTA. The alert text
						// names the default's profile and version.
						if(politica == null)
						{
							politica =  politicaAssinaturaPBAD ;
							String descricaoPolitica =  politicaAssinaturaPBAD.getPerfil() + " " +  politicaAssinaturaPBAD.getVersao();
	
							setStatus("alerta.assinatura.politica.assinatura.obter", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, descricaoPolitica);
						}						
					}	
				}
				else
					politica = politicaAssinaturaETSI;
			}
			else
			{
				// With no policy id, a countersignature inherits the parent's policy and a
				// top-level signer is verified under ETSI.
				if (isContra)
					politica = politicaAssinaturaPBAD;
				else
					politica = politicaAssinaturaETSI;
			}

			((StatusAssinaturaAvancado) statusAssinatura).setStatusPoliticaAssinatura(getStatusPoliticaAssinatura(politica));
		}

		if (verificarHashes && dadosCms.digestValues.size() == 0)
			setStatus("erro.assinatura.lista.hashes.invalida", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);

		// A CAdES ADRA profile needs the original document, so a call without content marks the
		// signer INVALIDO.
		if (politica.getPadrao() == Padrao.CADES && politica.getPerfil() == Perfil.ADRA)
		{
			if (dadosCms.contentFile == null)
				setStatus("erro.assinatura.adra.sem.documento.original", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                }

		X509Certificado assinante = obterCertificadoAssinante(assinatura, politica.getInformacaoCertificado());

		// A missing signer certificate marks the chain as absent, but the remaining checks still
		// run so their findings are recorded too.
		if (assinante == null)
		{
			setStatusCadeiaAusente(statusAssinatura, "erro.cadeia.invalida.certificado.ausente", false);
		}
		
		executarVerificacoesBasicas(statusAssinatura, dadosCms, assinatura, politica);
		
		executarVerificacoesPosteriores(statusAssinatura, dadosCms, assinatura, politica);

		// PDF and PAdES policies are skipped here, so they never get a reference date from this
		// step.
		if (politica.getPadrao() != Padrao.PDF && politica.getPadrao() != Padrao.PADES)
		{
			getDataDeReferencia(statusAssinatura, politica, assinatura.dataReferencia);
		}
		
		// Must run before the chain check below, because it sets verificadorCadeia, or nulls it on
		// failure.
		verificarCadeiaEOcsp(statusAssinatura, dadosCms, assinatura, politica);
		
		if (assinante != null)
		{
			if (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.PADES)
				verificarRestricoesAlgoritmos((StatusAssinaturaAvancado) statusAssinatura, politica, assinante);
		}

		if(politica.getPadrao() == Padrao.CADES && politica.getPerfil().isPBAD())
		{
			// Compared by reference, so only a policy obtained from the signature's own id is
			// validated. The configured default is taken as already accepted.
			if(politica != politicaAssinaturaPBAD)
			{
				validarPoliticaAssinatura((StatusAssinaturaAvancado) statusAssinatura, politica);
			}
		}
		
		// verificadorCadeia is null when verificarCadeiaEOcsp failed, and then the chain check is
		// skipped.
		if (assinante != null && verificadorCadeia != null)
		{
			verificadorCadeia.verificarCadeia(assinante, politica);
		}
		
		// Saves the policy to restore after each child. In a nested call this is the parent's
		// policy, so restoring returns to it rather than to the configured default.
		PoliticaAssinatura politicaPadrao = politicaAssinaturaPBAD;
		
		for (AssinaturaCMS contraAssinatura : assinatura.contraAssinaturas)
		{
			// Under a PBAD parent, the child sees isContra true and the parent's policy. The
			// finally block resets both even if the child throws, and the next loop pass sets them
			// again because the child's own finally cleared them.
			if(politica.getPerfil().isPBAD())
			{
				isContra = true;
				politicaAssinaturaPBAD = politica;
			}
			try
			{
				statusAssinatura.addStatusContraAssinatura(verificarAssinaturaIndividual(dadosCms, contraAssinatura, verificarHashes));
			}
			finally
			{
				isContra = false;
				politicaAssinaturaPBAD = politicaPadrao;
			}
		}
		
		// Runs only after all countersignature statuses have been added, so it sees the complete
		// set.
		analisarContras(statusAssinatura);

		return statusAssinatura;
	}
	
	/**
	 * Runs the revocation check, then the chain check, then exactly one profile check: the ETSI
	 * step for ETSI profiles and the CAdES step for the others. There is no catch here, so
	 * exceptions reach the caller.
	 */
	private void executarVerificacoesPosteriores(StatusAssinaturaAbstract statusAssinatura, DadosCMS dadosCms, AssinaturaCMS assinatura, PoliticaAssinatura politica)
	{
		VerificacaoPasso passo = new VerificacaoRevogacao(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
		passo.verificar();

		passo = new VerificacaoCadeiaCertificados(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
		passo.verificar();
		
		if(!politica.getPerfil().isETSI())
		{
			passo = new VerificacaoCadesPadrao(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
			passo.verificar();	
		}
		else
		{
			passo = new VerificacaoEtsiPadrao(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
			passo.verificar();	
		}		
	}
	
	private void verificarCadeiaEOcsp(StatusAssinaturaAbstract statusAssinatura, DadosCMS dadosCms, AssinaturaCMS assinatura, PoliticaAssinatura politica)
	{
		verificadorCadeia = new VerificacaoCadeia(statusAssinatura, contextoVerificacao);

		try
		{
			// The certificates collected first feed both the signer-certificate step and the
			// revocation collection.
			VerificacaoPasso passo = new ColetaCertificados(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR);
			passo.verificar();
			List<X509Certificado> certs = ((ColetaCertificados) passo).certificados;

			passo = new ColetaCertificadosAssinante(statusAssinatura, dadosCms, assinatura, politica);
			((ColetaCertificadosAssinante) passo).certificados = new ArrayList<X509Certificado>(certs);
			passo.verificar();

			passo = new ColetaRevogacoes(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR);
			((ColetaRevogacoes) passo).certificados = new ArrayList<X509Certificado>(certs);
			passo.verificar();
			List<X509LCR> crls = ((ColetaRevogacoes) passo).crls;
			RespostaOCSPBasica ocsp = ((ColetaRevogacoes) passo).ocspBasica;

			passo = new ColetaCrls(statusAssinatura, dadosCms, assinatura, politica);
			((ColetaCrls) passo).crls = new ArrayList<X509LCR>(crls);
			((ColetaCrls) passo).ocspBasica = ocsp;
			passo.verificar();
			
			// The verifier is configured only when chain checking is enabled. Otherwise
			// verificadorCadeia remains a VerificacaoCadeia with no verifier set.
			if (contextoVerificacao.isVerificarCadeia())
			{
				VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(crls), new CacheX509CertificadoEmMemoria(certs));
				verificador.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());

				// When OCSP data was collected, the OCSP verifier works only from that single
				// in-memory response.
				if (ocsp != null)
				{
					CacheRespostaOCSPEmMemoria ocspEmMemoria = new CacheRespostaOCSPEmMemoria();
					ocspEmMemoria.adicionarResposta(ocsp);
					verificador.setVerificadorOCSP(new VerificadorOCSP(ocspEmMemoria, null));
				}

				verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
				verificador.setConfiaveis(contextoVerificacao.getConfiaveis());
				verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
				verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
				// AIA download is turned off, so the chain is built only from the collected
				// certificates and the configured trust settings.
				verificador.setObterCertificadosPorAIA(false);

				crls.clear();
				certs.clear();

				verificadorCadeia.setVerificador(verificador);
				verificadorCadeia.setDataCertificada(dataCertificada);
				verificadorCadeia.setDataDeclarada(statusAssinatura.getDataInstanteAssinatura());
			}
		}
		catch (Exception e)
		{
			// Any failure during collection marks the structure invalid and clears
			// verificadorCadeia, so verificarAssinaturaIndividual skips the chain check.
			setStatus("erro.assinatura.invalida.estrutura", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			verificadorCadeia = null;
		}		
	}
	
	/**
	 * Runs the attribute checks in a fixed order. The first exception stops the remaining steps,
	 * and the signer is marked INVALIDO with the signed-attributes key.
	 */
	private void executarVerificacoesBasicas(StatusAssinaturaAbstract statusAssinatura, DadosCMS dadosCms, AssinaturaCMS assinatura, PoliticaAssinatura politica)
	{
		try
		{			
			VerificacaoPasso passo = new VerificacaoEstrutura(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoVersao(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoContraAssinatura(statusAssinatura, dadosCms, assinatura, politica);
			((VerificacaoContraAssinatura) passo).contra = isContra;
			passo.verificar();
			
			passo = new VerificacaoDigest(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();		
			
			passo = new VerificacaoCertificadoAssinante(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();	
			
			passo = new VerificacaoSigningTime(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoContentType(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();	
				
			passo = new VerificacaoCommitment(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoPoliticaAtributo(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoAtributoTimestamp(statusAssinatura, dadosCms, assinatura, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
			passo.verificar();	
		
			passo = new VerificacaoArchive(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
			
			passo = new VerificacaoCertificadoNaoCadeia(statusAssinatura, dadosCms, assinatura, politica);
			passo.verificar();
		
		}
		catch (Exception e)
		{
			setStatus("erro.assinatura.invalida.atributos.assinados", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		}
	}
	
	/**
	 * Looks for the signer's certificate in three places: the certificate already on the
	 * signature, then the signature's own certificates when the policy's InformacaoCertificado is
	 * none, then the repository when one is set. A match is stored back on the signature. A
	 * repository error is ignored, and the result is then null.
	 */
	private X509Certificado obterCertificadoAssinante(AssinaturaCMS assinatura, InformacaoCertificado configuracao)
	{
		X509Certificado certificadoSigner = assinatura.certificado;

		if (certificadoSigner == null && InformacaoCertificado.none.equals(configuracao))
		{
			certificadoSigner = assinatura.findCertificate(new HashSet<X509Certificado>(assinatura.obterCertificados()));
			assinatura.certificado = certificadoSigner;
		}

		if (certificadoSigner == null && repositorio != null)
		{
			try
			{
				certificadoSigner = assinatura.findCertificate(new HashSet<X509Certificado>(repositorio.getTodosCertificados()));
				assinatura.certificado = certificadoSigner;
			}
			catch (Exception e)
			{
			}
		}

		return certificadoSigner;
	}
	
	/**
	 * Builds the three policies in one try block, so if one constructor throws, the ones after it
	 * are not assigned.
	 */
	private void inicializarPoliticas()
	{
		try
		{
			politicaAssinaturaBasica = new PoliticaAssinaturaCMSBasica(null);
			politicaAssinaturaETSI = new PoliticaAssinaturaCAdESVerificacaoETSI();	
			politicaAssinaturaPBAD = new PoliticaAssinaturaCAdESVerificacaoPBAD();
		}
		catch (Exception e)
		{
		}
	}
}
