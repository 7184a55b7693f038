/*
 * Holds the list of PKCS#12 certificates read from configuration keys under the pkcs12 prefix,
 * each entry pairing a signatario with a diretorio string. Spring Boot creates the outer object
 * and each CertificadoPkcs12 through their no-argument constructors and fills them through the
 * setters, so both constructors and the setters must stay public.
 */
package br.com.seldetra.hub.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Representa o conjunto de certificados digitais cadastrados no gerenciador de
 * certificados PKCS#12
 */
@Configuration
@ConfigurationProperties(prefix = "pkcs12")
public class GerenciadorDeCertificadosPkcs12Properties {

	/**
	 * Stays null until configuration binding, the constructor or the setter supplies a list, and
	 * the getter hands that same list back.
	 */
	private List<CertificadoPkcs12> certificados;

	public GerenciadorDeCertificadosPkcs12Properties() {
	}

	public GerenciadorDeCertificadosPkcs12Properties(List<CertificadoPkcs12> certificados) {
		this.certificados = certificados;
	}

	public List<CertificadoPkcs12> getCertificados() {
		return certificados;
	}

	public void setCertificados(List<CertificadoPkcs12> certificados) {
		this.certificados = certificados;
	}

	/**
	 * Representa o objeto certificado digital com suas propriedades
	 */
	public static class CertificadoPkcs12 {

		private String signatario;
		private String diretorio;

		public CertificadoPkcs12() {
		}

		public CertificadoPkcs12(String signatario, String diretorio) {
			this.signatario = signatario;
			this.diretorio = diretorio;
		}

		public String getSignatario() {
			return signatario;
		}

		public void setSignatario(String signatario) {
			this.signatario = signatario;
		}

		public String getDiretorio() {
			return diretorio;
		}

		public void setDiretorio(String diretorio) {
			this.diretorio = diretorio;
		}

	}

}
