package br.com.seldetra.signer.base.enums;

/**
 * Perfis de assinatura. Os nomes dos perfis PBAD e ETSI são os mesmos de
 * {@link br.com.seldetra.comuns.status.enums.PerfilEnum}; cada grupo fica contíguo na ordem de declaração.
 */
public enum Perfil {

	// Perfis CMS
	BASICA,

	CADEIA,

	CADEIA_LCR,

	CARIMBO,

	COMPLETA,

	// Perfis PBAD
	ADRB,

	ADRT,

	ADRV,

	ADRC,

	ADRA,

	// Perfis ETSI
	ETSI_B,

	ETSI_T,

	ETSI_LT,

	ETSI_LTA;

	/**
	 * @return <i>true</i> para os perfis CMS (BASICA a COMPLETA).
	 */
	public boolean isBasica() {
		return ordinal() >= BASICA.ordinal() && ordinal() <= COMPLETA.ordinal();
	}

	/**
	 * @return <i>true</i> para os perfis das políticas ICP-Brasil (ADRB a ADRA).
	 */
	public boolean isPBAD() {
		return ordinal() >= ADRB.ordinal() && ordinal() <= ADRA.ordinal();
	}

	/**
	 * @return <i>true</i> para os perfis ETSI (ETSI_B a ETSI_LTA).
	 */
	public boolean isETSI() {
		return ordinal() >= ETSI_B.ordinal() && ordinal() <= ETSI_LTA.ordinal();
	}
}
