/*
 * Wraps one certificate repository and exposes its certificates as InformacaoCertificado objects.
 * The repository is either set directly or loaded from a PKCS#12 path or byte array through
 * RepositorioManager, and a load replaces any earlier repository. The certificate getters read it
 * on every call, so a repository must be in place first.
 */
package br.com.torlavia.assinatura.repositorio;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;

import java.util.ArrayList;
import java.util.List;

public class InformacaoRepositorio {
	private IRepositorio repositorio;
	
	public InformacaoRepositorio() {}
	
	public InformacaoRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}
	
	public IRepositorio getRepositorio() {
		return repositorio;
	}
	public void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}
	
	public void doLoadRepositorioArquivo(String caminho, String senha) throws Exception {
		this.repositorio = RepositorioManager.getRepositorioArquivo(caminho, senha);
	}
	
	public void doLoadRepositorioArquivo(byte[] conteudo, String senha) throws Exception {
		this.repositorio = RepositorioManager.getRepositorioArquivo(conteudo, senha);
	}
	
	public List<InformacaoCertificado> getAllCertificado() {
		List<InformacaoCertificado> certificados = new ArrayList<InformacaoCertificado>();
		// If getTodosCertificados fails, the error is printed and an empty list is returned; a
		// null repository throws NullPointerException instead.
		try {
			for (X509Certificado certificado : this.repositorio.getTodosCertificados()) {
				certificados.add(new InformacaoCertificado(certificado));
			}
		} catch (ExcecaoX509Repositorio e) {
			e.printStackTrace();
		}
		return certificados;
	}
	
	/**
	 * Builds the whole list twice, once for the size test and once to take the first entry;
	 * returns null when there are no certificates or reading failed.
	 */
	public InformacaoCertificado getCertificado() {
		if (this.getAllCertificado().size() > 0) {
			return this.getAllCertificado().get(0);
		}
		return null;
	}
}
