package br.com.seldetra.signer.base.lpa.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.LPA;

/**
 * Cache das LPAs em memória, por padrão de assinatura. Usado quando o cache em arquivo não pode ser criado.
 */
public class CacheLPAEmMemoria extends CacheEmMemoria<Padrao, LPA> {

	public CacheLPAEmMemoria() {
	}
}
