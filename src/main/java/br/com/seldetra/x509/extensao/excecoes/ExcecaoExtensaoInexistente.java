/*
 * Signals that expected extensions are absent and carries a list of their OIDs next to the usual
 * key, details, parameters and cause. No constructor takes the OIDs, so they are added after
 * construction with setExtensoes or addExtensao. Callers then read them by list or by position.
 */
package br.com.seldetra.x509.extensao.excecoes;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ExcecaoExtensaoInexistente extends ExcecaoExtensao {

	private static final long serialVersionUID = 1180999719235751237L;

	private static final String chavePadrao = "excecao.x509.extensao.inexistente";
	
	private final List<ASN1ObjectIdentifier> extensoes = new ArrayList<ASN1ObjectIdentifier>();

	public ExcecaoExtensaoInexistente() {
		super(chavePadrao);
	}

	public ExcecaoExtensaoInexistente(final String chave) {
		super(chave);
	}

	public ExcecaoExtensaoInexistente(final String chave, final Object... params) {
		super(chave, params);
	}

	public ExcecaoExtensaoInexistente(final String chave, final String detalhes) {
		super(chave, detalhes);
	}

	public ExcecaoExtensaoInexistente(final String chave, final String detalhes,
			final Throwable causa) {
		super(chave, detalhes, causa);
	}

	public ExcecaoExtensaoInexistente(final String chave, final Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoExtensaoInexistente(final String chave, final Throwable causa,
			final Object... params) {
		super(chave, causa, params);
	}

	public ExcecaoExtensaoInexistente(final Throwable causa) {
		super(chavePadrao, causa);
	}
	
	/**
	 * Appends each given OID to the existing list instead of replacing it, so two calls keep both
	 * batches. A null list throws NullPointerException in the loop.
	 */
	public void setExtensoes(final List<ASN1ObjectIdentifier> extensoes) {
		for (ASN1ObjectIdentifier extensao : extensoes)
			this.extensoes.add(extensao);
	}
	
	public void addExtensao(final ASN1ObjectIdentifier extensao) {
		this.extensoes.add(extensao);
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes to it are seen by this exception.
	 */
	public List<ASN1ObjectIdentifier> getExtensoes() {
		return extensoes;
	}
	
	/**
	 * Positions that are negative or at least the list size yield null instead of throwing.
	 */
	public ASN1ObjectIdentifier getExtensao(final int posicao) {
		if (posicao > -1 && posicao < extensoes.size())
			return extensoes.get(posicao);
		return null;
	}

}
