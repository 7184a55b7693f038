/*
 * Validates an X.509 certificate chain. The chain of a given certificate is built through
 * GerenciadorCadeiaCertificacao, then each member is checked from the root down to the subject
 * certificate for validity dates, issuer signature, date nesting, trust lists, basic constraints,
 * ICP-Brasil membership and revocation through OCSP or CRLs. Results go into a
 * StatusCadeiaVerificacao holding one StatusCertificadoVerificacao per certificate, all written
 * through registrarMensagem, which keeps the most severe verdict and stores each message key once.
 * Per-call state lives in instance fields: flags raised on an upper certificate (invalid, alert,
 * untrusted, incomplete, ICP root) are reset at the start of each verification and carry down to
 * every certificate checked after it. Configuration (trust lists, untrusted CAs, CRL cache and
 * downloader, OCSP verifier, grace period, ICP mode) should be set before verificarCadeia is
 * called.
 */
package br.com.seldetra.x509.verificador.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusRevogacaoCertificado;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.DadosLCR;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCertificadoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509Tipo;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoAindaNaoValido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoExpirado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.ocsp.StatusCertificadoOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Classe responsável por verificar uma cadeia de certificados.
 *
 */
public class VerificadorCadeia{

    /**
     * Chave para o erro de certificado não confiável.
     */
    @SuppressWarnings("unused")
	private final static String chaveNaoConfiavel = "erro.certificado.nao.confiavel";

    /**
     * Message key for a certificate not signed by the next certificate in the chain, or a root
     * that is not self-signed; it is also one of the critical keys in chavesErrosCriticos that
     * withdraw the ICP-Brasil root flag.
     */
    private final static String chaveAssinaturaInvalida = "erro.certificado.assinatura.invalida";

    /**
     * Valor default do Grace Period utilizado no controle de revogação.
     *
     * Este tempo pode ser configurado através de <code>setGracePeriod</code>.
     */
    private long gracePeriod = 1000 * 60 * 60 * 12; // 12 horas.

    /**
     * Builds the chain for verificarCadeiaComDatas from the loaded certificates; final because
     * every constructor fixes it.
     */
    private final GerenciadorCadeiaCertificacao gerenciadorCadeia;

    /**
     * CRL store filled by addLCRs and queried by obterLCR; inicializar substitutes an in-memory
     * cache when none is given. obterLCR casts it to ICacheX509LCR, so a supplied cache must
     * implement that interface or revocation checking throws ClassCastException.
     */
    private EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR;

    private BaixadorDeLCR baixadorLCR;

    /**
     * Trusted roots as SHA-1 certificate hash strings, matched case-insensitively in
     * verificarRaizConfiavel; consulted only when acsConfiaveis is empty.
     */
    private List<String> confiaveis = new ArrayList<String>();

    /**
     * Trusted roots identified by entity key; when it has entries it takes precedence over
     * confiaveis for the root trust decision.
     */
    private List<String> acsConfiaveis = new ArrayList<String>();

    /**
     * When false, verificarCertificadoNaCadeia skips OCSP and CRL checks entirely.
     */
    private boolean validarRevogacao = true;

    /**
     * Entity keys of CAs to reject; a match on a non-root CA marks it and, through naoConfiavel,
     * every certificate checked after it as untrusted.
     */
    private List<String> acsNaoConfiaveis = new ArrayList<String>();

    /**
     * Optional; when set, end-entity certificates are checked by OCSP before falling back to CRLs.
     */
    private VerificadorOCSP verificadorOCSP;

    /**
     * Result of the verification in progress, replaced on each call and returned to the caller;
     * two concurrent verifications on one instance would overwrite each other's result.
     */
    private StatusCadeiaVerificacao statusCadeia;

    /**
     * Status of the certificate being checked. Helpers such as verificarValidadeNaData and
     * verificarRevogacaoNaData record into this field instead of taking it as a parameter, so they
     * may only run after verificarCertificadoNaCadeia has created it.
     */
    private StatusCertificadoVerificacao statusCertificado;

    /**
     * Set by verificarRaizConfiavel when the root's entity key is in raizesICPBrasil, cleared when
     * a certificate gets a critical error, and copied into each certificate status.
     */
    private boolean raizICPBrasil;

    /**
     * Set once the root fails the trust lists or a CA matches acsNaoConfiaveis; each later
     * certificate then receives the untrusted error.
     */
    private boolean naoConfiavel;

    /**
     * Raised by purpose, declared-date, CRL and revocation-state alerts; every later certificate
     * is then at least VALIDO_COM_ALERTA.
     */
    private boolean cadeiaComAlerta;

    /**
     * Raised by signature, date, nesting, revocation, basic-constraint and ICP-field errors; every
     * later certificate then gets the chain-invalid error.
     */
    private boolean cadeiaInvalida;

    /**
     * Message keys of the chain manager's exceptions for an incomplete chain, filled by
     * inicializar.
     */
    private final Set<String> chavesCadeiaIncompleta = new HashSet<String>();

    /**
     * Message keys of the chain manager's exceptions for null or empty keys, filled by
     * inicializar.
     */
    private final Set<String> chavesErroCadeia = new HashSet<String>();

    /**
     * Error keys that disqualify ICP-Brasil status: if the current certificate's errors contain
     * any of them, raizICPBrasil is cleared for it and for every certificate checked after it.
     */
    private final Set<String> chavesErrosCriticos = new HashSet<String>();

    /**
     * Entity keys of ICP-Brasil roots loaded from x509.properties; stays empty if loading fails,
     * and then no root is recognised.
     */
    private String[] raizesICPBrasil = new String[0];

    /**
     * When true, any certificate not under a recognised ICP-Brasil root is invalid, and end-entity
     * certificates reaching verificarTipoECamposIcp must carry the listed extensions.
     */
    private boolean modoICPBrasil;

