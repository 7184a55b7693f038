/*
 * Validates one CMS-signed file at a fixed path and prints the CPF from the certificate of the
 * first signature found.
 */
package br.com.torlavia.assinatura.exemplo;

import br.com.torlavia.assinatura.InformacaoAssinatura;
import br.com.torlavia.assinatura.ValidaAssinaturaDigitalCms;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;

public class AssinaturaCMSValidacao {
	
	public static void main(String[] args) throws Exception {
		
		AssinaturaDigitalArquivo arquivo = new AssinaturaDigitalArquivo();
		arquivo.setPathEntrada("C://assinadoCMS.txt");
		ValidaAssinaturaDigitalCms valida = new ValidaAssinaturaDigitalCms();
		valida.addArquivo(arquivo);
		valida.doProcessaVerificacao();
		// The signature list is read only after doProcessaVerificacao has run on the added file.
		InformacaoAssinatura inf = valida.getAssinaturas().get(0);
		System.out.println(inf.getCertificado().getCPF());
	}
	
}
