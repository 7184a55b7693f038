package br.com.seldetra.hub.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Representa as políticas de assinatura CAdES cadastradas no gerenciador de políticas
 */
@Configuration
@ConfigurationProperties(prefix = "hub.cades.politica")
public class GerenciadorDePoliticasProperties {

	/**
	 * Prefixo no classpath dos arquivos das políticas (ex.: /static/politicas/). Vazio usa o
	 * padrão /static/politicas/.
	 */
	private String diretorio;

	private List<PoliticaDeAssinatura> politicasDeAssinatura;

	public String getDiretorio() {
		return diretorio;
	}

	public void setDiretorio(String diretorio) {
		this.diretorio = diretorio;
	}

	public List<PoliticaDeAssinatura> getPoliticasDeAssinatura() {
		return politicasDeAssinatura;
	}

	public void setPoliticasDeAssinatura(List<PoliticaDeAssinatura> politicasDeAssinatura) {
		this.politicasDeAssinatura = politicasDeAssinatura;
	}

	/**
	 * Representa uma política de assinatura: o perfil informado pelo cliente, o arquivo da
	 * política e a sua URL
	 */
	public static class PoliticaDeAssinatura {

		private String perfil;
		private String arquivo;
		private String url;

		public String getPerfil() {
			return perfil;
		}

		public void setPerfil(String perfil) {
			this.perfil = perfil;
		}

		public String getArquivo() {
			return arquivo;
		}

		public void setArquivo(String arquivo) {
			this.arquivo = arquivo;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

}
