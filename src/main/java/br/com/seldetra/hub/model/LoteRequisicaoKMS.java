package br.com.seldetra.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lote de hashes enviado ao KMS para a geração das assinaturas PKCS#1.
 */
public class LoteRequisicaoKMS {

	/** "true": o KMS codifica o algoritmo (DigestInfo) junto ao hash antes de cifrar. **/
	private String codificarAlgoritmo;

	private String aplicacao;

	private String descricao;

	private List<Hash> hashes;

	public LoteRequisicaoKMS() {
		this.hashes = new ArrayList<Hash>();
	}

	public String getCodificarAlgoritmo() {
		return codificarAlgoritmo;
	}

	public void setCodificarAlgoritmo(String codificarAlgoritmo) {
		this.codificarAlgoritmo = codificarAlgoritmo;
	}

	public String getAplicacao() {
		return aplicacao;
	}

	public void setAplicacao(String aplicacao) {
		this.aplicacao = aplicacao;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public List<Hash> getHashes() {
		return hashes;
	}

	public void setHashes(List<Hash> hashes) {
		this.hashes = hashes;
	}

}
