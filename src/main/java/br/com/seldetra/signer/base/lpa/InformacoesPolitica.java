package br.com.seldetra.signer.base.lpa;

import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Date;

/**
 * @category Consultor das propriedades da PoliticadeAssinatura
 */
public class InformacoesPolitica {

	/**
	 * Atributo que indica o inicio da validade da PoliticadeAssinatura.
	 */
	private Date inicioValidade;
	/**
	 * Atributo que indica a vigência da PoliticadeAssinatura.
	 */
	private Date fimValidade;

	/**
	 * Atributo que indica a data de revogação da PoliticadeAssinatura.
	 */
	private Date dataRevogacao;

	/**
	 * Atributo que indica o Oid da PoliticadeAssinatura.
	 */
	private String oidPolitica;

	/**
	 * Atributo que indica a Url da PoliticadeAssinatura.
	 */
	private String urlPublicacaoPolitica;

	/**
	 * Atributo que indica o algoritmo hash da PoliticadeAssinatura.
	 */
	private AlgoritmoHash algoritmoHashArquivoPolitica;

	/**
	 * Atributo que indica o valor do hash armazenado.
	 */
	private byte[] hashArquivoPolitica;

	/**
	 * Atributo que indica a PoliticadeAssinatura.
	 */
	private PoliticaAssinatura politicaAssinatura;

	/**
	 * Obtém a data de inicio da vigência da PoliticadeAssinatura.
	 * 
	 * @return Data de inicio da vigência.
	 */
	public Date getInicioValidade() {
		// The stored Date object itself is returned, so changing it changes this record. The same
		// holds for the other dates.
		return inicioValidade;
	}

	/**
	 * Seta a data de inicio da vigência da PoliticadeAssinatura.
	 * 
	 * @param inicioValidade Data de inicio da vigência.
	 */
	public void setInicioValidade(Date inicioValidade) {
		this.inicioValidade = inicioValidade;
	}

	/**
	 * Obtém a data de fim da vigência da PoliticadeAssinatura.
	 * 
	 * @return Data de fim da vigência.
	 */
	public Date getFimValidade() {
		return fimValidade;
	}

	/**
	 * Seta a data de fim da vigência da PoliticadeAssinatura.
	 * 
	 * @param fimValidade Data de fim da vigência.
	 */
	public void setFimValidade(Date fimValidade) {
		this.fimValidade = fimValidade;
	}

	/**
	 * Obtém a data de revogação da PoliticadeAssinatura.
	 * 
	 * @return data da revogação.
	 */
	public Date getDataRevogacao() {
		return dataRevogacao;
	}

	/**
	 * Seta a data de revogação da PoliticadeAssinatura.
	 * 
	 * @param dataRevogacao data da revogação.
	 */
	public void setDataRevogacao(Date dataRevogacao) {
		this.dataRevogacao = dataRevogacao;
	}

	/**
	 * Obtém o Oid da PoliticadeAssinatura.
	 * 
	 * @return Oid da Politica.
	 */
	public String getOidPolitica() {
		return oidPolitica;
	}

	/**
	 * Seta o Oid da PoliticadeAssinatura.
	 * 
	 * @param oidPolitica Oid da Politica.
	 */
	public void setOidPolitica(String oidPolitica) {
		this.oidPolitica = oidPolitica;
	}

	/**
	 * Obtém a Url da PoliticadeAssinatura.
	 * 
	 * @return Url da Politica.
	 */
	public String getUrlPublicacaoPolitica() {
		return urlPublicacaoPolitica;
	}

	/**
	 * Seta a Url da PoliticadeAssinatura.
	 * 
	 * @param urlPublicacaoPolitica Url da Politica.
	 */
	public void setUrlPublicacaoPolitica(String urlPublicacaoPolitica) {
		this.urlPublicacaoPolitica = urlPublicacaoPolitica;
	}

	/**
	 * Obtém o feromato do hash da PoliticadeAssinatura.
	 * 
	 * @return algoritmo hash da PoliticadeAssinatura
	 */
	public AlgoritmoHash getAlgoritmoHashArquivoPolitica() {
		return algoritmoHashArquivoPolitica;
	}

	/**
	 * Seta o feromato do hash da PoliticadeAssinatura.
	 * 
	 * @param algoritmoHashArquivoPolitica Algoritmo hash da PoliticadeAssinatura.
	 */
	public void setAlgoritmoHashArquivoPolitica(AlgoritmoHash algoritmoHashArquivoPolitica) {
		this.algoritmoHashArquivoPolitica = algoritmoHashArquivoPolitica;
	}

	/**
	 * Obtém o hash da PoliticadeAssinatura.
	 * 
	 * @return hash da Política.
	 */
	public byte[] getHashArquivoPolitica() {
		// The stored array is returned as is, so a caller that modifies it alters the hash kept
		// here.
		return hashArquivoPolitica;
	}

	/**
	 * Seta o hash da PoliticadeAssinatura.
	 * 
	 * @param hashArquivoPolitica hash da Política.
	 */
	public void setHashArquivoPolitica(byte[] hashArquivoPolitica) {
		// The array reference is stored without copying. Later changes by the caller show up here.
		this.hashArquivoPolitica = hashArquivoPolitica;
	}

	/**
	 * Obtém uma PoliticaAssinatura configurada.
	 * 
	 * @return PoliticaAssinatura Política de Assinatura.
	 */
	public PoliticaAssinatura getPoliticaAssinatura() {
		return politicaAssinatura;
	}

	/**
	 * Seta a PoliticaAssinatura.
	 * 
	 * @param politicaAssinatura Política de Assinatura.
	 */
	public void setPoliticaAssinatura(PoliticaAssinatura politicaAssinatura) {
		// A null policy is accepted and skips the URL copy.
		this.politicaAssinatura = politicaAssinatura;
		if (this.politicaAssinatura != null) {
			// The URL is copied at this moment, so setUrlPublicacaoPolitica must be called first.
			// Changing the URL afterwards does not reach the policy, and if the URL is still unset
			// the policy receives null.
			this.politicaAssinatura.setUrlPolitica(urlPublicacaoPolitica);
		}
	}
}
