package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

/**
 * Entrada de uma politica:
 * Validade: Data de inicio (Time)
 * Data de fim (Time),
 * Data de Revogação (Time, opcional),
 * Oid do documento
 * Url de publicação
 * Algoritmo de Hash usado para calcular o hash da politica (recuperado via oid);
 * Hash da Política.
 */
public final class EntradaPolitica {

	/** Validade. */

	public final TimeRange validade;

	/** Data de revogação. */

	public Time dataRevogacao;

	/** Oid da politica. */

	public final DERObjectIdentifier oidPolitica;

	/** URL de publicação. */

	public final DERIA5String urlPolitica;

	/** Hash de politica. */

	public final OtherHashAlgAndValue hashPolitica;

	/**
	 * construtor da classe.
	 * 
	 * @param seq
	 *            seq
	 */
	EntradaPolitica(final ASN1Sequence seq) {
		int seqObject = 0;

		validade = TimeRange.getInstance(seq.getObjectAt(seqObject));
		seqObject++;

		try {
			dataRevogacao = Time.getInstance(seq.getObjectAt(seqObject));
			seqObject++;
		} catch (final Exception e) {
			// não possui dataRevogação.
		}

		oidPolitica = DERObjectIdentifier.getInstance(seq.getObjectAt(seqObject));
		seqObject++;
		urlPolitica = DERIA5String.getInstance(seq.getObjectAt(seqObject));
		seqObject++;
		hashPolitica = OtherHashAlgAndValue.getInstance(seq.getObjectAt(seqObject));
	}

	/**
	 * Método que retorna Object.
	 * 
	 * @param o
	 *            Object
	 * @return EntradaPolitica
	 */
	private static EntradaPolitica fromObject(final Object o) {
		final EntradaPolitica t;

		if (o instanceof EntradaPolitica) {
			t = (EntradaPolitica) o;
		} else {
			if (o instanceof ASN1Sequence) {
				t = new EntradaPolitica((ASN1Sequence) o);
			} else {
				throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", o.getClass().toString()));
			}
		}

		return t;
	}

	/**
	 * Método que retorna a politica do Hash.
	 * 
	 * @return OtherHashAlgAndValue
	 */
	private OtherHashAlgAndValue getHashPolitica() {
		return hashPolitica;
	}

	/**
	 * Método que retorna o DERObjectIdentifier.
	 * 
	 * @return DERObjectIdentifier
	 */
	private DERObjectIdentifier getOidPolitica() {
		return oidPolitica;
	}

	/**
	 * Método que retorna a url da politica.
	 * 
	 * @return DERIA5String
	 */
	private DERIA5String getUrlPolitica() {
		return urlPolitica;
	}

	/**
	 * Método que retorna a data de revogação.
	 * 
	 * @return Time
	 */
	@SuppressWarnings("unused")
	private Time getDataRevogacao() {
		return dataRevogacao;
	}

	/**
	 * Método que retorna a validade da politica.
	 * 
	 * @return TimeRange
	 */
	private TimeRange getValidade() {
		return validade;
	}
}
