/*
 * Parses an LPA ASN.1 SEQUENCE made of an optional INTEGER version, a SEQUENCE of PoliticaLPA
 * entries and a Time. The constructor keeps the position in index, so when the version is missing,
 * entries and time are read one element earlier. The getters and fromObject only expose or build
 * the same parsed fields.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Time;

/**
 * Estrutura SEQUENCE deste atributo
 * 
 *         <pre>
 *             EstruturaLPA ::= SEQUENCE {
 *             version   INTEGER OPTIONAL,
 *             entries   SEQUENCE OF PoliticaLPA,
 *             time      Time
 *             }
 *         </pre>
 *
 */
public final class EstruturaLPA {

	/**
	 * Stays 0 when the first element is not an INTEGER.
	 */
	private Integer version = 0;

	public final List<PoliticaLPA> entries;

	public final Time dataAtualizacao;

	public EstruturaLPA(final ASN1Sequence derSeq) {

		int index = 0;
		// If element 0 is not an INTEGER, getInstance throws, version is reset to 0 and index
		// stays 0. For example, [INTEGER 2, SEQ, Time] gives version 2, entries at 1 and time at
		// 2, while [SEQ, Time] gives version 0, entries at 0 and time at 1.
		try {
			final ASN1Integer vBasico = ASN1Integer.getInstance(derSeq.getObjectAt(0));
			version = vBasico.getValue().intValue();
			index = 1;
		} catch (final Exception e) {
			version = 0;
		}

		// The post-increment leaves index pointing at the Time element read below.
		final ASN1Sequence derSignerInfo = ASN1Sequence.getInstance(derSeq.getObjectAt(index++));
		entries = new ArrayList<PoliticaLPA>();
		for (final Enumeration<?> e = derSignerInfo.getObjects(); e.hasMoreElements();) {
			final Object obj = e.nextElement();

			PoliticaLPA entry;
			// Elements may already be PoliticaLPA objects or raw sequences. Any other type
			// raises IllegalArgumentException.
			if (obj instanceof PoliticaLPA) {
				entry = (PoliticaLPA) obj;
			} else if (obj instanceof ASN1Sequence) {
				entry = new PoliticaLPA((ASN1Sequence) obj);
			} else {
				throw new IllegalArgumentException(CmsMessages.createMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido",
						new Object[] { obj.getClass().toString() }));
			}
			entries.add(entry);
		}
		// Any element after the Time is ignored.
		dataAtualizacao = Time.getInstance(derSeq.getObjectAt(index));
	}

	private Time getDataAtualizacao() {
		return dataAtualizacao;
	}

	private List<PoliticaLPA> getEntries() {
		return entries;
	}

	private Integer getVersion() {
		return version;
	}

	/**
	 * Only an ASN1Sequence is accepted; any other object raises IllegalArgumentException with its
	 * class name.
	 */
	private static EstruturaLPA fromObject(final Object obj) {
		if (obj instanceof ASN1Sequence)
			return new EstruturaLPA((ASN1Sequence) obj);

		throw new IllegalArgumentException(CmsMessages.createMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido",
				new Object[] { obj.getClass().toString() }));
	}

}
