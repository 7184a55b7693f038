/*
 * Keeps signature policies in memory, keyed by OID.
 */
package br.com.seldetra.signer.base.politica.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import java.util.List;

public class CachePAEmMemoria extends CacheEmMemoria<String, PoliticaAssinatura> {

	public CachePAEmMemoria(){
	
	}
	
	/**
	 * A null list gives an empty cache, and null entries are skipped.
	 */
	public CachePAEmMemoria(List<PoliticaAssinatura> listaPoliticas) {
		if (listaPoliticas != null) {
			for (PoliticaAssinatura pa : listaPoliticas) {
				if (pa != null) this.put(pa.getOid(), pa);
			}
		}
	}

}
