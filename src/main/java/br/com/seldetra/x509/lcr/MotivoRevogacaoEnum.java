/*
 * Lists revocation reasons, each with a numeric code and a textual name. Message keys are built
 * from the constant's name to fetch localized descriptions through Mensagens, which toString also
 * uses.
 */
package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.util.Mensagens;

public enum MotivoRevogacaoEnum {
	UNSPECIFIED(0, "unspecified"),
	KEY_COMPROMISE(1, "keyCompromise"),
	CA_COMPROMISE(2, "cACompromise"),
	AFFILIATION_CHANGED(3, "affiliationChanged"),
	SUPERSEDED(4, "superseded"),
	CESSATION_OF_OPERATION(5, "cessationOfOperation"),
	CERTIFICATE_HOLD(6, "certificateHold"),
	REMOVE_FROM_CRL(8, "removeFromCRL"),
	PRIVILEGE_WITHDRAWN(9, "privilegeWithdrawn"),
	AA_COMPROMISE(10, "aACompromise");
	
	private int valor;
	private String nome;
	
	private MotivoRevogacaoEnum(int valor, String nome) {
		this.valor = valor;
		this.nome = nome;
	}
	
	@Override
	public final String toString() {
		return name() + ": " + getDescricao();
	}
		
	public static MotivoRevogacaoEnum getMotivoRevogacaoEnumPorValor(int valor) {
		// Codes below 0 or above the number of constants (10) return null at once. Code 7 passes
		// this check but matches no constant, so it also yields null.
		if(valor < 0 || valor > values().length) {
			return null;
		}
		for(MotivoRevogacaoEnum m : values()) {
			if(m.valor == valor) {
				return m;
			}
		}
		return null;
	}
	
	public static MotivoRevogacaoEnum getMotivoRevogacaoEnumPorChave(final String nome) {
		if(nome == null) {
			return null;
		}
		for(MotivoRevogacaoEnum m : values()) {
			// Matching is exact and case-sensitive: "keyCompromise" finds KEY_COMPROMISE, while
			// "KeyCompromise" finds nothing.
			if(m.nome.equals(nome)) {
				return m;
			}
		}
		return null;
	}
	
	public final String getChave() {
		return "x509.lcr.motivorevogacao." + name().toLowerCase();
	}
	
	public final String getChaveDescricao() {
		// For KEY_COMPROMISE this gives "x509.lcr.motivorevogacao.key_compromise.descricao", which
		// getDescricao looks up.
		return "x509.lcr.motivorevogacao." + name().toLowerCase() + ".descricao";
	}
	
	public final String getNome() {
		return nome;
	}
	
	public final int getValor() {
		return valor;
	}
	
	public final String getDescricao() {
		return Mensagens.getInstance().getString(getChaveDescricao());
	}
}
