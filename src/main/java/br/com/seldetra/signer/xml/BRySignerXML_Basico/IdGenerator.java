package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe responsável por gerar IDs para cada tipo de elemento.
 */

public class IdGenerator {

	public String lastId;
	/**
	 * newSignId returns the current value and then increments; the other IDs use signCounter - 1
	 * to match it. With counter 3 and suffix batch 2: "Sign-3-2", then "ObjectId-3-2". Calling
	 * them before newSignId gives the previous number, for example "ObjectId-0".
	 */
	public int signCounter = 1;
	public int timestampCounter = 1;
	public boolean hasSuffix;
	public boolean isSignatureIdFormat;
	public int batch = 1;

	/**
	 * Valor máximo do número aleatório usado nos IDs gerados
	 */
	public static final int MAX_RANDOM = 100000000;

	/**
	 * Instancia um novo IdGenerator com um inicializador sign
	 *
	 * @param signCounter Valor inicial do contador de assinaturas
	 */
	public IdGenerator(int signCounter) {
		this.signCounter = signCounter;
		this.timestampCounter = 1;
		this.hasSuffix = false;
		this.isSignatureIdFormat = true;
	}

	/**
	 * With a null id, isSignatureIdFormat stays false, so every generated ID is random.
	 */
	public IdGenerator(int signCounter, int batch, String id) {
		this.signCounter = signCounter;
		this.batch = batch;

		if (id != null) {
			this.hasSuffix = true;
			this.isSignatureIdFormat = this.isSignatureId(id);
		}
	}

	/**
	 * Gera um novo ID de objeto
	 *
	 * @return ID de objeto baseado no ultimo sign e o ObjectId-
	 */
	public final String newObjectId() {
		if (!this.isSignatureIdFormat) {
			// The double prints in scientific form at or above 10^7, for example
			// "ObjectId-5.0123456E7". Uniqueness is not checked.
			return "ObjectId-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "ObjectId-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "ObjectId-" + (this.signCounter - 1);
		}
	}

	/**
	 * Gera um ID para o elemento de referencia
	 *
	 * @return ID de RefElement baseado no ultimo sign e o RefElement-
	 */
	public final String newRefElementId() {
		if (!this.isSignatureIdFormat) {
			return "RefElement-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "RefElement-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "RefElement-" + (this.signCounter - 1);
		}
	}

	/**
	 * Gera um novo ID de RefSignProp
	 *
	 * @return o novo ID de RefSignProp
	 */
	private String newRefSignPropId() {
		if (!this.isSignatureIdFormat) {
			return "RefSignProp-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "RefSignProp-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "RefSignProp-" + (this.signCounter - 1);
		}
	}

	private String newSignId() {
		if (!this.isSignatureIdFormat) {
			return "Sign-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "Sign-" + (this.signCounter++) + "-" + this.batch;
		} else {
			return "Sign-" + (this.signCounter++);
		}
	}

	private String newSignatureValueId() {
		if (!this.isSignatureIdFormat) {
			return "SignatureValueID-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "SignatureValueID-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "SignatureValueID-" + (this.signCounter - 1);
		}
	}

	private String newSigPropertiesId() {
		if (!this.isSignatureIdFormat) {
			return "SigProperties-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "SigProperties-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "SigProperties-" + (this.signCounter - 1);
		}
	}

	private String newQualPropertiesId() {
		if (!this.isSignatureIdFormat) {
			return "QualProperties-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "QualProperties-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			return "QualProperties-" + (this.signCounter - 1);
		}
	}

	/**
	 * Same value as newSigPropertiesId, but also stored for getLastId.
	 */
	private String nextSigPropertiesId() {
		if (!this.isSignatureIdFormat) {
			this.lastId = "SigProperties-" + (Math.random() * MAX_RANDOM);
			return this.lastId;
		}
		if (this.hasSuffix) {
			this.lastId = "SigProperties-" + (this.signCounter - 1) + "-" + this.batch;
		} else {
			this.lastId = "SigProperties-" + (this.signCounter - 1);
		}
		return this.lastId;
	}

	private String getLastId() {
		return this.lastId;
	}

	/**
	 * Uses the current signCounter, not minus 1. With counter 4: "CarimboTempo-4-1", then
	 * "CarimboTempo-4-2".
	 */
	private String newCarimboTempoId() {
		if (!this.isSignatureIdFormat) {
			return "CarimboTempo-" + Math.random() * MAX_RANDOM;
		}
		if (this.hasSuffix) {
			return "CarimboTempo-" + this.signCounter + "-" + this.batch + "-" + (this.timestampCounter++);
		} else {
			return "CarimboTempo-" + this.signCounter + "-" + (this.timestampCounter++);
		}
	}

	/**
	 * The next timestamp ID gets sequence 2.
	 */
	private void startTimestampSequence() {
		this.timestampCounter = 2;
	}

	private static boolean isSignatureId(String id) {
		// find with a $ anchor accepts any prefix, so "x-Sign-5" matches. "Sign-5-2" matches the
		// batch pattern.
		Pattern p = Pattern.compile("Sign-[\\d]+$");
		Pattern pBatch = Pattern.compile("Sign-[\\d]+-[\\d]+$");
		Matcher m = pBatch.matcher(id);
		Matcher m2 = p.matcher(id);
		if (m.find() || m2.find()) {
			return true;
		}
		return false;
	}
}
