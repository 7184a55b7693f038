/*
 * Holds an ordered list of NomeNodo entries and reads them back by index. Each entry is added
 * either from an id alone or from a name plus an id. getNodo returns the name for NOME-type
 * entries and the id otherwise, while toString prints the id and falls back to the name.
 */
package br.com.seldetra.signer.xml.util;

import br.com.seldetra.signer.xml.util.interno.NomeNodo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfiguracaoNodo implements Serializable {

    private static final long serialVersionUID = -38745362850880961L;

    private List<NomeNodo> nodos = new ArrayList<NomeNodo>();

    public void addIDNodo(String id) {
	this.nodos.add(new NomeNodo(id));
    }

    public void addNomeNodo(String nome, String id) {
	this.nodos.add(new NomeNodo(nome, id));
    }
    
    /**
     * Any exception yields null instead of propagating. For example, index 3 on a two-entry list
     * returns null.
     */
    public String getNodo(int index) {
	try {
	    NomeNodo no = this.nodos.get(index);
	    return (no.tipo == NomeNodo.Tipo.NOME) ? no.nome : no.id;
	} catch (Exception e) {
	    return null;
	}
    }

    public NomeNodo getNomeNodo(int index) {
	return this.nodos.get(index);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public String getIDNodo(int index) {
	if (index < this.nodos.size()) {
	    return this.nodos.get(index).id;
	} else {
	    return null;
	}
    }

    public int getQuantidadeNodos() {
	return this.nodos.size();
    }
    
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("[");
	for(NomeNodo nn: this.nodos) {
	    // A comma follows every entry, so two entries a and b print as [a,b,].
	    sb.append((nn.id != null) ? nn.id : nn.nome);
	    sb.append(",");
	}
	sb.append("]");
	return sb.toString();
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public int getQuantidadeIdsNodos() {
	return this.nodos.size();
    }
    
    public void setNodos(List<NomeNodo> nodos) {
	// Keeps the caller's list by reference, so later changes the caller makes to that list show up
	// here.
	this.nodos = nodos;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public void setIdsNodos(List<String> idNodos) {
	// Builds a new list of id-only entries and discards all earlier entries.
	ArrayList<NomeNodo> nn = new ArrayList<NomeNodo>();

	for(String idNodo: idNodos) {
	    nn.add(new NomeNodo(idNodo));
	}
	this.nodos = nn;
    }


}
