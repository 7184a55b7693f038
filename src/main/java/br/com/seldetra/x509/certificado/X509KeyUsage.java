/*
 * Holds the nine X.509 key usage flags as a boolean array, plus the list of KeyUsage constants for
 * the set flags in bit order. Per-bit getters read the array; hasKeyUsage and the indexed getters
 * read the list.
 */
package br.com.seldetra.x509.certificado;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class X509KeyUsage implements Serializable
{
	private static final long serialVersionUID = -5764511588985221910L;

	/**
	 * Kept as passed, not copied; a null argument becomes nine false flags.
	 */
	private final boolean[] bits;

	private final List<KeyUsage> usages = new ArrayList<KeyUsage>();

	/**
	 * A non-null array needs at least nine entries, since indexes 0 to 8 are read. Example: {true,
	 * true, false, ...} yields [DIGITAL_SIGNATURE, NON_REPUDIATION].
	 */
	public X509KeyUsage(boolean bits[])
	{
		this.bits = (bits != null) ? bits : new boolean[9];
		if (bits != null)
		{
			if (bits[0]) usages.add(KeyUsage.DIGITAL_SIGNATURE);
			if (bits[1]) usages.add(KeyUsage.NON_REPUDIATION);
			if (bits[2]) usages.add(KeyUsage.KEY_ENCIPHERMENT);
			if (bits[3]) usages.add(KeyUsage.DATA_ENCIPHERMENT);
			if (bits[4]) usages.add(KeyUsage.KEY_AGREEMENT);
			if (bits[5]) usages.add(KeyUsage.KEY_CERT_SIGN);
			if (bits[6]) usages.add(KeyUsage.CRL_SIGN);
			if (bits[7]) usages.add(KeyUsage.ENCIPHER_ONLY);
			if (bits[8]) usages.add(KeyUsage.DECIPHER_ONLY);
		}
	}

	public int getQuantidadeUsosChave()
	{
		return usages.size();
	}

	/**
	 * Returns the internal list itself, so a caller's changes also alter later hasKeyUsage and
	 * getUsoChave results.
	 */
	public List<KeyUsage> getUsosChave()
	{
		return usages;
	}

	public KeyUsage getUsoChave(int index)
	{
		if ((index > -1) && (index < usages.size()))
		{
			return usages.get(index);
		}
		return null;
	}

	public boolean hasKeyUsage(KeyUsage keyUsage)
	{
		return usages.contains(keyUsage);
	}

	public boolean hasKeyUsage(int keyUsage)
	{
		return usages.contains(KeyUsage.fromInt(keyUsage));
	}

	public boolean isDigitalSignature()
	{
		return bits[0];
	}

	public boolean isNotRepudiation()
	{
		return bits[1];
	}

	public boolean isKeyEncipherment()
	{
		return bits[2];
	}

	public boolean isDataEncipherment()
	{
		return bits[3];
	}

	public boolean isKeyAgreement()
	{
		return bits[4];
	}

	public boolean isKeyCertSign()
	{
		return bits[5];
	}

	public boolean isCRLSign()
	{
		return bits[6];
	}

	public boolean isEncipherOnly()
	{
		return bits[7];
	}

	public boolean isDecipherOnly()
	{
		return bits[8];
	}

}
