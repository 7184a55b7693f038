/*
 * Verifies an X.509 attribute certificate and gathers the outcome in a StatusCertificadoAtributo.
 * verificar resets the per-call statuses and finds the issuer certificate in a cache or, when
 * enabled, through AIA. It has VerificadorCadeia check the issuer's chain and applies allow and
 * block lists and an EEA purpose check. It then checks the attribute certificate's dates,
 * signature, optional link, purpose and revocation against an LCR taken from a cache or a
 * downloader. Every finding goes through adicionarMensagem, whose severity raises the status; the
 * setters configure the instance before verificarCertificado is called.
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
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;

import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * The two status objects and the ICP-Brasil flag are instance fields rewritten by every verificar
 * call, so results of concurrent calls on one instance would mix.
 */
public class VerificadorCadeiaCertificadoAtributo {

	/**
	 * Error key looked up in the chain's certificate status and copied onto the attribute status;
	 * it is also added when the issuer fails the allow or block lists.
	 */
	private static final String CHAVE_ERRO_NAO_CONFIAVEL = "erro.certificado.nao.confiavel";

	private final VerificadorCadeia verificadorCadeia;
	/**
	 * Keyed by the attribute certificate's authority key; obterCertificadoEmissor reads it and
	 * stores issuers fetched by AIA in it.
	 */
	private final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados;
	/**
	 * Must implement ICacheX509LCAR, because obterLCR casts it to that interface and would
	 * otherwise throw ClassCastException.
	 */
	private final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR;
	private BaixadorDeLCR baixadorLCR;
	/**
	 * Issuer entity keys that are allowed; an empty list allows any issuer.
	 */
	private List<String> confiaveis = new ArrayList<>();
	private List<String> naoConfiaveis = new ArrayList<>();
	private boolean obterCertificadosPorAIA;
	/**
	 * Revocation is checked by default; setting this to false skips verificarRevogacaoAtributo
	 * entirely.
	 */
	private boolean validarRevogacao = true;
	private Proxy proxy;
	private StatusCadeiaVerificacao statusCadeia;
	private StatusCertificadoAtributo statusCertificado;
	/**
	 * Milliseconds: 12 * 60 * 60 * 1000 = 43,200,000, which is 12 hours and fits in int arithmetic
	 * before widening to long.
	 */
	private long gracePeriod = 12 * 60 * 60 * 1000;
	/**
	 * Per-call result, set from the chain status in validarCadeia and cleared by a missing issuer,
	 * a bad signature or a failed EEA purpose check in ICP-Brasil mode.
	 */
	private boolean certificadoICPBrasil;
	private boolean modoICPBrasil;

	/**
	 * A null cache argument is replaced by an in-memory default; verificadorCadeia is kept as
	 * given and is needed by validarCadeia whenever an issuer is found.
	 */
	public VerificadorCadeiaCertificadoAtributo(VerificadorCadeia verificadorCadeia,
			EstrategiaDeCacheAbstract<String, X509Certificado> cacheCert, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) {
		this.verificadorCadeia = verificadorCadeia;
		if (cacheCert != null) {
			this.cacheCertificados = cacheCert;
		} else {
			this.cacheCertificados = new CacheX509CertificadoEEAEmMemoria();
		}
		if (cacheLCR != null) {
			this.cacheLCR = cacheLCR;
		} else {
			this.cacheLCR = new CacheX509LCAREmMemoria();
		}
	}

	public void setBaixador(BaixadorDeLCR baixadorLCR) {
		this.baixadorLCR = baixadorLCR;
	}

	/**
	 * Replaces the allow list, dropping null and empty entries, so passing null or an empty array
	 * lets any issuer through.
	 */
	public void setConfiaveis(String[] confiaveis) {
		this.confiaveis = new ArrayList<>();
		if (confiaveis != null && confiaveis.length != 0) {
			for (String ki : confiaveis) {
				if (ki != null && !ki.isEmpty()) {
					this.confiaveis.add(ki);
				}
			}
		}
	}

