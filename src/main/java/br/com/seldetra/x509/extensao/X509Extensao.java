/*
 * Holds one certificate extension as an OID, its raw value bytes and a criticality flag. Equality
 * and hashing cover all three, so extensions can be compared and kept in hash-based collections.
 */
package br.com.seldetra.x509.extensao;

import java.io.Serializable;
import java.util.Arrays;

public class X509Extensao implements Serializable {

	private static final long serialVersionUID = -2408400207945196762L;
	
	private final String oid;
	private final byte[] valor;
	private final boolean critica;
	
	public X509Extensao(final String oid, final byte[] valor, final boolean critica){
		// The OID is interned, so equal OID strings share one instance.
		this.oid = oid.intern();
		this.valor = valor;
		this.critica = critica;
	}
	
	public String getOid() {
		return oid;
	}
	
	public byte[] getValor() {
		return valor;
	}
	
	public boolean ehcritica() {
		return critica;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (critica ? 1231 : 1237);
		result = prime * result + ((oid == null) ? 0 : oid.hashCode());
		// Hash and equality read the array's contents, so two extensions with equal bytes in
		// distinct arrays match, and writing into the array later changes the hash.
		result = prime * result + Arrays.hashCode(valor);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		X509Extensao other = (X509Extensao) obj;
		if (critica != other.critica)
			return false;
		if (oid == null) {
			if (other.oid != null)
				return false;
		} else if (!oid.equals(other.oid))
			return false;
		if (!Arrays.equals(valor, other.valor))
			return false;
		return true;
	}
}
