/*
 * Value holder for two revocation-check requirements from a signature policy, one for the end
 * entity and one for the certification authority. equals and hashCode compare the two fields one
 * by one.
 */
package br.com.seldetra.signer.base.politica;

import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;

/**
 * Encapsula os requisitos de revogação definidos por uma PA.
 */
public class RequisitoRevogacaoCertificado {

	private VerificacaoEstadoRevogacao requisitoRevogacaoEntidadeFinal;
	
	private VerificacaoEstadoRevogacao requisitoRevogacaoAutoridadeCertificado;

	public VerificacaoEstadoRevogacao getRequisitoRevogacaoEntidadeFinal() {
		return requisitoRevogacaoEntidadeFinal;
	}

	public void setRequisitoRevogacaoEntidadeFinal(VerificacaoEstadoRevogacao requisitoRevogacaoEntidadeFinal) {
		this.requisitoRevogacaoEntidadeFinal = requisitoRevogacaoEntidadeFinal;
	}

	public VerificacaoEstadoRevogacao getRequisitoRevogacaoAutoridadeCertificado() {
		return requisitoRevogacaoAutoridadeCertificado;
	}

	public void setRequisitoRevogacaoAutoridadeCertificado(
			VerificacaoEstadoRevogacao requisitoRevogacaoAutoridadeCertificado) {
		this.requisitoRevogacaoAutoridadeCertificado = requisitoRevogacaoAutoridadeCertificado;
	}
	
	@Override
	public boolean equals(Object objeto){
		if(!(objeto instanceof RequisitoRevogacaoCertificado)) return false;
		RequisitoRevogacaoCertificado outro = (RequisitoRevogacaoCertificado) objeto;
		
		boolean iguais = true;
		
		// A null field matches only a null field in the other object; otherwise the enum's equals
		// decides, and both fields must agree.
		if(this.requisitoRevogacaoAutoridadeCertificado == null){
			iguais &= (outro.requisitoRevogacaoAutoridadeCertificado == null);
		} else {
			iguais &= this.requisitoRevogacaoAutoridadeCertificado.equals(outro.requisitoRevogacaoAutoridadeCertificado);
		}
		
		if(this.requisitoRevogacaoEntidadeFinal == null){
			iguais &= (outro.requisitoRevogacaoEntidadeFinal == null);
		} else {
			iguais &= this.requisitoRevogacaoEntidadeFinal.equals(outro.requisitoRevogacaoEntidadeFinal);
		}
		
		return iguais;
	}
	
	@Override
	public int hashCode() {
		// Multiplies the authority ordinal by ten and adds the end-entity ordinal, using -10 and
		// -1 for nulls; e.g. authority ordinal 2 with a null end entity gives 20 - 1 = 19, and
		// both null give -11. Equal objects hold the same constants, so they get equal hashes.
		int hash = 0;
		
		if(this.requisitoRevogacaoAutoridadeCertificado == null){
			hash -= 10;
		} else {
			hash += 10 * this.requisitoRevogacaoAutoridadeCertificado.ordinal();
		}
		
		if(this.requisitoRevogacaoEntidadeFinal == null){
			hash -= 1;
		} else {
			hash += this.requisitoRevogacaoEntidadeFinal.ordinal();
		}
		return hash;
	}
	
}
