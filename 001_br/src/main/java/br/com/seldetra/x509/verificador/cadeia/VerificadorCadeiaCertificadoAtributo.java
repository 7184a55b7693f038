/*
 * Verifies an X.509 attribute certificate and returns a StatusCertificadoAtributo that collects
 * errors, alerts and infos along with the overall verdict. The verdict comes from several checks:
 * finding the issuer (from the cache, or through AIA), checking the issuer's chain with
 * VerificadorCadeia, the validity dates, the signature, the link to a holder certificate, the
 * purpose, and revocation via an LCR that is cached or downloaded. The per-call results live in
 * the chainStatus and attributeStatus fields, so each public verificarCertificado call rebuilds
 * them first. Private helpers then add messages to them through addMessage, so one instance should
 * run one verification at a time.
 */
package br.com.seldetra.x509.verificador.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoAtributo;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusRevogacaoCertificado;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.DadosLCR;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.x509.carimbo.Alvara;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.certificado.atributo.TipoCertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributoCIE;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509CertificadoEEAEmMemoria;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509LCAREmMemoria;
import br.com.seldetra.x509.certificado.atributo.cache.ICacheX509LCAR;
import br.com.seldetra.x509.certificado.atributo.excecoes.ExcecaoCertificadoAtributo;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoAindaNaoValido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoExpirado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;

import java.net.Proxy;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

public class VerificadorCadeiaCertificadoAtributo {

	/**
	 * Error key shared by the chain status and the attribute status; when the issuer's own status
	 * already carries it, verifyChain copies it onto the attribute status.
	 */
	private final static String certificateUntrustedKey = "erro.certificado.nao.confiavel";

	/**
	 * Checks the issuer's chain in verifyChain; setModoICPBrasil also forwards the ICP-Brasil mode
	 * to it.
	 */
	private final VerificadorCadeia chainVerifier;

	/**
	 * Issuer certificates keyed by the attribute certificate's authority key; an AIA fetch stores
	 * what it finds here, so later calls skip the network.
	 */
	private final EstrategiaDeCacheAbstract<String, X509Certificado> certificateCache;
	/**
	 * Must also implement ICacheX509LCAR, because findLcr casts it to that interface to look up an
	 * LCR by certificate and reference date.
	 */
	private final EstrategiaDeCacheAbstract<String, X509LCR> lcrCache;

	/**
	 * When null, findLcr never downloads and works only from the cache, even if the cached LCR is
	 * out of date.
	 */
	private BaixadorDeLCR lcrDownloader;
	/**
	 * Allow-list of issuer key identifiers; while it is empty, no issuer is rejected for being
	 * absent from it.
	 */
	private List<String> trustedHashes = new ArrayList<String>();
	/**
	 * Deny-list of issuer key identifiers; it is always applied, whatever the allow-list holds.
	 */
	private List<String> untrustedHashes = new ArrayList<String>();

	/**
	 * When true and the cache has no issuer, the issuer is fetched through the certificate's AIA
	 * using proxy.
	 */
	private boolean fetchByAia;

	/**
	 * Global switch for the revocation step; the certificate's own isNaoVerificarRevogacao flag
	 * can also skip that step.
	 */
	private boolean validateRevocation = true;

	private Proxy proxy;

	/**
	 * Rebuilt at the start of each verification; verifyChain replaces chainStatus with the
	 * verifier's result and relinks it into attributeStatus.
	 */
	private StatusCadeiaVerificacao chainStatus;
	private StatusCertificadoAtributo attributeStatus;

	/** Default: 12 horas */
	private long gracePeriod = 43200000;

	private boolean icpBrasil;
	private boolean icpBrasilMode;

	/**
	 * A null cache argument falls back to an in-memory implementation, so both cache fields are
	 * never null after construction.
	 */
	public VerificadorCadeiaCertificadoAtributo(VerificadorCadeia verificadorCadeia, EstrategiaDeCacheAbstract<String, X509Certificado> cache, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) {
		this.chainVerifier = verificadorCadeia;
		if (cache != null) {
			certificateCache = cache;
		} else {
			certificateCache = new CacheX509CertificadoEEAEmMemoria();
		}
		if (cacheLCR != null) {
			lcrCache = cacheLCR;
		} else {
			lcrCache = new CacheX509LCAREmMemoria();
		}
	}

	public void setBaixador(BaixadorDeLCR baixador) {
		lcrDownloader = baixador;
	}

	/**
	 * Replaces the whole allow-list and skips null and empty entries; each entry is later matched
	 * exactly and case-sensitively against uppercase hex identifiers from computeKeyIdentifier.
	 */
	public void setConfiaveis(String[] confiaveis) {
		trustedHashes = new ArrayList<String>();
		if (confiaveis == null || confiaveis.length == 0) {
			return;
		}
		for (String item : confiaveis) {
			if (item != null && !item.isEmpty()) {
				trustedHashes.add(item);
			}
		}
	}