	/**
	 * Stores, for each non-null certificate, the hex key identifier that obterChaveAutoridade
	 * derives from its public key.
	 */
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		this.confiaveis = new ArrayList<>();
		if (confiaveis == null || confiaveis.isEmpty()) {
			return;
		}
		for (X509Certificado cert : confiaveis) {
			if (cert != null) {
				this.confiaveis.add(obterChaveAutoridade(cert));
			}
		}
	}

	/**
	 * Replaces the block list; null and empty entries are skipped.
	 */
	public void setNaoConfiaveis(String[] naoConfiaveis) {
		this.naoConfiaveis = new ArrayList<>();
		if (naoConfiaveis == null || naoConfiaveis.length == 0) {
			return;
		}
		for (String naoConfiavel : naoConfiaveis) {
			if (naoConfiavel != null && !naoConfiavel.isEmpty()) {
				this.naoConfiaveis.add(naoConfiavel);
			}
		}
	}

	public void setNaoConfiaveis(List<X509Certificado> naoConfiaveis) {
		this.naoConfiaveis = new ArrayList<>();
		if (naoConfiaveis == null || naoConfiaveis.isEmpty()) {
			return;
		}
		for (X509Certificado cert : naoConfiaveis) {
			if (cert != null) {
				this.naoConfiaveis.add(obterChaveAutoridade(cert));
			}
		}
	}

	public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
		this.obterCertificadosPorAIA = obterCertificadosPorAIA;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validarRevogacao = validarRevogacao;
	}

	public void setGracePeriod(long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	/**
	 * Also pushes the mode into the chain verifier, when there is one, so both levels apply the
	 * same ICP-Brasil rules.
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		this.modoICPBrasil = modoICPBrasil;
		if (this.verificadorCadeia != null) {
			this.verificadorCadeia.setModoICPBrasil(modoICPBrasil);
		}
	}

	/**
	 * With no dates, verification uses the current time as reference.
	 */
	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo cert){
		return verificar(cert, null, null, null, null);
	}

	/**
	 * Verificar certificado realizando as verificações de cadeia e data
	 * 
	 * @param cert
	 *            Certificado a ser verificado
	 * @param dataCertificacao
	 *            Data em que se deseja verificar a validade do certificado
	 * @param dataDeclarada
	 *            Data de declaração
	 */
	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada){
		return verificar(cert, dataCertificacao, dataDeclarada, null, null);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			X509Certificado certificadoVinculado){
		return verificar(cert, dataCertificacao, dataDeclarada, certificadoVinculado, null);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			TipoCertificadoAtributo tipoCertificado){
		return verificar(cert, dataCertificacao, dataDeclarada, null, tipoCertificado);
	}

	public StatusCertificadoAtributo verificarCertificado(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			X509Certificado certificadoVinculado, TipoCertificadoAtributo tipoCertificado){
		return verificar(cert, dataCertificacao, dataDeclarada, certificadoVinculado, tipoCertificado);
	}

	/**
	 * Order matters: the chain check sets certificadoICPBrasil and replaces statusCadeia before
	 * the attribute checks, and only the final ICP-Brasil test sees the flag after every check
	 * could clear it.
	 */
	private StatusCertificadoAtributo verificar(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			X509Certificado certificadoVinculado, TipoCertificadoAtributo tipoCertificado) {
		// Must run first: it gives each call fresh statuses, so messages from an earlier call
		// never carry over.
		inicializarStatus(cert, tipoCertificado);
		boolean valido = true;
		// A null certificate ends the call here; statusCadeia is already linked to the result by
		// inicializarStatus.
		if (cert == null) {
			adicionarMensagem("erro.cadeia.ausente.certificado.atributo.ausente", statusCadeia, null, StatusVerificacaoEnum.INVALIDO);
			adicionarMensagem("erro.certificado.atributo.ausente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			return statusCertificado;
		}

		X509Certificado emissor = obterCertificadoEmissor(cert);
		if (emissor != null) {
			// The returned validity gates the revocation check later; chain errors are already
			// recorded by validarCadeia.
			valido = validarCadeia(dataCertificacao, dataDeclarada, emissor);
		} else {
			adicionarMensagem("erro.cadeia.incompleta", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			adicionarMensagem("erro.certificado.cadeia.incompleta.assinatura", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			// Without an issuer the chain cannot be checked, so the result is never marked
			// ICP-Brasil.
			certificadoICPBrasil = false;
		}

		verificarAtributo(cert, dataCertificacao, dataDeclarada, certificadoVinculado, tipoCertificado, valido, emissor);

		statusCertificado.setICPBrasil(this.certificadoICPBrasil);

		// In ICP-Brasil mode a certificate that did not keep the flag through all checks becomes
		// invalid.
		if (modoICPBrasil && !certificadoICPBrasil) {
			adicionarMensagem("erro.certificado.nao.icp.brasil", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}

		// Needed because validarCadeia replaces statusCadeia with the verifier's own object, so
		// the link made in inicializarStatus would point at the discarded one.
		statusCertificado.setStatusCadeia(statusCadeia);
		return statusCertificado;
	}

	private void verificarAtributo(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			X509Certificado certificadoVinculado, TipoCertificadoAtributo tipoCertificado,
			boolean valido, X509Certificado emissor) {
		boolean datasValidas;
		Date dataAtual = new Date();
		// Runs before the revocation step because it records the reference date and its type,
		// which revocation reads from statusCertificado.
		datasValidas = verificarDatasAtributo(cert, dataCertificacao, dataDeclarada, dataAtual);

		// A signature that does not verify against the issuer is marked INVALIDO_NAO_INTEGRO and
		// also clears the ICP-Brasil flag.
		if (!cert.isEmitido(emissor)) {
			adicionarMensagem("erro.certificado.assinatura.invalida", statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			this.certificadoICPBrasil = false;
		}
		// The link check only runs when the caller supplied a certificate to link to.
		if (certificadoVinculado != null && !cert.isVinculado(certificadoVinculado)) {
			adicionarMensagem("erro.certificado.vinculo.invalido", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}

		verificarPropositoAtributo(cert, tipoCertificado);

		// Revocation is checked only if the certificate does not opt out, the flag is on, the
		// chain passed and the dates passed.
		if (!cert.isNaoVerificarRevogacao()) {
			if (validarRevogacao && valido && datasValidas) {
				verificarRevogacaoAtributo(cert, emissor, dataAtual);
			}
		}
	}

	private void verificarRevogacaoAtributo(X509CertificadoAtributo cert, X509Certificado emissor, Date dataAtual) {
		if(isRevogado(cert, emissor, dataAtual, this.statusCertificado.getDataReferenciaVerificacao())){
			// The error key ends with the reference date type's toString in lowercase, so each
			// kind of reference date has its own message key.
			adicionarMensagem("erro.certificado.revogado.data."+this.statusCertificado.getTipoDataReferenciaVerificacao().toString().toLowerCase(), statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}
	}

	/**
	 * Returns true only when a matching LCR issued by the same issuer lists the serial; a missing
	 * LCR gives an alert and an LCR from another issuer gives an error, and both return false.
	 */
	private boolean isRevogado(X509CertificadoAtributo cert, X509Certificado emissor, Date dataAtual,
			Date dataReferenciaVerificacao) {
		X509LCR lcr = obterLCR(cert, dataAtual, dataReferenciaVerificacao);
		if (lcr != null) {
			if (lcr.isEmitida(emissor)) {
				return verificarStatusRevogacao(cert, dataReferenciaVerificacao, lcr);
			} else {
				adicionarMensagem("erro.certificado.lcr.emissor.diferente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			}
		} else {
			adicionarMensagem("alerta.certificado.estado.revogacao.indefinido", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
		return false;
	}

	/**
	 * Retorna true se houver status de revogacao para a LCR informada ou false se não houver status de revogacao
	 */
	private boolean verificarStatusRevogacao(X509CertificadoAtributo cert, Date data, X509LCR lcr) {
		StatusRevogacao statusRevogacao = lcr.getStatusRevogacao(cert.getNumeroSerial(), data);
		// The LCR data is recorded whether or not the certificate is listed in it.
		statusCertificado.setDadosLCR(new DadosLCR(lcr));
		
		if (statusRevogacao != null) {
			statusCertificado.setStatusRevogacao(new StatusRevogacaoCertificado(statusRevogacao));
			return true;
		} 

		// Info only: flags an LCR published close to the reference date. For example, published at
		// 10:00 with reference 18:00 is 8 hours apart, under the 12-hour default, so the info is
		// added.
		if (Math.abs(lcr.getDataPublicacao().getTime() - data.getTime()) < gracePeriod) {
			adicionarMensagem("info.certificado.lcr.grace.period", statusCertificado, null, null);
		}

		return false;
	}

	/**
	 * Starts from the cached LCR for the reference date and downloads a new one only when nothing
	 * is cached or the cached one is past its next update, and only if a downloader was set.
	 */
	private X509LCR obterLCR(X509CertificadoAtributo cert, Date dataAtual, Date dataReferencia) {
		X509LCR lcr = ((ICacheX509LCAR)cacheLCR).getLCAR(cert, dataReferencia);
		if ((lcr == null || (lcr.getDataProximaAtualizacao().before(dataAtual))) && baixadorLCR != null) {
			try {
				X509LCR lcrBaixada = baixadorLCR.baixar(cert.getURLLCR());
				// The downloaded LCR replaces the cached one only if it is newer by publication
				// date; download failures are swallowed by the catch below.
				if (lcrBaixada != null && (lcr == null || lcrBaixada.getDataPublicacao().after(lcr.getDataPublicacao()))) {
					lcr = lcrBaixada;
				}
			} catch (Exception e) {
				// mantém a LCR obtida do cache, se houver
			}
		}
		// Whichever LCR is kept, one still past its next update yields an alert rather than an
		// error.
		verificarLCRExpirada(dataAtual, lcr);
		return lcr;
	}

	private void verificarLCRExpirada(Date data, X509LCR lcr) {
		if (lcr != null && lcr.getDataProximaAtualizacao().before(data)) {
			adicionarMensagem("alerta.certificado.lcar.expirada", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	/**
	 * Picks the reference date: the certification date when given, otherwise now; if now finds the
	 * certificate expired and a declared date exists, the declared date is checked instead.
	 * Example: expired yesterday, declared date last month within validity, so the info is
	 * recorded, the declared check passes and the reference becomes DECLARADA.
	 */
	private boolean verificarDatasAtributo(X509CertificadoAtributo cert, Date dataCertificacao, Date dataDeclarada,
			Date dataAtual) {
		boolean valido;
		// With a null certification date this returns false without any message, and the else
		// branch below overwrites the result.
		valido = verificarValidadeNaData(cert, dataCertificacao, TipoDataReferenciaEnum.CERTIFICADA, false);
		if (dataCertificacao != null) {
			statusCertificado.setDataReferenciaVerificacao(dataCertificacao);
			statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		} else {
			// A declared date turns expiry at the current time into an info entry instead of an
			// error, which lets the next check fall back to that date.
			valido = verificarValidadeNaData(cert, dataAtual, TipoDataReferenciaEnum.ATUAL, dataDeclarada != null);
			statusCertificado.setDataReferenciaVerificacao(dataAtual);
			statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			// The info key is only present when the check above ran with apenasAviso true and
			// found the certificate expired.
			if (possuiInfo("info.certificado.expirado")) {
				valido = verificarValidadeNaData(cert, dataDeclarada, TipoDataReferenciaEnum.DECLARADA, false);
				statusCertificado.setDataReferenciaVerificacao(dataDeclarada);
				statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			}
		}
		return valido;
	}

	/**
	 * Looks only at info entries of the attribute status, not alerts or errors.
	 */
	private boolean possuiInfo(String infoKey) {
		return statusCertificado.getRetornoInfos().getListaDeChaves().contains(infoKey);
	}

	/**
	 * Returns false for a null date without adding a message; expiry becomes an info entry when
	 * apenasAviso is set and an error otherwise, while not-yet-valid is always an error.
	 */
	private boolean verificarValidadeNaData(X509CertificadoAtributo cert, Date dataCertificacao, TipoDataReferenciaEnum tipoDataReferencia, boolean apenasAviso) {
		// Any check against the declared date adds an alert, even when the date proves valid.
		if (tipoDataReferencia == TipoDataReferenciaEnum.DECLARADA) {
			adicionarMensagem("alerta.certificado.verificado.data.declarada", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);			
		}
		boolean valido;
		if (dataCertificacao != null) {
			try {
				if (dataCertificacao == null) dataCertificacao = new Date();
				if (cert.getInicioValidade().after(dataCertificacao)) {
					throw new ExcecaoCertificadoAindaNaoValido();
				}
				if (cert.getFimValidade().before(dataCertificacao)) {
					throw new ExcecaoCertificadoExpirado();
				}
				valido = true;
			} catch (ExcecaoCertificadoExpirado e) {
				if (apenasAviso) {
					valido = false;
					adicionarMensagem("info.certificado.expirado", statusCertificado, e, null);
				} else {
					valido = false;
					adicionarMensagem("erro.certificado.expirado", statusCertificado, e, StatusVerificacaoEnum.INVALIDO);
				}
			} catch (ExcecaoCertificadoAindaNaoValido e) {
				valido = false;
				adicionarMensagem("erro.certificado.ainda.nao.valido", statusCertificado, e, StatusVerificacaoEnum.INVALIDO);
			}
		} else {
			valido = false;
		}
		return valido;
	}

	private static void verificarDatas(X509CertificadoAtributo cert, Date dataVerificacao)
			throws ExcecaoCertificadoAindaNaoValido, ExcecaoCertificadoExpirado {
		if (dataVerificacao == null) {
			dataVerificacao = new Date();
		}
		if (cert.getInicioValidade().after(dataVerificacao)) {
			throw new ExcecaoCertificadoAindaNaoValido();
		}
		if (cert.getFimValidade().before(dataVerificacao)) {
			throw new ExcecaoCertificadoExpirado();
		}
	}

	/**
	 * Only CIE and ALVARA have purpose checks; a null or other type is skipped, and failures are
	 * alerts, not errors.
	 */
	private void verificarPropositoAtributo(X509CertificadoAtributo cert, TipoCertificadoAtributo tipoCertificado) {
		if (tipoCertificado == TipoCertificadoAtributo.CIE) {
			verificarPropositoCIE(cert);
		} else if (tipoCertificado == TipoCertificadoAtributo.ALVARA) {
			verificarPropositoAlvara(cert);
		}

	}

	private void verificarPropositoAlvara(X509CertificadoAtributo cert) {
		try {
			// A construction failure counts the same as a certificate that is not an alvará.
			Alvara alvara = new Alvara(cert);
			if (!alvara.isAlvara()) {
				adicionarMensagem("alerta.certificado.proposito.invalido.alvara", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}catch (ExcecaoCertificadoAtributo e) {
			adicionarMensagem("alerta.certificado.proposito.invalido.alvara", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
		
	}

	private void verificarPropositoCIE(X509CertificadoAtributo cert) {
		try {
			X509CertificadoAtributoCIE cie = new X509CertificadoAtributoCIE(cert);
			if (!cie.isCIE()) {
				adicionarMensagem("alerta.certificado.proposito.invalido.cie", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} catch (ExcecaoCertificadoAtributo e) {
			adicionarMensagem("alerta.certificado.proposito.invalido.cie", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	/**
	 * Returns false when the chain is invalid, untrusted, outside the allow list, on the block
	 * list or fails the EEA purpose check; alerts on the chain do not make it false.
	 */
	private boolean validarCadeia(Date dataCertificacao, Date dataDeclarada, X509Certificado emissor) {
		boolean valido = true;
		// Replaces the status built in inicializarStatus with the verifier's result for the
		// issuer's chain.
		statusCadeia = verificadorCadeia.verificarCadeia(emissor, dataCertificacao, dataDeclarada);
		StatusCertificadoVerificacao statusCert = statusCadeia.getStatusCertificadoVerificado();
		// Taken from the chain result first, so later failures here can only clear it.
		this.certificadoICPBrasil = statusCert.isICPBrasil();
		StatusVerificacaoEnum statusVerificacao = statusCert.getStatusVerificacao();
		if (statusVerificacao == StatusVerificacaoEnum.INVALIDO
				|| statusVerificacao == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
			adicionarMensagem("erro.certificado.cadeia", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			valido = false;
		} else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			adicionarMensagem("alerta.certificado.cadeia", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		// Propagates an untrusted verdict from the chain verifier to the attribute status.
		if (statusCert.getRetornoErros().getListaDeChaves().contains(CHAVE_ERRO_NAO_CONFIAVEL)) {
			adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			valido = false;
		}

		String chaveDeEntidade = emissor.getChaveDeEntidade();
		// A non-empty confiaveis list acts as an allowlist for the issuer's entity key; an empty
		// one allows any issuer. naoConfiaveis always blocks. setConfiaveis(List) and
		// setNaoConfiaveis(List) store an uppercase hex key identifier.
		if ((!confiaveis.isEmpty() && !confiaveis.contains(chaveDeEntidade)) || naoConfiaveis.contains(chaveDeEntidade)) {
			// This error goes on the chain's certificate status, while the untrusted key goes on
			// the attribute status.
			adicionarMensagem("erro.certificado.eea.nao.confiavel", statusCert, null, StatusVerificacaoEnum.INVALIDO);
			adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			valido = false;
		}

		// Any exception from building the ICP-Brasil view or from the purpose check is treated as
		// a failed EEA purpose.
		try {
			X509CertificadoICPBrasil icpBrasilCert = new X509CertificadoICPBrasil(emissor);
			icpBrasilCert.atendePropositoEEA(modoICPBrasil);
		} catch (Exception e) {
			adicionarMensagem("erro.certificado.proposito.invalido.eea", statusCert, null, StatusVerificacaoEnum.INVALIDO);
			valido = false;
			// Clears the ICP-Brasil flag only in ICP-Brasil mode; otherwise it is left as the
			// chain reported.
			this.certificadoICPBrasil &= !modoICPBrasil;
		}

		return valido;
	}

	/**
	 * Returns null when the issuer is neither cached nor obtainable through AIA, which verificar
	 * treats as an incomplete chain.
	 */
	private X509Certificado obterCertificadoEmissor(X509CertificadoAtributo cert) {
		X509Certificado emissor = cacheCertificados.get(cert.getChaveDaAutoridade());
		if (emissor == null && obterCertificadosPorAIA) {
			List<X509Certificado> cadeiaPorAIA = X509Util.getCadeiaPorAIA(cert, proxy);
			if (cadeiaPorAIA != null) {
				// The last certificate of the AIA chain is taken as the issuer. With three
				// certificates, index 2 is cached as the issuer and the other two are handed to
				// the chain verifier.
				emissor = cadeiaPorAIA.get(cadeiaPorAIA.size() - 1);
				cacheCertificados.put(cert.getChaveDaAutoridade(), emissor);
				if (cadeiaPorAIA.size() > 1) {
					// Removing the issuer mutates the returned list so only the upper certificates
					// are added to the chain verifier.
					cadeiaPorAIA.remove(cadeiaPorAIA.size() - 1);
					verificadorCadeia.addCertificados(cadeiaPorAIA);
				}
			}
		}
		return emissor;
	}

	/**
	 * The attribute type is set only when given, so a null type leaves the status default.
	 */
	private void inicializarStatus(X509CertificadoAtributo cert, TipoCertificadoAtributo tipoCertificado) {
		this.statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
		this.statusCertificado = new StatusCertificadoAtributo(StatusVerificacaoEnum.VALIDO);
		this.statusCertificado.setCertificado(cert);
		if (tipoCertificado != null) {
			statusCertificado.setTipoCertificado(tipoCertificado);
		}
		this.statusCertificado.setStatusCadeia(this.statusCadeia);
	}

	/**
	 * Derives the authority key identifier from the certificate's own public key and returns it as
	 * uppercase hex; on NoSuchAlgorithmException it returns an empty string, which the list
	 * setters still add.
	 */
	private static String obterChaveAutoridade(X509Certificado cert) {
		AuthorityKeyIdentifier aki;
		try {
			aki = new JcaX509ExtensionUtils()
					.createAuthorityKeyIdentifier(cert.getX509Certificate().getPublicKey());
			return new String(Hex.encode(aki.getKeyIdentifier())).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Called through varargs, so with no arguments parametros is an empty array, not null; the
	 * second branch runs only when null is passed explicitly.
	 */
	private static ChaveDescricao criarChaveDescricao(String key, Object... parametros) {
		if (parametros != null) {
			return new ChaveDescricao(key, Mensagens.getInstance().getString(key, parametros));
		} else {
			return new ChaveDescricao(key, Mensagens.getInstance().getString(key));
		}

	}

	/**
	 * A null severity records an info entry and leaves the status as is. VALIDO_COM_ALERTA records
	 * an alert, and any other severity records an error. A key already present is not added twice,
	 * but the status is still raised by each call with a severity; setStatusVerificacao ignores a
	 * lower one, so the most severe call decides the final status.
	 */
	private static void adicionarMensagem(String key, StatusAbstract status, Exception excecao,
			StatusVerificacaoEnum severidade, Object... argumentos) {
		// The severity is applied before the duplicate check, so a repeated key can still raise
		// the status.
		if (severidade != null)
			status.setStatusVerificacao(severidade);
		ChaveDescricao chaveDesc = criarChaveDescricao(key, argumentos);

		if (severidade == null) {
			if (!status.getRetornoInfos().getListaDeChaves().contains(key)) {
				status.getListaInfos().add(chaveDesc);
			}
		} else if (severidade == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!status.getRetornoAlertas().getListaDeChaves().contains(key)) {
				status.getListaAlertas().add(chaveDesc);
			}
		} else {
			if (!status.getRetornoErros().getListaDeChaves().contains(key)) {
				status.getListaErros().add(chaveDesc);
			}
		}

		// The exception is attached after the entry is built, and the object is shared with the
		// list when it was added.
		chaveDesc.setExcecao(excecao);
	}
}
