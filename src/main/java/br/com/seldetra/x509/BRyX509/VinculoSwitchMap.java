/*
 * Builds, once at class initialisation, a table mapping the ordinal of each
 * TipoVinculoCertificadoAtributo constant to a switch case number: HASH_CERT is 1, HASH_PUB_KEY is
 * 2, ISSUER_SERIAL is 3 and SUBJECT is 4.
 */
package br.com.seldetra.x509.BRyX509;

import br.com.seldetra.x509.certificado.atributo.TipoVinculoCertificadoAtributo;

//CSOFF: HideUtilityClassConstructor
/**
 * Mapeia os ordinais de {@link TipoVinculoCertificadoAtributo} para os casos de um switch
 *
 */
public final class VinculoSwitchMap {

	/**
	 * One slot per ordinal from values().length. Any constant not named below reads 0, which
	 * matches no case from 1 to 4.
	 */
	public static final int[] $SwitchMap$br$com$bry$x509$certificado$atributo$TipoVinculoCertificadoAtributo = new int[TipoVinculoCertificadoAtributo.values().length];

	static {
		// Each write is guarded separately, so a NoSuchFieldError for one missing constant is
		// swallowed and the other three entries are still filled.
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
