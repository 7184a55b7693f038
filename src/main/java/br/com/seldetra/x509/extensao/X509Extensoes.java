/*
 * Collects extensions in a map keyed by OID, so adding a second extension with the same OID
 * replaces the first. Lookup is by OID or by position. Position follows the map's iteration order,
 * not the order of insertion.
 */
package br.com.seldetra.x509.extensao;

import br.com.seldetra.x509.extensao.excecoes.ExcecaoExtensaoInvalida;
import br.com.seldetra.x509.extensao.excecoes.ExcecaoExtensaoPosicaoInvalida;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class X509Extensoes implements Serializable {
	
	private static final long serialVersionUID = -5234828896112585313L;
	private final Map<String, X509Extensao> extensoes = new HashMap<String, X509Extensao>();
	
	
	public int getQuantidadeDeExtencoes() {
		return size();
	}
	
	public X509Extensao getExtencaoPeloOID(final String oid) {
		return extensoes.get(oid);
	}
	
	public void adcionarExtencao(final X509Extensao extensao) throws ExcecaoExtensaoInvalida {
		add(extensao);
	}
	
	/**
	 * A null extension is ignored without error, while one whose OID is null is refused with
	 * ExcecaoExtensaoInvalida.
	 */
	public void add(final X509Extensao extensao) throws ExcecaoExtensaoInvalida {
		if (extensao != null) {
			if (extensao.getOid() != null)
				extensoes.put(extensao.getOid(), extensao);
			else
				throw new ExcecaoExtensaoInvalida();
		}
	}
	
	public void add(final String oid, final byte[] valor, final boolean critica) throws ExcecaoExtensaoInvalida {
		add(new X509Extensao(oid, valor, critica));
	}

	public int size() {
		return extensoes.size();
	}
	
	/**
	 * Returns the map's live key set, whose iteration order also decides what get(int) returns.
	 */
	public Set<String> getOIDsExtensoes() {
		return extensoes.keySet();
	}
	
	public X509Extensao get(final int posicao) throws ExcecaoExtensaoPosicaoInvalida {
		if (posicao < 0)
			throw new ExcecaoExtensaoPosicaoInvalida("Não são permitidas posições inferiores a zero!");
		// Walks the keys counting from zero. With two extensions, positions 0 and 1 return them
		// and position 2 falls through to the exception below.
		int i = 0;
		for (final String extensao : getOIDsExtensoes())
			if (posicao == i++)
				return extensoes.get(extensao);
		throw new ExcecaoExtensaoPosicaoInvalida("Posição maior que o número de extenções!");
	}

}
