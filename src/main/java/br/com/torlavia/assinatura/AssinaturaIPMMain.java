/*
 * Opens a PKCS#12 keystore file at a fixed path through a file repository and takes its first
 * certificate. It prints that certificate's formatted subject common name, the CPF read by
 * wrapping it in X509CertificadoICPBrasil, and the full X509Certificate text, or a message when
 * the keystore holds no certificates.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.FileInputStream;

public class AssinaturaIPMMain {

	public static void main(String[] args) throws Exception {
		FileInputStream is = new FileInputStream("C:/temp/certificado/test_java.p12");

		IRepositorio repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, is, "<keystore-password>");

		// Only the first certificate in the repository is used, even when the keystore holds
		// several.
		if (repositorio.getTodosCertificados().size() > 0) {
			X509Certificado certificado = repositorio.getTodosCertificados().get(0);

			System.out.println(certificado.getAssuntoCNFormatado());

			X509CertificadoICPBrasil icp = new X509CertificadoICPBrasil(certificado);

			System.out.println(icp.getCPF());

			System.out.println(certificado.getX509Certificate().toString());
		} else {
			System.out.println("Nenhum certificado identificado!");
		}

	}
}
