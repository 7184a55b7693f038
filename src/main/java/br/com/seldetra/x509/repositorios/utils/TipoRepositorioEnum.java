/*
 * Lists the four repository kinds that getTodosCertificados(TipoRepositorioEnum) uses to pick
 * which repository's certificates to return.
 */
package br.com.seldetra.x509.repositorios.utils;

import java.io.Serializable;

public enum TipoRepositorioEnum implements Serializable {
    
    PESSOAL,
    OUTROS,
    AC,
    RAIZ
    
    
}
