/*
 * Holds the outcome of checking the signature policy that a signature uses. The constructor sets
 * only the verification status, which is a field inherited from StatusAbstract. The policy details
 * are filled in afterwards through setters and stay null until then. getTipoStatus returns
 * POLITICA_ASSINATURA whatever statusVerificacao holds.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.PerfilEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Date;

/**
 * Representa o status da verificação da política de assinatura usada por uma assinatura.
 */
public class StatusPoliticaAssinatura extends StatusAbstract {

	private String oid;
	private PerfilEnum perfil;
	private AlgoritmoHash algoritmoHashPolitica;
	private Date dataEmissao;
	private Date inicioPeriodoAssinatura;
	private Date fimPeriodoAssinatura;
	/**
	 * The array is stored and returned as given, with no copy, so a caller who changes it also
	 * changes this status.
	 */
	private byte[] hashPolitica;
	/**
	 * Stays 0 until setVersao is called, because a float field cannot be null.
	 */
	private float versao;

	/**
	 * All other fields keep their defaults (null, or 0 for versao) until their setters run.
	 */
	public StatusPoliticaAssinatura(StatusVerificacaoEnum statusVerificacao) {
		this.statusVerificacao = statusVerificacao;
	}

	@Override
	public TipoStatusEnum getTipoStatus() {
		return TipoStatusEnum.POLITICA_ASSINATURA;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public PerfilEnum getPerfil() {
		return perfil;
	}

	public void setPerfil(PerfilEnum perfil) {
		this.perfil = perfil;
	}

	public AlgoritmoHash getAlgoritmoHashPolitica() {
		return algoritmoHashPolitica;
	}

	public void setAlgoritmoHashPolitica(AlgoritmoHash algoritmoHashPolitica) {
		this.algoritmoHashPolitica = algoritmoHashPolitica;
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public Date getInicioPeriodoAssinatura() {
		return inicioPeriodoAssinatura;
	}

	public void setInicioPeriodoAssinatura(Date inicioPeriodoAssinatura) {
		this.inicioPeriodoAssinatura = inicioPeriodoAssinatura;
	}

	public Date getFimPeriodoAssinatura() {
		return fimPeriodoAssinatura;
	}

	public void setFimPeriodoAssinatura(Date fimPeriodoAssinatura) {
		this.fimPeriodoAssinatura = fimPeriodoAssinatura;
	}

	public byte[] getHashPolitica() {
		return hashPolitica;
	}

	public void setHashPolitica(byte[] hashPolitica) {
		this.hashPolitica = hashPolitica;
	}

	public float getVersao() {
		return versao;
	}

	public void setVersao(float versao) {
		this.versao = versao;
	}
}