	/**
	 * Replaces the allow-list with the identifiers computed from each certificate's public key, so
	 * they match the issuer identifiers computed in verifyChain.
	 */
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		trustedHashes = new ArrayList<String>();
		if (confiaveis == null || confiaveis.isEmpty()) {
			return;
		}
		for (X509Certificado item : confiaveis) {
			if (item != null) {
				trustedHashes.add(computeKeyIdentifier(item));	
			}
		}
	}

	/**
	 * Replaces the whole deny-list and skips null and empty entries; matching is exact, so entries
	 * need the uppercase hex form.
	 */
	public void setNaoConfiaveis(String[] naoConfiaveis) {
		untrustedHashes = new ArrayList<String>();
		if (naoConfiaveis == null || naoConfiaveis.length == 0) {
			return;
		}
		for (String item : naoConfiaveis) {
			if (item != null && !item.isEmpty()) {
				untrustedHashes.add(item);
			}
		}
	}

	/**
	 * Replaces the whole untrusted list with the key identifier computed from each certificate's
	 * public key; null certificates are skipped.
	 */
	public void setNaoConfiaveis(List<X509Certificado> naoConfiaveis) {
		untrustedHashes = new ArrayList<String>();
		if (naoConfiaveis == null || naoConfiaveis.isEmpty()) {
			return;
		}
		for (X509Certificado item : naoConfiaveis) {
			if (item != null) {
				untrustedHashes.add(computeKeyIdentifier(item));	
			}
		}
	}

	public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
		fetchByAia = obterCertificadosPorAIA;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validateRevocation = validarRevogacao;
	}

	/**
	 * Window in milliseconds used to flag a recently published LCR; the default 43200000 ms is 12
	 * hours.
	 */
	public void setGracePeriod(long proximaAtualizacao) {
		gracePeriod = proximaAtualizacao;
	}

	/**
	 * Stores the mode locally and also passes it to the chain verifier, so that the chain verifier
	 * and this class apply the same mode.
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		this.icpBrasilMode = modoICPBrasil;
		if (chainVerifier != null) {
			chainVerifier.setModoICPBrasil(modoICPBrasil);
		}
	}

	/**
	 * Each overload delegates to runVerification and passes null for any argument it omits; null
	 * dates and a null type or linked certificate each skip the step that uses them.
	 */
	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo x509CertificadoAtributo) {
		return runVerification(x509CertificadoAtributo, null, null, null, null);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo x509CertificadoAtributo,
														  Date dataReferenciaCertificada, Date dataReferenciaDeclarada) {

		return runVerification(x509CertificadoAtributo, dataReferenciaCertificada, dataReferenciaDeclarada, null,
				null);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo x509CertificadoAtributo,
														  Date dataReferenciaCertificada, Date dataReferenciaDeclarada,
														  X509Certificado certificadoVinculado) {

		return runVerification(x509CertificadoAtributo, dataReferenciaCertificada, dataReferenciaDeclarada,
				certificadoVinculado, null);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo x509CertificadoAtributo,
														  Date dataReferenciaCertificada, Date dataReferenciaDeclarada,
														  TipoCertificadoAtributo tipoCertificadoEnum) {

		return runVerification(x509CertificadoAtributo, dataReferenciaCertificada, dataReferenciaDeclarada, null,
				tipoCertificadoEnum);
	}
	
	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo x509CertificadoAtributo,
														  Date dataReferenciaCertificada, Date dataReferenciaDeclarada,
														  X509Certificado certificadoVinculado,
														  TipoCertificadoAtributo tipoCertificadoEnum) {

		return runVerification(x509CertificadoAtributo, dataReferenciaCertificada, 
				dataReferenciaDeclarada, certificadoVinculado, tipoCertificadoEnum);
	}

	/**
	 * Runs the steps in a fixed order: issuer lookup, chain, dates, signature, link, purpose,
	 * revocation, ICP-Brasil. The date step fixes the reference date that the revocation step then
	 * uses.
	 */
	private StatusCertificadoAtributo runVerification(X509CertificadoAtributo x509CertificadoAtributo,
													  Date dataReferenciaCertificada, Date dataReferenciaDeclarada,
													  X509Certificado certificadoVinculado, TipoCertificadoAtributo tipoCertificadoEnum) {

		// Both statuses start VALIDO and only get worse through addMessage, so a call with no
		// findings returns VALIDO.
		chainStatus = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
		attributeStatus = new StatusCertificadoAtributo(StatusVerificacaoEnum.VALIDO);

		attributeStatus.setCertificado(x509CertificadoAtributo);

		if (tipoCertificadoEnum != null) {
			attributeStatus.setTipoCertificado(tipoCertificadoEnum);
		}

		attributeStatus.setStatusCadeia(chainStatus);

		// With no certificate, both statuses are marked INVALIDO and the method returns right
		// away, before any step that would dereference it.
		if (x509CertificadoAtributo == null) {
			addMessage("erro.cadeia.ausente.certificado.atributo.ausente", chainStatus, null,
					StatusVerificacaoEnum.INVALIDO);
			addMessage("erro.certificado.atributo.ausente", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			return attributeStatus;
		}
		
		boolean chainSuccess = true;
		
		// The issuer is looked up by the authority key; on a cache miss with AIA off,
		// certificadoEmissor stays null.
		X509Certificado certificadoEmissor = certificateCache.get(x509CertificadoAtributo.getChaveDaAutoridade());

		if (certificadoEmissor == null && fetchByAia) {
			List<X509Certificado> cadeiaVindaDaAIA = X509Util.getCadeiaPorAIA(x509CertificadoAtributo, proxy);
			if (cadeiaVindaDaAIA != null) {
				// The last element of the AIA chain is taken as the issuer and cached under the
				// same authority key.
				certificadoEmissor = cadeiaVindaDaAIA.get(cadeiaVindaDaAIA.size() - 1);
				certificateCache.put(x509CertificadoAtributo.getChaveDaAutoridade(), certificadoEmissor);
			}
		}

		// chainSuccess is false only when verifyChain finds a problem; when the issuer is missing
		// it stays true, and the missing chain is recorded as errors instead.
		if (certificadoEmissor != null) {
			chainSuccess = verifyChain(dataReferenciaCertificada, dataReferenciaDeclarada, certificadoEmissor);
		} else {
			addMessage("erro.cadeia.incompleta", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			addMessage("erro.certificado.cadeia.incompleta.assinatura", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			icpBrasil = false;
		}

		// Checa as datas de validade.
		boolean validDate = true;

		Date agora = new Date();

		validDate = checkValidity(x509CertificadoAtributo, dataReferenciaCertificada, TipoDataReferenciaEnum.CERTIFICADA, false);

		// A certified date, when given, becomes the sole reference, and the current and declared
		// dates are then ignored.
		if (dataReferenciaCertificada != null) {
			attributeStatus.setDataReferenciaVerificacao(dataReferenciaCertificada);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		} else {
			// Se passar da data atual e existir data declarada, alertar de possível invalidade.
			validDate = checkValidity(x509CertificadoAtributo, agora, TipoDataReferenciaEnum.ATUAL, dataReferenciaDeclarada != null);

			attributeStatus.setDataReferenciaVerificacao(agora);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

			// The expired info is only added when a declared date exists (see checkValidity), so
			// in that case the check is redone at the declared date and that date becomes the
			// reference. Example: the certificate expired last month and the declared date falls
			// inside its validity, so the info is added, the declared check passes and validDate
			// becomes true.
			if (attributeStatus.getRetornoInfos().getListaDeChaves().contains("info.certificado.expirado")) {
				validDate = checkValidity(x509CertificadoAtributo, dataReferenciaDeclarada, TipoDataReferenciaEnum.DECLARADA, false);

				attributeStatus.setDataReferenciaVerificacao(dataReferenciaDeclarada);
				attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			}
		}

		// An invalid signature is marked INVALIDO_NAO_INTEGRO and also clears the ICP-Brasil
		// result.
		if (!x509CertificadoAtributo.isEmitido(certificadoEmissor)) {
			addMessage("erro.certificado.assinatura.invalida", attributeStatus, null,
					StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			icpBrasil = false;
		}

		if (certificadoVinculado != null) {
			if (!x509CertificadoAtributo.isVinculado(certificadoVinculado)) {
				addMessage("erro.certificado.vinculo.invalido", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			}
		}

		// Only the CIE and ALVARA types get a purpose check; a purpose mismatch yields an alert,
		// not an error.
		if (tipoCertificadoEnum == TipoCertificadoAtributo.CIE) {
			checkCiePurpose(x509CertificadoAtributo);
		} else if (tipoCertificadoEnum == TipoCertificadoAtributo.ALVARA) {
			checkAlvaraPurpose(x509CertificadoAtributo);
		}

		// Revocation is checked only if the certificate doesn't opt out, the setting is on, and
		// both the chain and the dates passed; otherwise no revocation message is added at all.
		if (!x509CertificadoAtributo.isNaoVerificarRevogacao()) {
			if (validateRevocation && chainSuccess && validDate) {

				Date dataReferencia = attributeStatus.getDataReferenciaVerificacao();

				X509LCR lcr = findLcr(x509CertificadoAtributo, agora, dataReferencia);

				boolean revogado = false;

				if (lcr != null) {
					// The LCR counts only when the issuer found earlier signed it; otherwise the
					// result is an error, and no revocation data is recorded.
					if (lcr.isEmitida(certificadoEmissor)) {
						StatusRevogacao status;

						// A non-null status means the serial is listed as revoked as of the
						// reference date.
						status = lcr.getStatusRevogacao(x509CertificadoAtributo.getNumeroSerial(), dataReferencia);

						attributeStatus.setDadosLCR(new DadosLCR(lcr));

						if (status != null) {
							// Encontrou status de revogação na LCR: certificado está revogado.
							attributeStatus.setStatusRevogacao(new StatusRevogacaoCertificado(status));
							revogado = true;
						} else {
							// Apenas conferida data para verificar se o período de carência não se expirou, gerando a informação.
							// A constatação de que o certificado não tem status na LCR não gerará nenhuma mensagem.
							long timeDifference = Math.abs(lcr.getDataPublicacao().getTime() - dataReferencia.getTime());

							if (timeDifference < gracePeriod) {
								addMessage("info.certificado.lcr.grace.period", attributeStatus, null, null);
							}
						}
					} else {
						addMessage("erro.certificado.lcr.emissor.diferente", attributeStatus, null, 
								StatusVerificacaoEnum.INVALIDO);
					}
				} else {
					// With no LCR available, the revocation state is unknown, which is only an
					// alert.
					addMessage("alerta.certificado.estado.revogacao.indefinido", attributeStatus, null,
							StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}

				// The key suffix is the reference type's toString in lowercase, so the message
				// names which date (certified, current or declared) the revocation was found at.
				if (revogado) {
					addMessage(
							"erro.certificado.revogado.data."
									+ attributeStatus.getTipoDataReferenciaVerificacao().toString().toLowerCase(),
							attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
				}
			}
		}

		// In ICP-Brasil mode a false result is an error; outside that mode it is only recorded.
		attributeStatus.setICPBrasil(icpBrasil);
		if (icpBrasilMode && !icpBrasil) {
			addMessage("erro.certificado.nao.icp.brasil", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
		}

		return attributeStatus;
	}

	/**
	 * Checks the issuer's chain, folds the issuer's verdict into the attribute status, and applies
	 * the allow-list, the deny-list and the EEA purpose check. It returns false if any of these
	 * rejects the issuer.
	 */
	private boolean verifyChain(Date dataReferenciaCertificada, Date dataReferenciaDeclarada,
			X509Certificado certificadoEmissor) {
		
		boolean chainSuccess = true;
		
		chainStatus = chainVerifier.verificarCadeia(certificadoEmissor, dataReferenciaCertificada,
				dataReferenciaDeclarada);
		attributeStatus.setStatusCadeia(chainStatus);

		StatusCertificadoVerificacao entityStatus = chainStatus.getStatusCertificadoVerificado();

		// Takes the ICP-Brasil result from the chain check; the purpose check below can still
		// clear it.
		icpBrasil = entityStatus.isICPBrasil();

		StatusVerificacaoEnum entityVerificationStatus = entityStatus.getStatusVerificacao();

		// INVALIDO_NAO_INTEGRO on the issuer shows up on the attribute as plain INVALIDO, and an
		// alert on the issuer becomes an alert on the attribute.
		if (entityVerificationStatus == StatusVerificacaoEnum.INVALIDO
				|| entityVerificationStatus == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
			addMessage("erro.certificado.cadeia", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			chainSuccess = false;
		} else if (entityVerificationStatus == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			addMessage("alerta.certificado.cadeia", attributeStatus, null, 
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		// Carries the issuer's untrusted error over to the attribute status and fails the chain.
		if (entityStatus.getRetornoErros().getListaDeChaves().contains(certificateUntrustedKey)) {
			addMessage(certificateUntrustedKey, attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			chainSuccess = false;
		}

		String assinanteID = computeKeyIdentifier(certificadoEmissor);

		// Example: with an allow-list of {A, B} and issuer C, the issuer is rejected; with an
		// empty allow-list and a deny-list of {C}, C is still rejected. The error goes on the
		// issuer's status and the untrusted key on the attribute.
		if ((!trustedHashes.isEmpty() && !trustedHashes.contains(assinanteID))
				|| untrustedHashes.contains(assinanteID)) {
			addMessage("erro.certificado.eea.nao.confiavel", entityStatus, null, StatusVerificacaoEnum.INVALIDO);
			addMessage(certificateUntrustedKey, attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			chainSuccess = false;
		}

		try {
			// Any exception from the purpose check counts as a failed purpose.
			new X509CertificadoICPBrasil(certificadoEmissor).atendePropositoEEA(icpBrasilMode);
		} catch (Exception e) {
			addMessage("erro.certificado.proposito.invalido.eea", entityStatus, null, StatusVerificacaoEnum.INVALIDO);
			chainSuccess = false;
			
			// Caso se esteja validando ICP-Brasil e o certificado é de propósito inválido,
			// então não é ICP-Brasil.
			icpBrasil &= ! icpBrasilMode;
		}
		
		return chainSuccess;
	}

	/**
	 * Same revocation logic as in runVerification, with the reference date taken from
	 * attributeStatus; it must run after the date step has set that date.
	 */
	private void checkRevocation(X509CertificadoAtributo x509CertificadoAtributo, X509Certificado certificadoEmissor,
			Date agora) {

		X509LCR lcr;

		Date dataReferencia = attributeStatus.getDataReferenciaVerificacao();

		lcr = findLcr(x509CertificadoAtributo, agora, dataReferencia);

		boolean revogado = false;

		if (lcr != null) {
			if (lcr.isEmitida(certificadoEmissor)) {
				StatusRevogacao status;

				status = lcr.getStatusRevogacao(x509CertificadoAtributo.getNumeroSerial(), dataReferencia);

				attributeStatus.setDadosLCR(new DadosLCR(lcr));

				if (status != null) {
					// Encontrou status de revogação na LCR: certificado está revogado.
					attributeStatus.setStatusRevogacao(new StatusRevogacaoCertificado(status));
					revogado = true;
				} else {
					// Apenas conferida data para verificar se o período de carência não se expirou, gerando a informação.
					// A constatação de que o certificado não tem status na LCR não gerará nenhuma mensagem.
					long timeDifference = Math.abs(lcr.getDataPublicacao().getTime() - dataReferencia.getTime());

					if (timeDifference < gracePeriod) {
						addMessage("info.certificado.lcr.grace.period", attributeStatus, null, null);
					}
				}
			} else {
				addMessage("erro.certificado.lcr.emissor.diferente", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			}
		} else {
			addMessage("alerta.certificado.estado.revogacao.indefinido", attributeStatus, null,
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		if (revogado) {
			addMessage(
					"erro.certificado.revogado.data."
							+ attributeStatus.getTipoDataReferenciaVerificacao().toString().toLowerCase(),
					attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * Repeats runVerification's steps from the dates through revocation, but decides on the
	 * declared-date fallback by the "info.certificado.expirado.data.atual" info key.
	 */
	private void checkAttributeDates(X509CertificadoAtributo x509CertificadoAtributo, Date dataReferenciaCertificada,
			Date dataReferenciaDeclarada, X509Certificado certificadoVinculado, TipoCertificadoAtributo tipoCertificadoEnum, boolean chainSuccess,
			X509Certificado certificadoEmissor) {

		// Checa as datas de validade.
		boolean validDate = true;

		Date agora = new Date();

		validDate = checkValidity(x509CertificadoAtributo, dataReferenciaCertificada, TipoDataReferenciaEnum.CERTIFICADA, false);

		if (dataReferenciaCertificada != null) {
			attributeStatus.setDataReferenciaVerificacao(dataReferenciaCertificada);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		} else {
			// Se passar da data atual e existir data declarada, alertar de possível invalidade.
			validDate = checkValidity(x509CertificadoAtributo, agora, TipoDataReferenciaEnum.ATUAL, dataReferenciaDeclarada != null);

			attributeStatus.setDataReferenciaVerificacao(agora);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

			if (attributeStatus.getRetornoInfos().getListaDeChaves().contains("info.certificado.expirado.data.atual")) {
				validDate = checkValidity(x509CertificadoAtributo, dataReferenciaDeclarada, TipoDataReferenciaEnum.DECLARADA, false);

				attributeStatus.setDataReferenciaVerificacao(dataReferenciaDeclarada);
				attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			}
		}

		if (!x509CertificadoAtributo.isEmitido(certificadoEmissor)) {
			addMessage("erro.certificado.assinatura.invalida", attributeStatus, null,
					StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			icpBrasil = false;
		}

		if (certificadoVinculado != null) {
			if (!x509CertificadoAtributo.isVinculado(certificadoVinculado)) {
				addMessage("erro.certificado.vinculo.invalido", attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
			}
		}

		if (tipoCertificadoEnum == TipoCertificadoAtributo.CIE) {
			checkCiePurpose(x509CertificadoAtributo);
		} else if (tipoCertificadoEnum == TipoCertificadoAtributo.ALVARA) {
			checkAlvaraPurpose(x509CertificadoAtributo);
		}

		if (!x509CertificadoAtributo.isNaoVerificarRevogacao()) {
			if (validateRevocation && chainSuccess && validDate) {

				Date dataReferencia = attributeStatus.getDataReferenciaVerificacao();

				X509LCR lcr = findLcr(x509CertificadoAtributo, agora, dataReferencia);

				boolean revogado = false;

				if (lcr != null) {
					if (lcr.isEmitida(certificadoEmissor)) {
						StatusRevogacao status;

						status = lcr.getStatusRevogacao(x509CertificadoAtributo.getNumeroSerial(), dataReferencia);

						attributeStatus.setDadosLCR(new DadosLCR(lcr));

						if (status != null) {
							// Encontrou status de revogação na LCR: certificado está revogado.
							attributeStatus.setStatusRevogacao(new StatusRevogacaoCertificado(status));
							revogado = true;
						} else {
							// Apenas conferida data para verificar se o período de carência não se expirou, gerando a informação.
							// A constatação de que o certificado não tem status na LCR não gerará nenhuma mensagem.
							long timeDifference = Math.abs(lcr.getDataPublicacao().getTime() - dataReferencia.getTime());

							if (timeDifference < gracePeriod) {
								addMessage("info.certificado.lcr.grace.period", attributeStatus, null, null);
							}
						}
					} else {
						addMessage("erro.certificado.lcr.emissor.diferente", attributeStatus, null,
								StatusVerificacaoEnum.INVALIDO);
					}
				} else {
					addMessage("alerta.certificado.estado.revogacao.indefinido", attributeStatus, null,
							StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}

				if (revogado) {
					addMessage(
							"erro.certificado.revogado.data."
									+ attributeStatus.getTipoDataReferenciaVerificacao().toString().toLowerCase(),
							attributeStatus, null, StatusVerificacaoEnum.INVALIDO);
				}
			}
		}
		
	}

	/**
	 * Looks up the LCR and reports whether the serial is revoked at the reference date, recording
	 * the LCR data, grace info, wrong-issuer error or unknown-state alert along the way; false
	 * covers every case that isn't revoked.
	 */
	private boolean isRevokedByLcr(X509CertificadoAtributo x509CertificadoAtributo, X509Certificado emissor, Date agora,
			Date dataReferencia) {
		X509LCR lcr = findLcr(x509CertificadoAtributo, agora, dataReferencia);

		if (lcr != null) {
			if (lcr.isEmitida(emissor)) {
				StatusRevogacao status = lcr.getStatusRevogacao(x509CertificadoAtributo.getNumeroSerial(),
						dataReferencia);

				attributeStatus.setDadosLCR(new DadosLCR(lcr));

				if (status != null) {
					// Encontrou status de revogação na LCR: certificado está revogado.
					attributeStatus.setStatusRevogacao(new StatusRevogacaoCertificado(status));
					return true;
				} else {
					// Apenas conferida data para verificar se o período de carência não se expirou, gerando a informação.
					// A constatação de que o certificado não tem status na LCR não gerará nenhuma mensagem.
					long timeDifference = Math.abs(lcr.getDataPublicacao().getTime() - dataReferencia.getTime());

					if (timeDifference < gracePeriod) {
						addMessage("info.certificado.lcr.grace.period", attributeStatus, null, null);
					}
				}
			} else {
				addMessage("erro.certificado.lcr.emissor.diferente", attributeStatus, null,
						StatusVerificacaoEnum.INVALIDO);
			}
		} else {
			 addMessage("alerta.certificado.estado.revogacao.indefinido", attributeStatus, null,
			 		StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
		return false;
	}

	/**
	 * Checks a given LCR, which must be non-null, without checking who issued it; it records the
	 * LCR data and returns true only when the serial has a revocation status.
	 */
	private boolean isRevokedInLcr(X509CertificadoAtributo x509CertificadoAtributo, Date dataReferencia,
			X509LCR lcr) {
		StatusRevogacao status = lcr.getStatusRevogacao(x509CertificadoAtributo.getNumeroSerial(),
				dataReferencia);

		attributeStatus.setDadosLCR(new DadosLCR(lcr));

		if (status != null) {
			// Encontrou status de revogação na LCR: certificado está revogado.
			attributeStatus.setStatusRevogacao(new StatusRevogacaoCertificado(status));
			return true;
		} else {
			// Apenas conferida data para verificar se o período de carência não se expirou, gerando a informação.
			// A constatação de que o certificado não tem status na LCR não gerará nenhuma mensagem.
			long timeDifference = Math.abs(lcr.getDataPublicacao().getTime() - dataReferencia.getTime());

			if (timeDifference < gracePeriod) {
				addMessage("info.certificado.lcr.grace.period", attributeStatus, null, null);
			}
		}
		return false;
	}

	/**
	 * Prefers the cached LCR for the reference date and tries a download only when there is none
	 * or its next update is before now.
	 */
	private X509LCR findLcr(X509CertificadoAtributo x509CertificadoAtributo, Date agora, Date dataReferencia) {
		// A ClassCastException here means lcrCache doesn't implement ICacheX509LCAR.
		X509LCR lcr = ((ICacheX509LCAR) lcrCache).getLCAR(x509CertificadoAtributo, dataReferencia);
		if (lcr == null || lcr.getDataProximaAtualizacao().before(agora)) {
			if (lcrDownloader != null) {
				try {
					X509LCR novaLCR = lcrDownloader.baixar(x509CertificadoAtributo.getURLLCR());
					// A download replaces the cached LCR only when it was published later, so a
					// download with the same publication date keeps the cached one.
					if (lcr == null || novaLCR.getDataPublicacao().after(lcr.getDataPublicacao())) {
						lcr = novaLCR;
					}
				} catch (Exception e) {
					// Any download failure discards even a stale cached LCR, which leads the
					// caller to the unknown-revocation alert.
					lcr = null;
				}
			}
		}

		warnExpiredLcar(agora, lcr);
		return lcr;
	}

	/**
	 * Flags an LCR whose next-update date is already past; this happens when the downloader is
	 * null or a download was no newer.
	 */
	private void warnExpiredLcar(Date agora, X509LCR lcr) {
		if (lcr != null && lcr.getDataProximaAtualizacao().before(agora)) {
			addMessage("alerta.certificado.lcar.expirada", attributeStatus, null, 
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	/**
	 * Returns the validity result and sets the reference date and type using the same certified,
	 * current, then declared fallback as runVerification.
	 */
	private boolean resolveReferenceDates(X509CertificadoAtributo x509CertificadoAtributo, Date dataReferenciaCertificada,
			Date dataReferenciaDeclarada, Date agora) {
		
		boolean validaData	= checkValidity(x509CertificadoAtributo, dataReferenciaCertificada, 
				TipoDataReferenciaEnum.CERTIFICADA, false);

		if (dataReferenciaCertificada != null) {
			attributeStatus.setDataReferenciaVerificacao(dataReferenciaCertificada);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		} else {
			// Se passar da data atual e existir data declarada, alertar de possível invalidade.
			validaData = checkValidity(x509CertificadoAtributo, agora, TipoDataReferenciaEnum.ATUAL, 
					dataReferenciaDeclarada != null);

			attributeStatus.setDataReferenciaVerificacao(agora);
			attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

			// Caso expirado na data atual, utilizar data declarada como referência.
			if (hasInfoKey("info.certificado.expirado.data.atual")) {
				validaData = checkValidity(x509CertificadoAtributo, dataReferenciaDeclarada, 
						TipoDataReferenciaEnum.DECLARADA, false);

				attributeStatus.setDataReferenciaVerificacao(dataReferenciaDeclarada);
				attributeStatus.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			}
		}
		
		return validaData;
	}

	/**
	 * Looks only at info keys on attributeStatus, not at alerts or errors.
	 */
	private boolean hasInfoKey(String infoKey) {
		return attributeStatus.getRetornoInfos().getListaDeChaves().contains(infoKey);
	}

	/**
	 * Returns true only when the date is non-null and within the certificate's validity period. An
	 * expiry is an info instead of an error when a declared date exists, so the caller can retry
	 * at that date.
	 */
	private boolean checkValidity(X509CertificadoAtributo x509CertificadoAtributo, Date dataReferencia, 
			TipoDataReferenciaEnum tipoData, boolean existeDataDeclarada) {
		
		boolean validDate = false;
		
		// The alert is added before any check and even for a null date, so using the declared date
		// always leaves a trace.
		if (tipoData == TipoDataReferenciaEnum.DECLARADA){
			addMessage("alerta.certificado.verificado.data.declarada", attributeStatus, null, 
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
		
		// A null date gives false with no message; runVerification relies on this when no
		// certified date is given.
		if (dataReferencia != null) {
			try {
				assertValidAt(x509CertificadoAtributo, dataReferencia);
				validDate = true;
			} catch (ExcecaoCertificadoExpirado e) {
				// Com data declarada disponível, a expiração é apenas informativa.
				if (existeDataDeclarada) {
					addMessage("info.certificado.expirado", attributeStatus, e, null);
					validDate = false;
				} else {
					addMessage("erro.certificado.expirado", attributeStatus, e, StatusVerificacaoEnum.INVALIDO);
					validDate = false;
				}
			} catch (ExcecaoCertificadoAindaNaoValido e) {
				addMessage("erro.certificado.ainda.nao.valido", attributeStatus, e,
						StatusVerificacaoEnum.INVALIDO);
				validDate = false;
			}
		}
		return validDate;
	}

	/**
	 * Both bounds are inclusive, because after and before are strict: a date equal to the start or
	 * the end of validity passes.
	 */
	private static void assertValidAt(X509CertificadoAtributo cert, Date dataReferencia)
			throws ExcecaoCertificadoAindaNaoValido, ExcecaoCertificadoExpirado {

		if (dataReferencia == null) {
			dataReferencia = new Date();
		}

		if (cert.getInicioValidade().after(dataReferencia)) {
			throw new ExcecaoCertificadoAindaNaoValido();
		}

		if (cert.getFimValidade().before(dataReferencia)) {
			throw new ExcecaoCertificadoExpirado();
		}
	}

	/**
	 * Adds a message whose list is chosen by the type: null goes to infos, VALIDO_COM_ALERTA to
	 * alerts, and any other type to errors. Each list skips a key it already holds.
	 */
	private void addMessage(String key, StatusAbstract status, Exception exception, 
			StatusVerificacaoEnum tipoVerificacao, Object... arguments) {
		
		// The given type is passed to the status even when the message itself is a duplicate. An
		// alert replaces only VALIDO, so it never overwrites an earlier error.
		if (tipoVerificacao != null && (tipoVerificacao != StatusVerificacaoEnum.VALIDO_COM_ALERTA || status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO)) {
			status.setStatusVerificacao(tipoVerificacao);
		}
		
		ChaveDescricao subStatusMessage;

		// A varargs call without extra arguments passes an empty array, not null, so every call
		// shown takes this branch.
		if (arguments != null) {
			subStatusMessage = new ChaveDescricao(key, Mensagens.getInstance().getString(key, arguments));
		} else {
			subStatusMessage = new ChaveDescricao(key, Mensagens.getInstance().getString(key));
		}
	
		// Info messages never change the verdict, since a null type skips the update above.
		if (tipoVerificacao == null) {
			
			if (!status.getRetornoInfos().getListaDeChaves().contains(key)){		
				status.getListaInfos().add(subStatusMessage);
			}
			
		} else if (tipoVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			
			if (!status.getRetornoAlertas().getListaDeChaves().contains(key)){
				status.getListaAlertas().add(subStatusMessage);
			}
			
		} else {
			
			if (!status.getRetornoErros().getListaDeChaves().contains(key)){
				status.getListaErros().add(subStatusMessage);
			}
			
		}

		// The exception is set on the new message object even when a duplicate key kept it out of
		// the list.
		subStatusMessage.setExcecao(exception);
	}

	/**
	 * Combines checkCiePurpose and checkAlvaraPurpose and chooses by type; any other type, or
	 * null, adds nothing.
	 */
	private void checkPurpose(X509CertificadoAtributo certificate, TipoCertificadoAtributo tipoCertificadoEnum) {
		if (tipoCertificadoEnum == TipoCertificadoAtributo.CIE) {
			try {
				if (!new X509CertificadoAtributoCIE(certificate).isCIE()) {
					addMessage("alerta.certificado.proposito.invalido.cie", attributeStatus, null, 
							StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}
			} catch (ExcecaoCertificadoAtributo e) {
				addMessage("alerta.certificado.proposito.invalido.cie", attributeStatus, null, 
						StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} else if (tipoCertificadoEnum == TipoCertificadoAtributo.ALVARA) {
			try {
				if (!new Alvara(certificate).isAlvara()) {
					addMessage("alerta.certificado.proposito.invalido.alvara", attributeStatus, null, 
							StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}
			} catch (ExcecaoCertificadoAtributo e) {
				addMessage("alerta.certificado.proposito.invalido.alvara", attributeStatus, null, 
						StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
	}
	
	/**
	 * A certificate that can't be parsed as CIE gets the same alert as one that parses but isn't a
	 * CIE.
	 */
	private void checkCiePurpose(X509CertificadoAtributo certificate) {
		try {
			if (!new X509CertificadoAtributoCIE(certificate).isCIE()) {
				addMessage("alerta.certificado.proposito.invalido.cie", attributeStatus, null, 
						StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} catch (ExcecaoCertificadoAtributo e) {
			addMessage("alerta.certificado.proposito.invalido.cie", attributeStatus, null, 
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}
	
	/**
	 * A certificate that can't be read as an alvará gets the same alert as one that is read but
	 * isn't one.
	 */
	private void checkAlvaraPurpose(X509CertificadoAtributo certificate) {					
		try {
			if (!new Alvara(certificate).isAlvara()) {
				addMessage("alerta.certificado.proposito.invalido.alvara", attributeStatus, null, 
						StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} catch (ExcecaoCertificadoAtributo e) {
			addMessage("alerta.certificado.proposito.invalido.alvara", attributeStatus, null, 
					StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}
	
	/**
	 * Same lookup as the start of runVerification: cache first, then AIA if enabled, with the AIA
	 * result cached; returns null when neither finds the issuer.
	 */
	private X509Certificado findIssuerCertificate(X509CertificadoAtributo certificate) {

		X509Certificado certificadoEmissor = certificateCache.get(certificate.getChaveDaAutoridade());

		if (certificadoEmissor == null && fetchByAia) {
			List<X509Certificado> cadeiaVindaDaAIA = X509Util.getCadeiaPorAIA(certificate, proxy);
			if (cadeiaVindaDaAIA != null) {
				certificadoEmissor = cadeiaVindaDaAIA.get(cadeiaVindaDaAIA.size() - 1);
				certificateCache.put(certificate.getChaveDaAutoridade(), certificadoEmissor);
			}
		}
		
		return certificadoEmissor;
	}

	/**
	 * Same reset as the start of runVerification: fresh VALIDO statuses, the certificate and
	 * optional type set, and the chain status linked.
	 */
	private void initStatus(X509CertificadoAtributo certificate, TipoCertificadoAtributo tipoCertificadoEnum) {

		chainStatus = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
		attributeStatus = new StatusCertificadoAtributo(StatusVerificacaoEnum.VALIDO);

		attributeStatus.setCertificado(certificate);

		if (tipoCertificadoEnum != null) {
			attributeStatus.setTipoCertificado(tipoCertificadoEnum);
		}

		attributeStatus.setStatusCadeia(chainStatus);
	}

	/**
	 * Produces the identifier that both the allow-list and the deny-list match against, so
	 * identifiers given as strings must use this uppercase hex form.
	 */
	private static String computeKeyIdentifier(X509Certificado certificate) {
		// Identificador de chave calculado a partir da chave pública do certificado,
		// via AuthorityKeyIdentifierStructure do BC, em hexadecimal maiúsculo.
		try {
			AuthorityKeyIdentifierStructure keyStructure = new 
					AuthorityKeyIdentifierStructure(certificate.getX509Certificate()
							.getPublicKey());
			
			return new String(Hex.encode(keyStructure.getKeyIdentifier())).toUpperCase();
		} catch (InvalidKeyException e) {
			// A key that the structure can't process yields an empty identifier instead of an
			// exception.
			return "";
		}
	}
	
}
