/*
 * Holds a signature algorithm together with a key size in bits, with value equality through equals
 * and hashCode. Only the signature algorithm is stored. The cipher-algorithm constructor, getter
 * and setter translate by enum position, so AlgoritmoCifragem and AlgoritmoAssinatura must list
 * corresponding constants in the same order.
 */
package br.com.seldetra.x509.util;

import java.math.BigInteger;

/**
 * Combinação do algortimo de assinatura e o tamanho da chave<br/>
 * 
 */
public class SuiteAssinatura {

	/**
	 * A cipher algorithm given to this class is kept here after translation.
	 */
	private AlgoritmoAssinatura algoritmoAssinatura;
	private BigInteger tamanhoChave;

	public SuiteAssinatura() {
	}

	public SuiteAssinatura(AlgoritmoAssinatura algoritmoAssinatura, BigInteger tamanhoChave) {
		this.algoritmoAssinatura = algoritmoAssinatura;
		this.tamanhoChave = tamanhoChave;
	}

	public SuiteAssinatura(AlgoritmoCifragem algoritmoCifragem, BigInteger tamanhoChave) {
		// The constant at ordinal 2 of AlgoritmoCifragem becomes AlgoritmoAssinatura.values()[2].
		// An ordinal past the end of AlgoritmoAssinatura throws ArrayIndexOutOfBoundsException.
		this.algoritmoAssinatura = AlgoritmoAssinatura.values()[algoritmoCifragem.ordinal()];
		this.tamanhoChave = tamanhoChave;
	}

	public AlgoritmoAssinatura getAlgoritmoAssinatura() {
		return algoritmoAssinatura;
	}

	public AlgoritmoCifragem getAlgoritmoCifragem() {
		return AlgoritmoCifragem.values()[algoritmoAssinatura.ordinal()];
	}

	public void setAlgoritmoAssinatura(AlgoritmoAssinatura algoritmoAssinatura) {
		this.algoritmoAssinatura = algoritmoAssinatura;
	}
	public void setAlgoritmoCifragem(AlgoritmoCifragem algoritmoCifragem) {
		this.algoritmoAssinatura = AlgoritmoAssinatura.values()[algoritmoCifragem.ordinal()];
	}

	public BigInteger getTamanhoChave() {
		return tamanhoChave;
	}

	public void setTamanhoChave(BigInteger tamanhoChave) {
		this.tamanhoChave = tamanhoChave;
	}
	
	@Override
	public String toString() {

		// Needs algoritmoAssinatura set, since getNome is called on it. A key size of 2048 yields
		// the name followed by ":2048 bits".
		StringBuilder sb = new StringBuilder(algoritmoAssinatura.getNome());
		sb.append(':');
		sb.append(getTamanhoChave());
		sb.append(" bits");

		return sb.toString();
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((algoritmoAssinatura == null) ? 0 : algoritmoAssinatura.hashCode());
		result = prime * result + ((tamanhoChave == null) ? 0 : tamanhoChave.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SuiteAssinatura other = (SuiteAssinatura) obj;
		if (algoritmoAssinatura != other.algoritmoAssinatura) {
			return false;
		}
		// Key sizes match when both are null or BigInteger.equals holds, which agrees with
		// hashCode.
		if (tamanhoChave == null) {
			if (other.tamanhoChave != null) {
				return false;
			}
		} else if (!tamanhoChave.equals(other.tamanhoChave)) {
			return false;
		}
		return true;
	}
}
