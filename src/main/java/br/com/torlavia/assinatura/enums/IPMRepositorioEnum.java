/*
 * Lists three repository kinds: PESSOAL, PKCS11 and ARQUIVO.
 */
package br.com.torlavia.assinatura.enums;

import java.io.Serializable;

public enum IPMRepositorioEnum implements Serializable{
	PESSOAL,
	PKCS11,
	ARQUIVO;
}
