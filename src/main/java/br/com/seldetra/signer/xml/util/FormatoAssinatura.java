/*
 * Enumerates the three XML signature formats: enveloped, enveloping and detached.
 */
package br.com.seldetra.signer.xml.util;

public enum FormatoAssinatura {
	ENVELOPED, ENVELOPING, DETACHED;
}
