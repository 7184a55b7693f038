/*
 * Builds a list of certificate entries from an ASN.1 sequence, walking its elements in order. Each
 * element is either kept as an existing entry or parsed through the CertificateInfo constructor.
 * An empty sequence gives an empty list. A single element of any other type aborts the whole set
 * with a localized IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public final class CertificateSet {
	public final List<CertificateInfo> items = new ArrayList<CertificateInfo>();

	private CertificateSet(ASN1Sequence certificatesSequence) {
		Enumeration iterator = certificatesSequence.getObjects();
		
		while(iterator.hasMoreElements() == true)
		{
			Object rawItem = iterator.nextElement();
			CertificateInfo item = null;
			
			if (rawItem instanceof CertificateInfo)
				item = (CertificateInfo)rawItem;
			else if (rawItem instanceof ASN1Sequence)
				item = new CertificateInfo((ASN1Sequence)rawItem);
			else
			{
				CmsMessages mensagens = CmsMessages.createMessages();
				throw new IllegalArgumentException(mensagens.getString(
					"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
			}
			
			this.items.add(item);
		}
	}

	/**
	 * Returns an existing set as it is, parses a sequence, and throws otherwise; a null reference
	 * fails with NullPointerException at getClass.
	 */
	public static CertificateSet getInstance(Object reference) {
		if (reference instanceof CertificateSet)
			return (CertificateSet)reference;

		if (reference instanceof ASN1Sequence)
			return new CertificateSet((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private List<CertificateInfo> getItems()
	{
		return this.items;
	}
}
