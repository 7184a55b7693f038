package br.com.seldetra.signer.base.verificacao.atributos;

import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

/**
 * Armazena dados da requisição de verificação realizada.
 */
public class ContextoVerificacao {
		
	/**
	 * ICP Brasil mode starts off, while chain and revocation checks start on.
	 */
	private boolean modoICPBrasil;
	private boolean verificarCadeia = true;
	private boolean verificarRevogacao = true;
	
	private String[] acNaoConfiaveis;
	private String[] ac_confiaveis;
	
	//lista de verificadores privados passados para realizar OCSP/LCR em certificados específicos.
	private String[] acsConfiaveis;
	
	/**
	 * The array is stored as given, without a copy.
	 */
	public void setAcNaoConfiaveis(String[] acNaoConfiaveis) {
		this.acNaoConfiaveis = acNaoConfiaveis;
	}
	
	/**
	 * Lista de ACs não confiáveis.
	 */
	public void setACsNaoConfiaveis(List<X509Certificado> acnc) {
		// A null or empty list clears the array. A null entry leaves a null slot at the same
		// index, so positions match the input list.
		if(acnc==null || acnc.isEmpty()) 
			acNaoConfiaveis = null;
		else {
			acNaoConfiaveis = new String[acnc.size()];
			for (int i = 0; i < acNaoConfiaveis.length; i++) 
				if(acnc.get(i)!=null)
					acNaoConfiaveis[i] = acnc.get(i).getChaveDeEntidade();					
		}
	}
	
	public String[] getAcNaoConfiaveis() {
		return acNaoConfiaveis;
	}

	public void setConfiaveis(String[] ac_confiaveis) {
		this.ac_confiaveis = ac_confiaveis;
	}
	
	public void setACsConfiaveis(String[] ac_confiaveis) {
		this.acsConfiaveis = ac_confiaveis;
	}

	/**
	 * Adiciona verificar de certificados a serem verificados(OCSP e LCR).
	 */
	public void setConfiaveis(List<X509Certificado> modeloCertificados) {
		if(modeloCertificados==null || modeloCertificados.isEmpty()) 
			ac_confiaveis = null;
		else {
			acsConfiaveis = new String[modeloCertificados.size()];
			// A null certificate leaves a null slot at its index, keeping positions aligned with
			// the input list.
			for (int i = 0; i < acsConfiaveis.length; i++) 
				if(modeloCertificados.get(i)!=null)					
					acsConfiaveis[i] = modeloCertificados.get(i).getChaveDeEntidade();					
		}
	}
	
	public String[] getConfiaveis() {
		return ac_confiaveis;
	}
	
	public String[] getACsConfiaveis() {
		return acsConfiaveis;
	}

	//define se a verificação será em modo ICP Brasil
	public void setModoICPBrasil(boolean modoIcpBr) {
		this.modoICPBrasil = modoIcpBr;
	}
	
	public boolean isModoICPBrasil() {
		return modoICPBrasil;
	}
	
	//se igual a true realiza a verificação da cadeia do certificado do signatário incluindo certificado raiz.
	public void setVerificarCadeia(boolean verCadeia) {
		this.verificarCadeia = verCadeia;
	}
	
	public boolean isVerificarCadeia() {
		return verificarCadeia;
	}
	
	//se igual a true realiza a a verificação da validade da cadeia para cada certificado da lista de certificados verificados
	public void setVerificarRevogacao(boolean verificarRevogacao) {
		this.verificarRevogacao = verificarRevogacao;
	}

	public boolean isVerificarRevogacao() {
		return this.verificarRevogacao;
	}
}
