package br.com.torlavia.assinatura.enums;

/**
 * 
 * Recursos para realizar diferentes processamentos de assinaturas digitais de acordo com a condição do assinador.
 *
 */
public enum AssinaturaDigitalCertificadoEnum {
	/**
	 * Certificado Raiz
	 */
	CERTIFICADO_RAIZ(1),
	
	/**
	 * CA
	 */
	CERTIFICADO_CA(2),
	
	/**
	 * Entidade Final
	 */
	CERTIFICADO_ENTIDADE_FINAL(3),
	
	/**
	 * Certificado de Assinatura Electrônica A1
	 */
	CERTIFICADO_ASSINATURA_ELETRONICA(4),
	
	/**
	 * A1 | Autoassinado
	 */
	CERTIFICADO_A1_AUTOASSINADO(5);
	
	/**
	 * Category codes run 1 to 5 in declaration order. No lookup from a code back to a constant
	 * exists here.
	 */
	private int categoria;
	
	AssinaturaDigitalCertificadoEnum(int categoria) {
	    this.categoria = categoria;
	}

  	public int getCategoria() {
  		return categoria;
  	}
}
