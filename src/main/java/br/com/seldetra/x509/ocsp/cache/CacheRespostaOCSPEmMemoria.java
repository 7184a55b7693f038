package br.com.seldetra.x509.ocsp.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.bouncycastle.ocsp.SingleResp;

/**
 * Classe concreta para o cache em memória para respostas do OCSP.
 */
public class CacheRespostaOCSPEmMemoria extends CacheEmMemoria<String, RespostaOCSPBasica> {
	
	/**
	 * Constructor para gerar o cache vazio.
	 */
	public CacheRespostaOCSPEmMemoria() {
		super();
	}
	

	/**
	 * Construtor do cache.
	 * @param listaDeRespostas Lista com as respostas OCSP que serão cacheadas.
	 */
	public CacheRespostaOCSPEmMemoria(List<RespostaOCSP> listaDeRespostas) {
		
		// Each list entry goes through adicionarResposta, so entries that cannot be processed are
		// skipped without stopping construction.
		for (RespostaOCSP respostaOCSP : listaDeRespostas) {
			adicionarResposta(respostaOCSP);
		}
	}
		
	
	/**
	 * Adiciona uma resposta OCSP ao cache.
	 * 
	 * @param respostaOCSP Resposta OCSP que será cacheada.
	 */
	public void adicionarResposta(RespostaOCSPBasica respostaOCSP) {	
		
		try {
			// Only the first single response keys the entry. A null response or an empty response
			// array throws here, and the response is silently left out of the cache.
			SingleResp singleResp = respostaOCSP.getBasicOCSPResp().getResponses()[0];
			// The key is the SHA-1 hash of the DER-encoded CertID, so lookups must hash the CertID
			// the same way.
			String hashCertId = X509Util.calcularHashString(AlgoritmoHash.SHA1, 
						singleResp.getCertID().toASN1Object().getEncoded());
			put(hashCertId, respostaOCSP);
		}
		catch(Exception e) {
			// Respostas que não puderem ser processadas não são cacheadas.
		}
	}
}
