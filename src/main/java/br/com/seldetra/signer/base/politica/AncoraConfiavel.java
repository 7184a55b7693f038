package br.com.seldetra.signer.base.politica;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;

import java.util.HashSet;
import java.util.List;

/**
 * Armazena as ancoras confiáveis de uma política de assinatura.
 * Define o certificado raíz aceito pela política, assim como as 
 * políticas anteriores relacionadas a esse certificado. Esse tipo de
 * encadeamento é utilizado em caso de substituições de certificado onde
 * atributo assinados para suportar verificação de revogação podem ser perdidos.
 */
public class AncoraConfiavel {
	
	/**
	 * Mecanismo de cache local sobre certificados utilizados.
	 * Objetivo é reutilizar certificados evitando duplicações.
	 */
	private static CacheX509CertificadoEmMemoria cache = new CacheX509CertificadoEmMemoria();
	
	/**
	 * Certificado raiz aceito pela política de assinatura.
	 */
	private X509Certificado certificadoRaiz;
	
	/**
	 * Lista de oids de políticas anteriores relacionadas com esse certificado de uma 
	 * mesma raiz confiável.
	 */
	private List<String> politicasCertificadoAceitas;

	public X509Certificado getCertificadoRaiz() {
		return certificadoRaiz;
	}
	
	public void setCertificadoRaiz(X509Certificado certificadoRaiz) {
		// A null certificate throws here, because the key is read before anything else.
		final String chaveDeEntidade = certificadoRaiz.getChaveDeEntidade();
		X509Certificado retencao = cache.get(chaveDeEntidade);
		
		// The first certificate stored under a chaveDeEntidade wins. Later anchors with the same
		// key share that cached object, so the field may not be the argument passed in. The cache
		// is static and shared by all anchors.
		if(retencao == null){
			cache.put(chaveDeEntidade, certificadoRaiz);
		}
		this.certificadoRaiz = cache.get(chaveDeEntidade);
	}

	public List<String> getPoliticasCertificadoAceitas() {
		return politicasCertificadoAceitas;
	}

	public void setPoliticasCertificadoAceitas(List<String> politicaCertificadoAceitas) {
		this.politicasCertificadoAceitas = politicaCertificadoAceitas;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int hash = 1;
		hash = prime * hash + ((certificadoRaiz == null) ? 0 : certificadoRaiz.hashCode());
		hash = prime * hash + ((politicasCertificadoAceitas == null) ? 0 : new HashSet<String>(politicasCertificadoAceitas).hashCode());
		return hash;
	}
	
	@Override
	public boolean equals(Object objeto){
		if(!(objeto instanceof AncoraConfiavel)) return false;
		AncoraConfiavel outro = (AncoraConfiavel) objeto;
		
		boolean iguais = true;
		// Requires both anchors to have a non-null root and policy list. The lists compare without
		// regard to order: sizes must match and every entry of the other list must be present
		// here.
		iguais &= this.certificadoRaiz.equals(outro.certificadoRaiz);
		iguais &= this.politicasCertificadoAceitas.size() == outro.politicasCertificadoAceitas.size(); 
		iguais &= this.politicasCertificadoAceitas.containsAll(outro.politicasCertificadoAceitas);
		
		return iguais;
	}
	
}
