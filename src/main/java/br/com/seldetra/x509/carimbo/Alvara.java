package br.com.seldetra.x509.carimbo;

import br.com.seldetra.x509.carimbo.enums.BRyAtributosAlvara;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.excecoes.ExcecaoCertificadoAtributo;
import br.com.seldetra.x509.util.Mensagens;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1Set;

/**
 * A classe Alvara representa um atributo de alvará.
 * 
 * 
 */
public class Alvara extends X509CertificadoAtributo {

	/**
	 * O valor é o Delay.
	 */
	private double delay;
	/**
	 * O valor é o OffSet.
	 */
	private double offset;
	/**
	 * O valor é o MaxOffSet.
	 */
	private double maxOffset;
	/**
	 * Status do alvará.
	 */
	private String status;
	/**
	 * O valor é o MaxDelay.
	 */
	private double maxDelay;
	/**
	 * Próxima data de evento Leap Second
	 */
	private Date agendamentoLeapSecond;

	/**
	 * Cria uma nova instância de Alvara.
	 *
	 * @param atributos
	 *            os atributos codificados
	 * @throws ExcecaoCertificadoAtributo
	 */
	public Alvara(InputStream atributos) throws ExcecaoCertificadoAtributo {
		super(atributos);
		// Fields are filled here; an absent attribute leaves its field at 0.0 or null. A numeric
		// value that Double.parseDouble rejects throws NumberFormatException out of the
		// constructor.
		obterNomeAlgoritmoAssinatura();
	}

	/**
	 * Cria uma nova instância de Alvara.
	 *
	 * @param ccertificadoAtributo
	 * @throws ExcecaoCertificadoAtributo
	 */
	public Alvara(X509CertificadoAtributo ccertificadoAtributo) throws ExcecaoCertificadoAtributo {
		super(ccertificadoAtributo);
		obterNomeAlgoritmoAssinatura();
	}

	/**
	 * Obtém DELAY do alvará.
	 * 
	 * @return delay DELAY.
	 */
	public double getDelay() {
		return delay;
	}

	/**
	 * Obtém OFFSET do alvará.
	 * 
	 * @return offset.
	 */
	public double getOffset() {
		return offset;
	}

	/**
	 * Obtém MAXOFFSET do alvará.
	 * 
	 * @return maxOffset.
	 */
	public double getMaxOffset() {
		return maxOffset;
	}

	/**
	 * Obtém o status do alvará.
	 * 
	 * @return status do alvará.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Obtém MAXDELAY do alvará.
	 * 
	 * @return maxDelay MAXDELAY.
	 */
	public double getMaxDelay() {
		return maxDelay;
	}

	/**
	 * Obtém agendamento de evento LeapSecond
	 *
	 * @return the agendamentoLeapSecond
	 */
	public Date getAgendamentoLeapSecond() {
		return agendamentoLeapSecond;
	}

	/**
	 * Verifica se o atributo possui os dados de um alvará.
	 * 
	 * @return true, se delay, offset e maxOffset não forem zero e houver status.
	 */
	public boolean isAlvara() {
		// maxDelay and the leap second date are not required. Unset fields are 0.0, so a value
		// within 1e-7 of zero counts as missing.
		if ((!isNearZero(delay)) && (!isNearZero(offset)) && (!isNearZero(maxOffset)) && status != null) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the inherited hash array, so the two stay consistent.
		return 31 + Arrays.hashCode(hash);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Alvara) {
			Alvara certificado = (Alvara) obj;
			return Arrays.equals(hash, certificado.hash);
		}

		return false;
	}

	/**
	 * Verifica se o delay, offset ou MaxOffset está muito proximo de zero, pois
	 * devido a precisão do double/float não é encontrado com precisão o ZERO.
	 * 
	 * @param valor
	 *            valor a verificar
	 * @return true, se o delay, offset ou MaxOffset estiver muito proximo de
	 *         zero,
	 */
	private static boolean isNearZero(double valor) {
		// Example: 5e-8 counts as zero, 2e-7 does not.
		final double tolerance = 1e-7;
		if ((valor >= -tolerance) && (valor <= tolerance)) {
			return true;
		}
		return false;
	}

	/**
	 * Lê os atributos do alvará e preenche os campos correspondentes.
	 * 
	 * @throws ExcecaoCertificadoAtributo
	 */
	private void obterNomeAlgoritmoAssinatura() throws ExcecaoCertificadoAtributo {
		ASN1ObjectIdentifier objId;
		ASN1Set attrSet;
		final ASN1Sequence atributosAssinados = carregarChaveAutoridade();
		for (int i = 0; i < atributosAssinados.size(); i++) {
			// Each element must be a SEQUENCE of an OID and a SET, or a ClassCastException
			// follows. Only the first value of the set is read, unknown OIDs are skipped and a
			// repeated OID overwrites the earlier value.
			final ASN1Sequence attrAux = (ASN1Sequence) atributosAssinados.getObjectAt(i);
			objId = (ASN1ObjectIdentifier) attrAux.getObjectAt(0);
			attrSet = (ASN1Set) attrAux.getObjectAt(1);
			String oid = objId.getId();
			if (BRyAtributosAlvara.DELAY.getOID().equals(oid)) {
				delay = Double.parseDouble(attrSet.getObjectAt(0).toString());
			} else if (BRyAtributosAlvara.OFFSET.getOID().equals(oid)) {
				offset = Double.parseDouble(attrSet.getObjectAt(0).toString());
			} else if (BRyAtributosAlvara.MAX_OFFSET.getOID().equals(oid)) {
				maxOffset = Double.parseDouble(attrSet.getObjectAt(0).toString());
			} else if (BRyAtributosAlvara.MAX_DELAY.getOID().equals(oid)) {
				maxDelay = Double.parseDouble(attrSet.getObjectAt(0).toString());
			} else if (BRyAtributosAlvara.STATUS.getOID().equals(oid)) {
				status = attrSet.getObjectAt(0).toString();
			} else if (BRyAtributosAlvara.LEAP_SECOND.getOID().equals(oid)) {
				try {
					// An unreadable time leaves the date null instead of failing the whole
					// attribute.
					agendamentoLeapSecond = ((DERGeneralizedTime) attrSet.getObjectAt(0)).getDate();
				} catch (ParseException e) {
					// data inválida é ignorada
				}
			}
		}
	}

	/**
	 * Decodifica os atributos DER do alvará.
	 * 
	 * @return sequência de atributos.
	 * @throws ExcecaoCertificadoAtributo
	 */
	private ASN1Sequence carregarChaveAutoridade() throws ExcecaoCertificadoAtributo {
		ASN1Sequence atributosAssinados;
		ASN1InputStream decoder = null;
		decoder = new ASN1InputStream(atributos);
		try {
			// The top-level object must be a sequence; anything else throws ClassCastException,
			// which is not wrapped.
			atributosAssinados = (ASN1Sequence) decoder.readObject();
		} catch (IOException e) {
			throw new ExcecaoCertificadoAtributo(Mensagens.getInstance().getString("excecao.x509.certificado.atributo.alvara.leitura"),
					"excecao.x509.certificado.atributo.alvara.leitura", e);
		} finally {
			// Closing the decoder also closes atributos, so the stream can be decoded only once.
			IOUtils.closeQuietly(decoder);
		}
		return atributosAssinados;
	}

}
