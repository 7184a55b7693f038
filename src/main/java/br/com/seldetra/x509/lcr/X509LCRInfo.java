package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.lcr.cache.UteisCache;

import java.util.Date;

/**
 * Classe que informa esquematicamente a respeito da LCR de um certificado digital.
 */
public class X509LCRInfo {

	/**
	 * This summarises an LCR together with a file name. Equality uses only chaveAutoridade and
	 * numeroSerial.
	 */
	private String nomeArquivo;
	private String chaveAutoridade;
	private String numeroSerial;
	private Date dataPublicacao;
	private Date dataAtualizacao;
	
	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public X509LCRInfo() {
		
	}
	
	/**
	 * Construtor de classe.
	 */
	public X509LCRInfo(String nome, X509LCR lcr) {
		this.nomeArquivo = nome;
		// With a null lcr, only nomeArquivo is set.
		if (lcr != null) {
			chaveAutoridade = UteisCache.getChaveLCR(lcr);
			numeroSerial = UteisCache.getNumeroLCR(lcr).toString();
			// dataAtualizacao holds the LCR's next update date, not the time it was last
			// refreshed.
			dataAtualizacao = lcr.getDataProximaAtualizacao();
			dataPublicacao = lcr.getDataPublicacao();
		}
	}

	/**
	 * Retorna o nome do arquivo.
	 * @return nomeArquivo - String com o nome do arquivo
	 */
	public String getNomeArquivo() {
		return nomeArquivo;
	}

	/**
	 * Define o nome do arquivo.
	 * @param nomeArquivo - String
	 */
	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	/**
	 * Retorna a data de publicação da LCR.
	 * @return dataPublicacao - Date com a data de publicação
	 */
	public Date getDataPublicacao() {
		return dataPublicacao;
	}

	/**
	 * Define a data de publicação da LCR.
	 * @param dataPublicacao - Date 
	 */
	public void setDataPublicacao(Date dataPublicacao) {
		this.dataPublicacao = dataPublicacao;
	}

	/**
	 * Retorna a data de próxima atualização da LCR.
	 * @return dataAtualizacao - Date com a data de próxima atualização
	 */
	public Date getDataAtualizacao() {
		return dataAtualizacao;
	}

	/**
	 * Define a data de próxima atualização da LCR.
	 * @param dataAtualizacao - Date 
	 */
	public void setDataAtualizacao(Date dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}

	/**
	 * Retorna a chave de autoridade que emitiu a LCR.
	 * @return chaveAutoridade - String com a chave da autoridade
	 */
	public String getChaveAutoridade() {
		return chaveAutoridade;
	}

	/**
	 * Define a chave de autoridade que emitiu a LCR.
	 * @param chaveAutoridade - String
	 */
	public void setChaveAutoridade(String chaveAutoridade) {
		this.chaveAutoridade = chaveAutoridade;
	}

	/**
	 * Retorna o número serial da LCR.
	 * @return numeroSerial - String com o número serial da LCR
	 */
	public String getNumeroSerial() {
		return numeroSerial;
	}

	/**
	 * Define o número serial da LCR.
	 * @param numeroSerial - String
	 */
	public void setNumeroSerial(String numeroSerial) {
		this.numeroSerial = numeroSerial;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash is built from the same two fields as equals, so equal objects hash alike.
		int result = 1;
		result = prime * result + ((chaveAutoridade == null) ? 0 : chaveAutoridade.hashCode());
		result = prime * result + ((numeroSerial == null) ? 0 : numeroSerial.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof X509LCRInfo)){
			return false;
		}
		X509LCRInfo outro = (X509LCRInfo) obj;
		// The comparison is case-sensitive, unlike X509LCR.equals. nomeArquivo and the dates are
		// ignored, so two files holding the same LCR compare equal.
		if (chaveAutoridade == null) {
			if (outro.chaveAutoridade != null)
				return false;
		} else if (!chaveAutoridade.equals(outro.chaveAutoridade))
			return false;
		if (numeroSerial == null) {
			if (outro.numeroSerial != null)
				return false;
		} else if (!numeroSerial.equals(outro.numeroSerial))
			return false;
		return true;
	}
}
