/*
 * Decodes an ASN.1 TimedEntries sequence into an optional version, a list of PoliticaLPA entries
 * and a Time, reading the elements in order in the constructor. fromObject accepts either an
 * existing instance or a raw sequence.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.Time;

/**
 * <pre>
 * TimedEntries ::= SEQUENCE {
 *             version       INTEGER OPTIONAL,
 *             timeEntries   SEQUENCE OF PoliticaLPA,
 *             indexTime     Time }
 * </pre>
 *
 */


		public final class TimedEntries {


			/**
			 * Stays 0 when the sequence does not start with an INTEGER.
			 */
			private Integer version = 0;

			public final List<PoliticaLPA> entries;

			public final Time time;
			/**
			 * Construtor a partir de um {@link ASN1Sequence}
			 *
			 * @param seq
			 */
			public TimedEntries(ASN1Sequence seq) {
				int i = 0;
				try{
					// If element 0 is not an INTEGER, getInstance throws, and both version and i
					// stay 0. So [INTEGER 1, SEQ, Time] reads the entries at index 1 and the time
					// at 2, while [SEQ, Time] reads them at 0 and 1.
					version = DERInteger.getInstance(seq.getObjectAt(0)).getValue().intValue();
					i++;
				}catch(Exception e){
					version = 0;
				}
				ASN1Sequence timeEntries = ASN1Sequence.getInstance(seq.getObjectAt(i++));
				entries = new ArrayList<PoliticaLPA>();

				Enumeration<?> e = timeEntries.getObjects();
				while (e.hasMoreElements()) {
					Object obj = e.nextElement();

					PoliticaLPA signPolicyInfo;
					// Elements that are already PoliticaLPA are kept as they are, and raw
					// sequences are decoded. Any other type throws IllegalArgumentException with a
					// localized message.
					if (obj instanceof PoliticaLPA) {
						signPolicyInfo = (PoliticaLPA) obj;
					} else if (obj instanceof ASN1Sequence) {
						signPolicyInfo = new PoliticaLPA((ASN1Sequence)obj);
					} else
						throw new IllegalArgumentException(
								CmsMessages.getCmsMessages()
								.getString("excecao.signer.cades.instaciaObjeto.desconhecido",obj.getClass().toString()));
					entries.add(signPolicyInfo);

				}
				// The time is read from the element right after the entries. Any elements after it
				// are not read.
				time = Time.getInstance(seq.getObjectAt(i));
			}

			private static TimedEntries fromObject(Object obj) {
				if (obj instanceof TimedEntries)
					return (TimedEntries) obj;
				else if (obj instanceof ASN1Sequence)
					return new TimedEntries((ASN1Sequence) obj);
				else
					throw new IllegalArgumentException(
							CmsMessages.getCmsMessages()
							.getString("excecao.signer.cades.instaciaObjeto.desconhecido",obj.getClass().toString()));
			}

			private Time getTime() {
				return time;
			}

			private List<PoliticaLPA> getEntries() {
				return entries;
			}

			private Integer getVersion() {
				return version;
			}

		}
