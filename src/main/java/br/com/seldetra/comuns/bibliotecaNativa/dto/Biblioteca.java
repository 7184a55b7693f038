/*
 * Holds one native library's name and a loaded flag, which the loader checks to skip a repeat load
 * and sets only after a successful load.
 */
package br.com.seldetra.comuns.bibliotecaNativa.dto;

import java.io.Serializable;

public final class Biblioteca implements Serializable {
    
    private static final long serialVersionUID = 0x1L;
    
    /**
     * On Linux the loader drops the first three characters before loading, so a shorter name fails
     * there.
     */
    private String nome;
    
    private boolean carregada;

    public Biblioteca() { }

    public final String getNome() {
        return nome;
    }

    public final void setNome( final String nome ) {
        this.nome = nome;
    }

    public final boolean isCarregada() {
        return carregada;
    }

    public final void setCarregada( final boolean carregada ) {
        this.carregada = carregada;
    }
    
    
    
}
