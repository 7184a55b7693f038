package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Static helpers that derive cache keys and CRL numbers. Keys are uppercase hex SHA-1 of the
 * DER-encoded issuer name.
 */
public class UteisCache {

	private UteisCache() {

	}

	/**
	 * Recupera o número da LCR, caso o campo CRL number tenha retornado nulo então
	 * é obtido o número composto por [ano, dia do mês, mês, hora e minuto da
	 * publicação, em GMT e sem preenchimento com zeros].
	 * 
	 * @return BigInteger número da crl.
	 */
	public static BigInteger getNumeroLCR(X509LCR crl) {
		if (crl == null) {
			return null;
		}
		BigInteger numeroLCR = crl.getNumeroLCR();
		if (numeroLCR == null) {
			Date dataNumeroLCR = crl.getDataPublicacao();
			// Fields are read in GMT, so the fallback number does not depend on the default time
			// zone.
			Calendar calendarioTemp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendarioTemp.setTime(dataNumeroLCR);
			int ano = calendarioTemp.get(Calendar.YEAR);
			int dia = calendarioTemp.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, so January contributes 0 to the number.
			int mes = calendarioTemp.get(Calendar.MONTH);
			int hora = calendarioTemp.get(Calendar.HOUR_OF_DAY);
			int mimuto = calendarioTemp.get(Calendar.MINUTE);
			// The order is year, day, month, hour, minute, each without zero padding, so the digit
			// count varies.
			String chaveLCRTemp = String.valueOf(ano) + String.valueOf(dia) + String.valueOf(mes) + String.valueOf(hora) + String.valueOf(mimuto);
			numeroLCR = new BigInteger(chaveLCRTemp);
		}
		return numeroLCR;
	}

	/**
	 * Recupera a chave do DN do certificado. Esta chave é uma representação
	 * Hexadecimal de um SHA-1, do Issuer Name contido no certificado.
	 * 
	 * @param x509Certificado
	 * @return DN Hexadecimal
	 */
	public static String getChaveDN(X509Certificado x509Certificado) {
		try {
			return calcularHexHash(new ByteArrayInputStream(x509Certificado.getX509Certificate().getIssuerX500Principal().getEncoded()));
		} catch (ExcecaoX509UtilCalcularHash e) {
			// Returns null on failure, while the CRL overload returns an empty string.
			return null;
		}
	}

	/**
	 * Recupera a chave do DN da lcr. Esta chave é uma representação Hexadecimal de
	 * um SHA-1, do Issuer Name contido na lcr.
	 * 
	 * @param lcr
	 * @return DN Hexadecimal
	 */
	public static String getChaveDN(X509LCR lcr) {
		try {
			return calcularHexHash(new ByteArrayInputStream(lcr.getX509crl().getIssuerX500Principal().getEncoded()));
		} catch (ExcecaoX509UtilCalcularHash e) {
			// The empty string makes the cache constructor skip this CRL with a warning.
			return "";
		}
	}

	/**
	 * Recupera a chave da lcr: a chave da autoridade ou, se ausente, a
	 * representação Hexadecimal de um SHA-1 do Issuer Name contido na crl.
	 * 
	 * @param lcr
	 * @return chave da lcr
	 */
	public static String getChaveLCR(X509LCR lcr) {
		// The authority key takes precedence, and the issuer-name hash is used only when it is
		// null. The same issuer can therefore be keyed in either form.
		String chaveLCR = lcr.getChaveDaAutoridade();
		if (chaveLCR == null) {
			chaveLCR = UteisCache.getChaveDN(lcr);
		}
		return chaveLCR;
	}

	/**
	 * Calcula um hash do InputStream utilizando SHA-1, em blocos de 256k, e
	 * retorna a sua representação em hexadecimal maiúsculo.
	 * 
	 * @param inputStream
	 *            dados do cálculo.
	 */
	private static String calcularHexHash(InputStream inputStream) throws ExcecaoX509UtilCalcularHash {
		return new String(Hex.encode(calcularHash(inputStream))).toUpperCase();
	}

	/**
	 * Calcula um hash do InputStream utilizando SHA-1, em blocos de 256k.
	 * 
	 * @param inputStream
	 *            dados do cálculo.
	 * @return hash calculado dos dados
	 */
	private static byte[] calcularHash(InputStream inputStream) throws ExcecaoX509UtilCalcularHash {
		byte[] resp = null;
		Digest digest = new SHA1Digest();
		int tamanhoDoBuffer = 256 * 1024;
		
		try {
			// For a ByteArrayInputStream this is the remaining length, so empty input throws
			// instead of hashing zero bytes.
			if (inputStream.available() > 0) {
				byte[] bufferDeLeitura = new byte[tamanhoDoBuffer];
				int numeroDeBytesLidos = 0;
				while (-1 != (numeroDeBytesLidos = inputStream.read(bufferDeLeitura))) {
					digest.update(bufferDeLeitura, 0, numeroDeBytesLidos);
				}
				// SHA-1 yields 20 bytes, which calcularHexHash turns into 40 hex characters.
				resp = new byte[digest.getDigestSize()];

				digest.doFinal(resp, 0);
			} else {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}
		} catch (Exception excecao) {
			throw new ExcecaoX509UtilCalcularHash(excecao);
		}
		return resp;
	}
}
