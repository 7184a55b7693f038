/*
 * Builds two lookup tables, filled once when the class is initialised, that turn the ordinal of an
 * AlgoritmoAssinatura or TipoVinculoCertificadoAtributo constant into a small case number for a
 * switch. Each table is sized by values().length, so every ordinal is a valid index. The signature
 * table numbers ten constants 1 to 10 and the link-type table numbers four constants 1 to 4, while
 * any other ordinal reads 0.
 */
package br.com.seldetra.x509.BRyX509;

import br.com.seldetra.x509.certificado.atributo.TipoVinculoCertificadoAtributo;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;

//CSOFF: HideUtilityClassConstructor
/**
 * Mapeia os ordinais de {@link AlgoritmoAssinatura} (combinação de algoritmo de criptografia e algoritmo de hashing, como SHA256withRSA)
 * e de {@link TipoVinculoCertificadoAtributo} para os casos de um switch.
 *
 */
public final class AssinaturaSwitchMap {

	/**
	 * Blank final with no initialiser here, so the static block must assign it exactly once, and
	 * it does so before its four entries are written.
	 */
	public static final int[] $SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo;
	/**
	 * Example: if SHA256_WITH_RSA_ENCRYPTION has ordinal k, entry k holds 6, so a switch on this
	 * table at alg.ordinal() reaches case 6. A constant not listed below keeps the default 0,
	 * which matches no case from 1 to 10 and falls to the default branch.
	 */
	public static final int[] $SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura = new int[AlgoritmoAssinatura.values().length];

	static {
		// Each write sits in its own try, so a NoSuchFieldError for one missing constant leaves
		// only that entry at 0 and the remaining writes still run.
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA1_WITH_ECDSA_ENCRYPTION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA224_WITH_ECDSA_ENCRYPTION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA224_WITH_RSA_ENCRYPTION.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA256_WITH_ECDSA_ENCRYPTION.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA384_WITH_ECDSA_ENCRYPTION.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA384_WITH_RSA_ENCRYPTION.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA512_WITH_ECDSA_ENCRYPTION.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoAssinatura[AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		// The array is created here, giving the blank final its single assignment, and the four
		// writes below depend on this running first.
		$SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo = new int[TipoVinculoCertificadoAtributo.values().length];
		try {
			$SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo[TipoVinculoCertificadoAtributo.HASH_CERT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo[TipoVinculoCertificadoAtributo.HASH_PUB_KEY.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo[TipoVinculoCertificadoAtributo.ISSUER_SERIAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo[TipoVinculoCertificadoAtributo.SUBJECT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}

}
//CSON: HideUtilityClassConstructor
