package br.com.seldetra.signer.xml.util;

/**
 * Where the Signature element is placed: beside the signed node or as the document root.
 */
public enum PosicaoNodoSignature {

    /*
     * Junto ao nodo assinado.
     */
    NODO_ASSINADO,

    /*
     * Como nodo raiz.
     */
    NODO_RAIZ;
    
}
