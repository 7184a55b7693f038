package br.com.seldetra.comuns.status.enums;

/**
 * A1 to A4 and S1 to S4 differ by where keys are stored, and T3 and T4 belong to timestamping.
 * DESCONHECIDO stands for any certificate that fits no other class.
 */
public enum TipoCertificadoEnum {

	/**
	 * Certificado A1 sendo que tal certificado contém chaves armazenadas em
	 * disquete, disco rígido e outros meios similares.
	 */
	A1,

	/**
	 * Certificado A2 sendo que tal certificado contém chaves armazenadas em
	 * cartões inteligentes, tokens ou outros dispositivos de hardware criptográfico do tipo cert-store.
	 */
	A2,

	/**
	 * Certificado A3 sendo que tal certificado possuem chaves geradas e armazenadas 
	 * em hardware criptográfico do tipo cert-store como cartões inteligentes, tokens ou outros cert-stores pertencentes a AC. 
	 * As chaves podem ter propriedades que não permitam a sua cópia ou exportação.
	 * Dessa forma, o controle e a segurança, desses certificados é maior, permitindo maior garantia de integridade e irretratabilidade.
	 */
	A3,

	/**
	 * Certificado A4 sendo que tal certificado possuem chaves geradas e armazenadas
	 * em hardware criptográfico do tipo cert-store como cartões inteligentes, tokens ou outros cert-stores
	 * pertencentes a AC.
	 */
	A4,

	/**
	 * Certificado S1 sendo que tal certificado possuem chaves armazenadas em disco rígido ou mídias similares.
	 */
	S1,
	
	/**
	 * Certificado S2 sendo que tal certificado possuem chaves armazenadas em repositório protegido por senha, cifrado por software.
	 */
	S2,
	
	/**
	 * Certificado S3 sendo que tal certificado possuem chaves armazenadas em repositórios de alta segurança, como os HSM.
	 */
	S3,
	
	/**
	 * Certificado S4 sendo que tal certificado possuem chaves armazenadas em repositórios protegidos por Hardware criptográfico tais como cartões inteligentes ou HSM.
	 */
	S4,

	/**
	 * Certificado T3 de carimbo do tempo do usuário final
	 */
	T3,

	/**
	 * Certificado T4 de carimbo do tempo da autoridade carimbadora
	 */
	T4,
	
	/**
	 * Certificado AC
	 */
	AC,

	/**
	 * Certificado A_CF - e-SAT
	 */
	A_CF_E_SAT,

	/**
	 * Certificado não reconhecido.
	 */
	DESCONHECIDO;
}