    /**
     * Set when the chain manager threw while building the chain; each certificate then gets the
     * incomplete-chain error.
     */
    private boolean cadeiaIncompleta;

    /**
     * Uses a default chain manager; inicializar then supplies an in-memory CRL cache because
     * cacheLCR is still null.
     */
    public VerificadorCadeia() {
        this.gerenciadorCadeia = new GerenciadorCadeiaCertificacao();

        inicializar();
    }

    /**
     * Builds the chain manager around the given certificate cache; a null cacheLCR falls back to
     * the in-memory one.
     */
    public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR, EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados) {
        this.cacheLCR = cacheLCR;
        this.gerenciadorCadeia = new GerenciadorCadeiaCertificacao(cacheCertificados);

        inicializar();
    }

    /**
     * Uses the given chain manager as is; a null cacheLCR is replaced in inicializar.
     */
    public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR, GerenciadorCadeiaCertificacao gerenciadorCadeia) {
        this.cacheLCR = cacheLCR;
        this.gerenciadorCadeia = gerenciadorCadeia;

        inicializar();
    }

    /**
     * Adds candidate chain members to the chain manager for the next chain build.
     */
    public void addCertificados(List<X509Certificado> certificados) {
        this.gerenciadorCadeia.carregarCertificados(certificados);
    }

    /**
     * Parses a PKCS#7 certificate path; a null or unparsable stream adds nothing, or only the
     * certificates converted before the failure.
     */
    public void addCertificados(InputStream pkcs7) {
        this.gerenciadorCadeia.carregarCertificados(lerCertificados(pkcs7));
    }

    /**
     * Stores each non-null CRL under the key computed by UteisCache.getChaveLCR; a null or empty
     * list is ignored.
     */
    public void addLCRs(List<X509LCR> lcrs) {
        if (lcrs != null && !lcrs.isEmpty()) {
            for (X509LCR lcr : lcrs) {
                X509LCR lcrAtual;
                if ((lcrAtual = lcr) != null) {
                    this.cacheLCR.put(UteisCache.getChaveLCR(lcrAtual), lcrAtual);
                }
            }
        }
    }

    /**
     * Used by obterLCR when the cache has no CRL for a certificate; null disables downloading.
     */
    public void setBaixador(BaixadorDeLCR baixadorLCR) {
    	this.baixadorLCR = baixadorLCR;
    }

    /**
     * Takes certificates but fills acsConfiaveis with their entity keys, replacing the previous
     * list; a null or empty list keeps the old one.
     */
    public void setConfiaveis(List<X509Certificado> confiaveis) {
        if (confiaveis != null && !confiaveis.isEmpty()) {
            this.acsConfiaveis = new ArrayList<String>();

            for (X509Certificado certificadoAC : confiaveis) {
                this.acsConfiaveis.add(certificadoAC.getChaveDeEntidade());
            }
        }
    }

    /**
     * Replaces confiaveis with SHA-1 hash strings; null or empty input leaves the current list.
     * These are checked only while acsConfiaveis is empty.
     */
    public void setConfiaveis(String[] confiaveis) {
        if (confiaveis != null && confiaveis.length != 0) {
            this.confiaveis = new ArrayList<String>();

            String[] itens = confiaveis;
            int tamanho = confiaveis.length;
            for ( int indice = 0; indice < tamanho; ++indice ) {
                String confiavel = itens[indice];
                this.confiaveis.add(confiavel);
            }
        }
    }

    /**
     * Replaces acsConfiaveis with the given entity keys; null or empty input is ignored.
     */
    public void setACsConfiaveis(String[] acsConfiaveis) {
        if (acsConfiaveis != null && acsConfiaveis.length != 0) {
            this.acsConfiaveis = new ArrayList<String>();

            String[] itens = acsConfiaveis;
            int tamanho = acsConfiaveis.length;
            for ( int indice = 0; indice < tamanho; ++indice ) {
                String acConfiavel = itens[indice];
                this.acsConfiaveis.add(acConfiavel);
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect later verifications.
     */
    public List<String> getConfiaveis() {
        return this.confiaveis;
    }

    public List<String> getACsConfiaveis() {
        return this.acsConfiaveis;
    }

    public boolean isValidarRevogacao() {
        return this.validarRevogacao;
    }

    public void setValidarRevogacao(boolean validarRevogacao) {
        this.validarRevogacao = validarRevogacao;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by the array; unlike the trust setters, an
     * empty array is accepted and clears the untrusted list, and only null is ignored.
     */
    public void setACsNaoConfiaveis(String[] acsNaoConfiaveis) {
        if (acsNaoConfiaveis != null) {
            this.acsNaoConfiaveis = Arrays.asList(acsNaoConfiaveis);
        }
    }

    /**
     * Collects entity keys of the given CAs; an empty list clears the untrusted set, null is
     * ignored.
     */
    public void setACsNaoConfiaveis(List<X509Certificado> acsNaoConfiaveis) {
        if (acsNaoConfiaveis != null) {
            this.acsNaoConfiaveis = new ArrayList<String>();

            for (X509Certificado certificadoAC : acsNaoConfiaveis) {
                this.acsNaoConfiaveis.add(certificadoAC.getChaveDeEntidade());
            }
        }
    }

    public List<String> getAcsNaoConfiaveis() {
        return this.acsNaoConfiaveis;
    }

    public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
    	this.gerenciadorCadeia.setObterCertificadosPorAIA(obterCertificadosPorAIA);
    }

    public boolean isObterCertificadosPorAIA() {
        return this.gerenciadorCadeia.isObterCertificadosPorAIA();
    }

    /**
     * Milliseconds compared against the absolute gap between a CRL's publication date and the
     * reference date.
     */
    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public long getGracePeriod() {
        return this.gracePeriod;
    }

    public void setModoICPBrasil(boolean modoICPBrasil) {
        this.modoICPBrasil = modoICPBrasil;
    }

    public boolean isModoICPBrasil() {
        return this.modoICPBrasil;
    }

    public void setVerificadorOCSP(VerificadorOCSP verificadorOCSP) {
        this.verificadorOCSP = verificadorOCSP;
    }

    public VerificadorOCSP getVerificadorOCSP() {
        return this.verificadorOCSP;
    }

    /**
     * Verifies at the current date, with no certified or declared date.
     */
    public StatusCadeiaVerificacao verificarCadeia(X509Certificado certificado) {
		return verificarCadeiaComDatas(certificado, null, null);
    }

    /**
     * dataCertificada, when given, is the only date used; otherwise the current date is used, with
     * dataDeclarada as fallback for certificates that have expired by now.
     */
    public StatusCadeiaVerificacao verificarCadeia(X509Certificado certificado, Date dataCertificada, Date dataDeclarada) {
    	return verificarCadeiaComDatas(certificado, dataCertificada, dataDeclarada);
    }

    private StatusCadeiaVerificacao verificarCadeiaComDatas(X509Certificado certificado, Date dataCertificada, Date dataDeclarada) {
    	// A null certificate yields an INVALIDO chain with one INVALIDO certificate status,
    	// without consulting the chain manager.
    	if (certificado == null) {
            return criarStatusCadeiaInvalida();
        }

        // Starts VALIDO and is changed only through registrarMensagem.
        this.statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);

        // These flags persist in fields between calls and must be cleared here, or a previous
        // chain's errors would leak into this one.
        this.naoConfiavel = false;
        this.cadeiaComAlerta = false;
        this.cadeiaInvalida = false;
        this.cadeiaIncompleta = false;
        this.raizICPBrasil = false;

        // Once true, revocation is no longer checked for the remaining certificates.
        boolean erroAcumulado = false;
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		try {
        	// On failure the list stays empty and the chain is marked incomplete and INVALIDO,
        	// with the exception kept in the message.
        	cadeia = this.gerenciadorCadeia.getCadeiaCertificado(certificado);
        } catch (Exception e) {
        	erroAcumulado = true;
            this.cadeiaIncompleta = true;

            registrarMensagem("erro.cadeia.incompleta", this.statusCadeia, e, StatusVerificacaoEnum.INVALIDO);
        }

        // Prepends the certificate unless it is simply self-signed; e.g. if the manager returns
        // [I, R] for end-entity L, the list becomes [L, I, R], with the subject at index 0 and the
        // root at the last index.
        if (!certificado.isAutoAssinadoSimples()) {
        	cadeia.add(0, certificado);
        }

        // Walks from the root (last index) down to index 0 so that flags raised on an issuer are
        // already set when its subordinates are checked; the reverse order would stop errors from
        // propagating downward. Statuses are added in this order, root first.
        for (int i = cadeia.size() - 1; i >= 0; --i) {
            X509Certificado certificadoNaCadeia = cadeia.get(i);

            StatusCertificadoVerificacao statusCertificado = verificarCertificadoNaCadeia(certificadoNaCadeia, cadeia, i, dataCertificada, dataDeclarada, erroAcumulado);

            // Any status other than VALIDO or VALIDO_COM_ALERTA stops revocation checks for the
            // certificates below this one.
            if (statusCertificado.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO && statusCertificado.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
                erroAcumulado = true;
            }

            this.statusCadeia.adicionarStatusCertificado(statusCertificado);
        }

        boolean possuiAlerta = false;
        boolean possuiInvalido = false;
        // Aggregates CA statuses only: the end-entity certificate is skipped, so its own problems
        // do not produce the chain-level message. The first invalid CA ends the scan, since
        // invalid outranks alert.
        for (int i = 0; i < this.statusCadeia.getStatus().size(); ++i) {
            StatusCertificadoVerificacao statusI;
            if (!(statusI = (StatusCertificadoVerificacao) this.statusCadeia.getStatus().get(i)).getCertificado().isEntidadeFinal()) { // ignoro o certificado da entidade final.
                if (statusI.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
                    possuiAlerta = true;
                } else if (statusI.getStatusVerificacao() == StatusVerificacaoEnum.INVALIDO || statusI.getStatusVerificacao() == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
                    possuiInvalido = true;

                    break;
                }
            }
        }

        // E.g. root VALIDO_COM_ALERTA followed by an INVALIDO intermediate gives only the
        // invalid-chain error.
        if (possuiInvalido) {
            registrarMensagem("erro.cadeia.invalida.certificado.invalido", this.statusCadeia, null, StatusVerificacaoEnum.INVALIDO);
        } else if (possuiAlerta) {
            registrarMensagem("alerta.cadeia.certificado", this.statusCadeia, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }

        return this.statusCadeia;
	}

    private StatusCertificadoVerificacao verificarCertificadoNaCadeia(X509Certificado certificado, List<X509Certificado> cadeia, int offset, Date dataCertificada, Date dataDeclarada, boolean erroAcumulado) {
        // A fresh status per certificate, stored in the field so that every helper below records
        // into it.
        this.statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
        this.statusCertificado.setCertificado(certificado);

        // Carries down problems found in issuers checked earlier in this call; an invalid chain
        // wins over an alert.
        if (this.cadeiaInvalida) {
            registrarMensagem("erro.certificado.cadeia.invalida", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
        } else if (this.cadeiaComAlerta) {
            registrarMensagem("alerta.certificado.cadeia", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }

        if (this.naoConfiavel) {
            registrarMensagem("erro.certificado.nao.confiavel", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
        }

        if (this.cadeiaIncompleta) {
        	registrarMensagem("erro.certificado.cadeia.incompleta", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
        }

        // For the checks below only index 0 counts as end-entity; an end-entity certificate
        // elsewhere in the list is treated as a CA.
        boolean certificadoEntidadeFinal = (offset == 0) && certificado.isEntidadeFinal();

        String chaveAutoridade = certificado.getChaveDaAutoridade();

        // The root is the last element whose authority key equals its entity key, or, lacking an
        // authority key, which reports itself self-signed. A last element failing this is handled
        // below as a certificate with no issuer.
        boolean certificadoRaiz = (offset == cadeia.size() - 1) && (chaveAutoridade != null ? chaveAutoridade.equals(certificado.getChaveDeEntidade()) : certificado.isAutoAssinado());

        Date agora = new Date();

        // With no certified date this returns false without messages; its result is kept only when
        // dataCertificada is given.
        boolean certificadoValido = verificarValidadeNaData(certificado, dataCertificada, TipoDataReferenciaEnum.CERTIFICADA, false);

        if (dataCertificada != null) {
            this.statusCertificado.setDataReferenciaVerificacao(dataCertificada);
            this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
        } else {
            // Current-date check; when a declared date exists, expiry is recorded only as info so
            // the declared date can be tried next.
            certificadoValido = verificarValidadeNaData(certificado, agora, TipoDataReferenciaEnum.ATUAL, dataDeclarada != null);

            this.statusCertificado.setDataReferenciaVerificacao(agora);
            this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

            // The expiry info exists only when the certificate has expired now and a declared date
            // was given; validity is then rechecked at dataDeclarada, which adds a declared-date
            // alert and becomes the reference date for revocation.
            if (this.statusCertificado.getRetornoInfos().getListaDeChaves().contains("info.certificado.expirado")) {
                certificadoValido = verificarValidadeNaData(certificado, dataDeclarada, TipoDataReferenciaEnum.DECLARADA, false);

                this.statusCertificado.setDataReferenciaVerificacao(dataDeclarada);
                this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
            }
        }

        // The root gets the self-signature, trust and ICP-root checks; every other certificate is
        // checked against its issuer at offset + 1.
        if (certificadoRaiz) {
            verificarRaizConfiavel(certificado);
        } else {
            if (offset + 1 < cadeia.size()) {
                // isEmitido tests that the next certificate issued this one; failure marks
                // INVALIDO_NAO_INTEGRO.
                if (!certificado.isEmitido(cadeia.get(offset + 1))) {
                    registrarMensagem(VerificadorCadeia.chaveAssinaturaInvalida, this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                    this.cadeiaInvalida = true;
                }
            } else {
                // No issuer follows this non-root certificate, so its signature cannot be checked.
                registrarMensagem("erro.certificado.cadeia.incompleta.assinatura", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
                this.cadeiaInvalida = true;
            }

            // CAs get the untrusted-list and purpose checks; the end-entity certificate gets the
            // type and ICP field checks only when getRestricoesBasicasLimiteCaminho() is below its
            // offset, which at offset 0 means a negative value.
            if (!certificadoEntidadeFinal) {
                verificarConfianca(certificado);
            } else if (certificado.getRestricoesBasicasLimiteCaminho() < offset) {
                verificarTipoECamposIcp(certificado);
            }

            // The issuer's validity must enclose the subject's: an issuer starting after the
            // subject, or ending even one day before it, invalidates the chain and skips
            // revocation for this certificate.
            if ((offset + 1 < cadeia.size()) && ((cadeia.get(offset + 1).getDataInicio().after(certificado.getDataInicio())) ||
                    (cadeia.get(offset + 1).getDataTermino().before(certificado.getDataTermino())))) {
                registrarMensagem("erro.certificado.desaninhado", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

                certificadoValido = false;

                this.cadeiaInvalida = true;
            }

            // Verifica se o certificado foi revogado.
            if (this.validarRevogacao && !erroAcumulado && certificadoValido && offset + 1 < cadeia.size()) {
                if (verificarRevogacaoNaData(certificado, cadeia, offset, this.statusCertificado.getDataReferenciaVerificacao())) {
                    registrarMensagem("erro.certificado.revogado", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

                    this.cadeiaInvalida = true;
                }
            }
        }

        // E.g. in [L, I, R] the root at offset 2 with limit 0 fails because 0 < 1, while the
        // intermediate at offset 1 with limit 0 passes because 0 < 0 is false.
        if (certificado.getRestricoesBasicasLimiteCaminho() < offset - 1) {
            registrarMensagem("erro.certificado.restricoes.basicas", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

            this.cadeiaInvalida = true;
        }

        // A critical error on this certificate withdraws ICP-Brasil status for it and, since the
        // flag stays cleared, for every certificate checked after it.
        if (this.raizICPBrasil && !Collections.disjoint(this.chavesErrosCriticos, this.statusCertificado.getRetornoErros().getListaDeChaves())) {
            this.raizICPBrasil = false;
        }

        this.statusCertificado.setICPBrasil(this.raizICPBrasil);

        // Anything not under a recognised ICP-Brasil root is invalid in this mode, including every
        // certificate when raizesICPBrasil failed to load.
        if (this.modoICPBrasil && !this.raizICPBrasil) {
            registrarMensagem("erro.certificado.nao.icp.brasil", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
        }

        return this.statusCertificado;
    }

    /**
     * Searches acsNaoConfiaveis case-insensitively for the CA's entity key; a match marks it and
     * later certificates untrusted. The search is skipped when the chain is already untrusted or
     * the list is empty, and the purpose check runs on every path.
     */
    private void verificarConfianca(X509Certificado certificado) {
        if (this.naoConfiavel || this.acsNaoConfiaveis.isEmpty()) {
            verificarPropositoCertificado(certificado);

            return;
        }
        Iterator<String> iterador = this.acsNaoConfiaveis.iterator();

        String acNaoConfiavel;
        do {
            if (!iterador.hasNext()) {
                verificarPropositoCertificado(certificado);

                return;
            }

            // The do-while exits only on a match; running out of entries returns above after the
            // purpose check.
            acNaoConfiavel = iterador.next();
        } while (!acNaoConfiavel.equalsIgnoreCase(certificado.getChaveDeEntidade()));

        this.naoConfiavel = true;

        registrarMensagem("erro.certificado.nao.confiavel", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

        verificarPropositoCertificado(certificado);
    }

    @SuppressWarnings("unused")
	private void verificarAssinatura(X509Certificado certificado, List<X509Certificado> cadeia, int offset) {
        if (offset + 1 < cadeia.size()) {
            if (!certificado.isEmitido(cadeia.get(offset + 1))) {
                registrarMensagem(VerificadorCadeia.chaveAssinaturaInvalida, this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);

                this.cadeiaInvalida = true;
            }
        } else {
            registrarMensagem("erro.certificado.cadeia.incompleta.assinatura", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

            this.cadeiaInvalida = true;
        }
    }

    /**
     * Checks the root: it must be self-signed, its purpose fields are examined, it must match the
     * trust lists when any are configured, and raizICPBrasil is set from whether its entity key is
     * an ICP-Brasil root.
     */
    private void verificarRaizConfiavel(X509Certificado certificado) {
        if (!certificado.isAutoAssinado()) {
            registrarMensagem(VerificadorCadeia.chaveAssinaturaInvalida, this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);

            this.cadeiaInvalida = true;
        }

        verificarPropositoCertificado(certificado);

        boolean isConfiavel = false;

        // Trust is decided by entity key against acsConfiaveis when that list has entries,
        // otherwise by SHA-1 hash against confiaveis; the labelled block lets the entity-key
        // search exit without a match.
        label83: {
            if (!this.acsConfiaveis.isEmpty()) {
                Iterator<String> iterador = this.acsConfiaveis.iterator();

                String acConfiavel;
                do {
                    if (!iterador.hasNext()) {
                        break label83;
                    }

                    acConfiavel = iterador.next();
                } while (!acConfiavel.equalsIgnoreCase(certificado.getChaveDeEntidade()));

                isConfiavel = true;
            } else if (!this.confiaveis.isEmpty()) {
                Iterator<String> iterador = this.confiaveis.iterator();

                while (iterador.hasNext()) {
                    String confiavel = iterador.next();
                    if (confiavel.equalsIgnoreCase(certificado.getHashCertificadoString(AlgoritmoHash.SHA1))) {
                        isConfiavel = true;
                        break;
                    }
                }
            }
        }

        // With both lists empty no trust anchor is configured and the root is not marked
        // untrusted.
        if (!isConfiavel && (!this.confiaveis.isEmpty() || !this.acsConfiaveis.isEmpty())) {
            this.naoConfiavel = true;
            registrarMensagem("erro.certificado.nao.confiavel", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
        }

        // Overwrites raizICPBrasil on each root check; an empty raizesICPBrasil leaves it false.
        boolean isRaizIcpBrasil = false;
        String[] raizes = this.raizesICPBrasil;
        int tamanho = raizes.length;
        for (int indice = 0; indice < tamanho; ++indice) {
            String raizIcpBrasil = raizes[indice];
            if (raizIcpBrasil.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
                isRaizIcpBrasil = true;
                break;
            }
        }

        this.raizICPBrasil = isRaizIcpBrasil;
    }

    /**
     * Returns whether the entity key matches a configured ICP-Brasil root, case-insensitively; the
     * same test as the end of verificarRaizConfiavel.
     */
    private boolean isRaizIcpBrasil(X509Certificado certificado) {
        String[] raizes = this.raizesICPBrasil;
        int tamanho = raizes.length;
        for (int indice = 0; indice < tamanho; ++indice) {
            String raizIcpBrasil = raizes[indice];
            if (raizIcpBrasil.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In ICP-Brasil mode, lists missing extensions and invalidates the chain; in any mode, records
     * the certificate type.
     */
    private void verificarTipoECamposIcp(X509Certificado certificado) {
        if (this.modoICPBrasil) {
            // Each missing extension appends " name,"; e.g. missing keyUsage and subjectAltName
            // give " keyUsage, subjectAltName," and the trailing comma is cut below to " keyUsage,
            // subjectAltName", passed as the message argument.
            String campos = "";

            // getExtensionValue returns null when no extension with this OID is present.
            if (certificado.getX509Certificate().getExtensionValue(X509Extension.authorityKeyIdentifier.getId()) == null) {
                campos += " authorityKeyIdentifier,";
            }

            if (certificado.getX509Certificate().getExtensionValue(X509Extension.keyUsage.getId()) == null) {
                campos += " keyUsage,";
            }

            if (certificado.getX509Certificate().getExtensionValue(X509Extension.certificatePolicies.getId()) == null) {
                campos += " certificatePolicies,";
            }

            if (certificado.getX509Certificate().getExtensionValue(X509Extension.cRLDistributionPoints.getId()) == null) {
                campos += " crlDistributionPoints,";
            }

            if (certificado.getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId()) == null) {
                campos += " subjectAltName,";
            }

            if (!campos.isEmpty()) {
                this.cadeiaInvalida = true;
                campos = campos.substring(0, campos.length() - 1);

                registrarMensagem("erro.certificado.campo.icp.brasil.ausente", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO, campos);
            }
        }

        // Maps X509Tipo to TipoCertificadoEnum by ordinal, so both enums must declare their
        // constants in the same order and TipoCertificadoEnum must have at least as many, or the
        // index throws ArrayIndexOutOfBoundsException. A null type becomes DESCONHECIDO.
        X509Tipo tipo;
        if ((tipo = certificado.getTipoCertificado()) != null) {
            X509Tipo[] tipos;
            int tamanho = (tipos = X509Tipo.values()).length;
            for (int indice = 0; indice < tamanho; ++indice) {
                X509Tipo tipoCertificado;
                if ((tipoCertificado = tipos[indice]) == tipo) {
                    this.statusCertificado.setTipoCertificado(TipoCertificadoEnum.values()[tipoCertificado.ordinal()]);
                }
            }

            return;
        }
        this.statusCertificado.setTipoCertificado(TipoCertificadoEnum.DESCONHECIDO);
    }

    @SuppressWarnings("unused")
	private void verificarCamposIcpBrasil(X509Certificado certificado) {
        String campos = "";

        if (certificado.getX509Certificate().getExtensionValue(X509Extension.authorityKeyIdentifier.getId()) == null) {
            campos += " authorityKeyIdentifier,";
        }

        if (certificado.getX509Certificate().getExtensionValue(X509Extension.keyUsage.getId()) == null) {
            campos += " keyUsage,";
        }

        if (certificado.getX509Certificate().getExtensionValue(X509Extension.certificatePolicies.getId()) == null) {
            campos += " certificatePolicies,";
        }

        if (certificado.getX509Certificate().getExtensionValue(X509Extension.cRLDistributionPoints.getId()) == null) {
            campos += " crlDistributionPoints,";
        }

        if (certificado.getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId()) == null) {
            campos += " subjectAltName,";
        }

        if (!campos.isEmpty()) {
            this.cadeiaInvalida = true;
            campos = campos.substring(0, campos.length() - 1);

            registrarMensagem("erro.certificado.campo.icp.brasil.ausente", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO, campos);
        }
    }

    /**
     * Flags a CA whose basic constraints or key usage do not fit an issuer: not a CA, negative
     * path length, or missing keyCertSign or crlSign. It is only an alert but sets
     * cadeiaComAlerta, so later certificates are alerted too; e.g. a root without crlSign gets the
     * alert with argument " crlSign".
     */
    private void verificarPropositoCertificado(X509Certificado certificado) {
        String campos = "";

        if (!certificado.isRestricoesBasicasCA()) {
            campos += " acFalse,";
        }

        if (certificado.getRestricoesBasicasLimiteCaminho() < 0) {
            campos += " pathLenght,";
        }

        if (!certificado.existeUsoChave(KeyUsage.KEY_CERT_SIGN)) {
            campos += " keyCertSign,";
        }

        if (!certificado.existeUsoChave(KeyUsage.CRL_SIGN)) {
            campos += " crlSign,";
        }

        if (!campos.isEmpty()) {
            this.cadeiaComAlerta = true;
            campos = campos.substring(0, campos.length() - 1);

            registrarMensagem("alerta.certificado.proposito.invalido", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, campos);
        }
    }

    @SuppressWarnings("unused")
	private boolean verificarValidade(X509Certificado certificado, Date dataCertificada, Date dataDeclarada, Date agora) {
        boolean validoNaData = verificarValidadeNaData(certificado, dataCertificada, TipoDataReferenciaEnum.CERTIFICADA, false);

        if (dataCertificada != null) {
            this.statusCertificado.setDataReferenciaVerificacao(dataCertificada);
            this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
        } else {
            validoNaData = verificarValidadeNaData(certificado, agora, TipoDataReferenciaEnum.ATUAL, dataDeclarada != null);

            this.statusCertificado.setDataReferenciaVerificacao(agora);
            this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);

            if (possuiInfo("info.certificado.expirado")) {
                validoNaData = verificarValidadeNaData(certificado, dataDeclarada, TipoDataReferenciaEnum.DECLARADA, false);

                this.statusCertificado.setDataReferenciaVerificacao(dataDeclarada);
                this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
            }
        }

        return validoNaData;
    }

    /**
     * Tests the current certificate status for an info key.
     */
    private boolean possuiInfo(String info) {
        return this.statusCertificado.getRetornoInfos().getListaDeChaves().contains(info);
    }

    /**
     * Returns true only if the certificate is valid at data; a null date returns false without a
     * message. Expiry becomes info when ignoraExpirado is set, else an error that invalidates the
     * chain; not-yet-valid is always an error.
     */
    private boolean verificarValidadeNaData(X509Certificado certificado, Date data, TipoDataReferenciaEnum tipoData, boolean ignoraExpirado) {
        // Using a declared date is itself an alert, recorded even when data is null.
        if (tipoData == TipoDataReferenciaEnum.DECLARADA) {
        	registrarMensagem("alerta.certificado.verificado.data.declarada", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

            this.cadeiaComAlerta = true;
        }

        if (data != null) {
            try {
                // isValido signals failure only through the two caught exceptions; returning
                // normally means valid.
                certificado.isValido(data);

                return true;
            } catch (ExcecaoCertificadoExpirado e) {
                if (ignoraExpirado) {
                    registrarMensagem("info.certificado.expirado", this.statusCertificado, e, null);

                    return false;
                } else {
                    registrarMensagem("erro.certificado.expirado", this.statusCertificado, e, StatusVerificacaoEnum.INVALIDO);

                    this.cadeiaInvalida = true;

                    return false;
                }
            } catch (ExcecaoCertificadoAindaNaoValido e) {
                registrarMensagem("erro.certificado.ainda.nao.valido", this.statusCertificado, e, StatusVerificacaoEnum.INVALIDO);

                this.cadeiaInvalida = true;

                return false;
            }
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
	private void verificarRevogacao(X509Certificado certificado, List<X509Certificado> cadeia, int offset, boolean getDataPublicacao) {
        Date data = this.statusCertificado.getDataReferenciaVerificacao();

        boolean certificadoRevogado = false;

        label69: {
            if (certificado.isEntidadeFinal() && this.verificadorOCSP != null) {
                StatusCertificadoVerificacao status = this.verificadorOCSP.verificarCertificado(certificado, cadeia.get(offset + 1), data);
                this.statusCertificado.setDadosOCSP(status.getDadosOCSP());
                this.statusCertificado.setStatusRevogacao(status.getStatusRevogacao());

                if (status.getDadosOCSP() != null) {
                    if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.REVOGADO) {
                        certificadoRevogado = true;

                        break label69;
                    }
                    if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.VALIDO) {
                        certificadoRevogado = false;

                        break label69;
                    }
                }
            }

            X509LCR lcr;
            if ((lcr = obterLCR(certificado, data)) != null) {
                if (lcr.isEmitida(cadeia.get(offset + 1))) {
                    StatusRevogacao status = lcr.getStatusRevogacao(certificado.getNumeroSerial(), data);
                    this.statusCertificado.setDadosLCR(new DadosLCR(lcr));

                    if (status != null) {
                        this.statusCertificado.setStatusRevogacao(new StatusRevogacaoCertificado(status));

                        certificadoRevogado = true;
                    } else if (Math.abs(lcr.getDataPublicacao().getTime() - data.getTime()) < gracePeriod) {
                        registrarMensagem("info.certificado.lcr.grace.period", this.statusCertificado, null, null);
                    }
                } else {
                    registrarMensagem("alerta.certificado.estado.revogacao.indefinido", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

                    registrarMensagem("erro.certificado.lcr.emissor.diferente", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

                    this.cadeiaComAlerta = true;
                }
            } else {
                registrarMensagem("alerta.certificado.estado.revogacao.indefinido", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

                this.cadeiaComAlerta = true;
            }
        }

        if (certificadoRevogado) {
            registrarMensagem("erro.certificado.revogado", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

            this.cadeiaInvalida = true;
        }
    }

    /**
     * Returns true when the certificate is revoked at data. OCSP is tried first for an end-entity
     * certificate if a verifier is set; a definite REVOGADO or VALIDO answer decides, anything
     * else falls back to a CRL checked against the issuer at offset + 1. A missing or foreign CRL
     * leaves the state undefined, recorded as alerts, and returns false.
     */
    private boolean verificarRevogacaoNaData(X509Certificado certificado, List<X509Certificado> cadeia, int offset, Date data) {
    	if (certificado.isEntidadeFinal() && this.verificadorOCSP != null) {
            // OCSP data and revocation status are copied into the certificate status even when the
            // answer is not conclusive.
            StatusCertificadoVerificacao status = this.verificadorOCSP.verificarCertificado(certificado, cadeia.get(offset + 1), data);
            this.statusCertificado.setDadosOCSP(status.getDadosOCSP());
            this.statusCertificado.setStatusRevogacao(status.getStatusRevogacao());

            if (status.getDadosOCSP() != null) {
                if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.REVOGADO) {
                    return true;
                }
                if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.VALIDO) {
                    return false;
                }
            }
        }

        X509LCR lcr;
        if ((lcr = obterLCR(certificado, data)) != null) {
            // A CRL not issued by this certificate's issuer cannot decide: besides the
            // undefined-state alert, the lcr.emissor.diferente error makes the status INVALIDO.
            if (lcr.isEmitida(cadeia.get(offset + 1))) {
                // Looks up the serial number at the reference date; a non-null entry means revoked
                // and is kept in the status.
                StatusRevogacao status = lcr.getStatusRevogacao(certificado.getNumeroSerial(), data);
                this.statusCertificado.setDadosLCR(new DadosLCR(lcr));

                if (status != null) {
                    this.statusCertificado.setStatusRevogacao(new StatusRevogacaoCertificado(status));

                    return true;
                } else if (Math.abs(lcr.getDataPublicacao().getTime() - data.getTime()) < gracePeriod) {
                    registrarMensagem("info.certificado.lcr.grace.period", this.statusCertificado, null, null);
                }
            } else {
                registrarMensagem("alerta.certificado.estado.revogacao.indefinido", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                registrarMensagem("erro.certificado.lcr.emissor.diferente", this.statusCertificado, null, StatusVerificacaoEnum.INVALIDO);

                this.cadeiaComAlerta = true;
            }
        } else {
            registrarMensagem("alerta.certificado.estado.revogacao.indefinido", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

            this.cadeiaComAlerta = true;
        }

        return false;
	}

    /**
     * Returns the first CRL the cache holds for this certificate at data, else one downloaded
     * through baixadorLCR, else null. A downloaded CRL whose next-update date precedes data is
     * still returned but raises the expired-CRL alert. An ExcecaoLCR during download yields null,
     * which callers record as undefined revocation state.
     */
    private X509LCR obterLCR(X509Certificado certificado, Date data) {
        // Requires cacheLCR to implement ICacheX509LCR; the certificate is wrapped in a
        // one-element list.
        List<X509LCR> lcrs = ((ICacheX509LCR) this.cacheLCR).getLCRs(Arrays.asList(new X509Certificado[] { certificado }), data);

        X509LCR lcr = lcrs.isEmpty() ? null : lcrs.get(0);

        if (lcr == null && this.baixadorLCR != null) {
            try {
                if ((lcr = this.baixadorLCR.baixarLCR(certificado)) != null && lcr.getDataProximaAtualizacao().before(data)) {
                    registrarMensagem("alerta.certificado.lcr.expirada", this.statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                    this.cadeiaComAlerta = true;
                }
            } catch (ExcecaoLCR e) {
                lcr = null;
            }
        }

        return lcr;
    }

    /**
     * Builds the result for a null certificate and leaves it in the statusCadeia and
     * statusCertificado fields.
     */
    private StatusCadeiaVerificacao criarStatusCadeiaInvalida() {
        this.statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
        this.statusCadeia.getListaErros().add(criarChaveDescricao("erro.cadeia.invalida.certificado.ausente"));

        this.statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);
        this.statusCertificado.getListaErros().add(criarChaveDescricao("erro.certificado.ausente"));

        this.statusCadeia.adicionarStatusCertificado(this.statusCertificado);

        return this.statusCadeia;
    }

    /**
     * With no extra arguments Java passes an empty array, not null, so the formatted branch is
     * taken; the other branch runs only when null is passed explicitly.
     */
    private static ChaveDescricao criarChaveDescricao(String chave, Object... args) {
        if (args != null) {
            return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave, args), args);
        } else {
            return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave));
        }
    }

    /**
     * Records a message key on status and adjusts its verdict. A null verdict is informational and
     * leaves the status alone; VALIDO_COM_ALERTA replaces only VALIDO, so an alert never hides an
     * error; any other verdict overwrites, e.g. INVALIDO after INVALIDO_NAO_INTEGRO leaves
     * INVALIDO. Each key is stored once per list, and on a duplicate the new description and its
     * exception are not stored.
     */
    private void registrarMensagem(String chave, StatusAbstract status, Exception e, StatusVerificacaoEnum statusVerificacao, Object... args) {
        if (statusVerificacao != null && (statusVerificacao != StatusVerificacaoEnum.VALIDO_COM_ALERTA || status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO)) {
            status.setStatusVerificacao(statusVerificacao);
        }

        // args is forwarded for message formatting, as with the missing-field lists.
        ChaveDescricao chaveStatusVerificacao = criarChaveDescricao(chave, args);

        if (statusVerificacao == null) {
            if (!status.getRetornoInfos().getListaDeChaves().contains(chave)) {
                status.getListaInfos().add(chaveStatusVerificacao);
            }
        } else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
            if (!status.getRetornoAlertas().getListaDeChaves().contains(chave)) {
                status.getListaAlertas().add(chaveStatusVerificacao);
            }
        } else if (!status.getRetornoErros().getListaDeChaves().contains(chave)) {
            status.getListaErros().add(chaveStatusVerificacao);
        }

        // The description placed in the list is this same object, so setting the exception
        // afterwards still reaches the stored entry.
        chaveStatusVerificacao.setExcecao(e);
    }

    /**
     * Finishes construction: supplies a default CRL cache, fills the key sets and loads the
     * ICP-Brasil root keys. It must run after cacheLCR is assigned, which is why every constructor
     * calls it last.
     */
    private void inicializar() {
        if (this.cacheLCR == null) {
            this.cacheLCR = new CacheX509LCREmMemoria();
        }

        this.chavesCadeiaIncompleta.add("excecao.x509.gerenciador.cadeia.incompleta.chave.autoridade");
        this.chavesCadeiaIncompleta.add("excecao.x509.gerenciador.cadeia.incompleta.chave.entidade");
        this.chavesCadeiaIncompleta.add("excecao.x509.gerenciador.cadeia.aia");
        this.chavesCadeiaIncompleta.add("excecao.x509.chave.autoridade.ausente");

        this.chavesErroCadeia.add("excecao.x509.gerenciador.cadeia.chave.nula");
        this.chavesErroCadeia.add("excecao.x509.gerenciador.cadeia.chave.vazia");
        this.chavesErroCadeia.add("excecao.x509.gerenciador.cadeia.vazia.chave.autoridade");
        this.chavesErroCadeia.add("excecao.x509.gerenciador.cadeia.vazia.chave.entidade");

        this.chavesErrosCriticos.add("erro.certificado.assinatura.invalida");
        this.chavesErrosCriticos.add("erro.certificado.cadeia.incompleta.assinatura");
        this.chavesErrosCriticos.add("erro.certificado.restricoes.basicas");
        this.chavesErrosCriticos.add("erro.certificado.restricoes.basicas.tamanho.limite");
        this.chavesErrosCriticos.add("erro.certificado.ac.false");
        this.chavesErrosCriticos.add("erro.certificado.ac.tamanho.caminho");
        this.chavesErrosCriticos.add("erro.certificado.ac.uso.keyCertSign");
        this.chavesErrosCriticos.add("erro.certificado.ac.uso.crlSign");

        try {
            Properties props = new Properties();
            // Looked up on the class path; if the resource is absent getResourceAsStream gives
            // null, load fails and control lands in the catch below.
            try (InputStream entrada = VerificadorCadeia.class.getClassLoader().getResourceAsStream("x509.properties")) {
                props.load(entrada);
            }

            // Root entity keys are separated by ';'. Any failure, including a missing property, is
            // swallowed and raizesICPBrasil stays an empty array.
            this.raizesICPBrasil = props.getProperty("certificados.raizes.icpbrasil").split(";");
        } catch (Exception e) { /* Falha silenciosa. */ }
    }


	/**
	 * Parses a PKCS#7 stream into X509Certificado objects in path order. Null input returns an
	 * empty list; a parse or conversion error returns the certificates converted so far, possibly
	 * none, without reporting the failure.
	 */
	private static List<X509Certificado> lerCertificados(InputStream pkcs7) {
        if (pkcs7 == null) {
            return new ArrayList<X509Certificado>();
        }

        List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
        try {
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(pkcs7, "PKCS7");
            for (Certificate certificado : certPath.getCertificates()) {
                cadeia.add(new X509Certificado(certificado));
            }

            return cadeia;
        } catch (Exception e) {
            return cadeia;
        }
    }
}
