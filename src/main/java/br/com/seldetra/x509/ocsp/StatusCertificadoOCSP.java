/*
 * Per-certificate OCSP verdict that RespostaIndividual derives from each entry's status.
 */
package br.com.seldetra.x509.ocsp;

public enum StatusCertificadoOCSP {
    VALIDO, REVOGADO, DESCONHECIDO;
}
