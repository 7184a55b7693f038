/*
 * Lists X.509 certificates from the repositories given by RepositorioManager, keeping only those
 * that pass the configured filters (CPF or CNPJ, validity, hash). getAllCertificados merges PKCS11
 * tokens, when enabled, with the personal store, skipping personal entries already found, and
 * sorts by subject ignoring case. getAllCertificadosJSON adds to each entry a status code and a
 * message from getStatusCertificado and getMensagensCertificado. The setters must run before
 * listing, since each call reads the fields as they are then.
 */
package br.com.torlavia.assinatura.certificado;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.torlavia.assinatura.enums.IPMRepositorioEnum;
import br.com.torlavia.assinatura.repositorio.RepositorioManager;
import br.com.torlavia.assinatura.util.StringUtils;
import br.com.torlavia.assinatura.util.SystemLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;

public class  CertificadoManager {
	
	/**
	 * The empty string means no filter; the filters compare with equals(""), so a null here would
	 * fail.
	 */
	private String filtroCPF = "";
	private String filtroCNPJ = "";
	private boolean somenteValido=false;
	/**
	 * Minimum days before expiry; a valid certificate expiring sooner gets status 3.
	 */
	private int qtdDiasValido = 0;
	private boolean buscaCertificadoTokens=false;
	/**
	 * When not empty, only the certificate whose getHash equals this value is kept.
	 */
	private String hash = "";
	
	
	public void setFiltroCPF(String filtroCPF) {
		this.filtroCPF = filtroCPF;
	}
	
	public void setFiltroCNPJ(String filtroCNPJ) {
		this.filtroCNPJ = filtroCNPJ;
	}
	
	public void setSomenteValido(boolean somenteValido) {
		this.somenteValido = somenteValido;
	}
	
	public void setQtdDiasValido(int qtdDiasValido) {
		this.qtdDiasValido = qtdDiasValido;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
	public void setBuscaCertificadoTokens(boolean buscaCertificadoTokens) {
		this.buscaCertificadoTokens = buscaCertificadoTokens;
	}
	
	public String getFiltroCPF() {
		return this.filtroCPF;
	}
	
	public String getFiltroCNPJ() {
		return this.filtroCNPJ;
	}
	
	public boolean isSomenteValido() {
		return this.somenteValido;
	}
	
	public int getQtdDiasValido() {
		return this.qtdDiasValido;
	}
	
	public String getHash() {
		return this.hash;
	}
	
	public boolean isBuscaCertificadoTokens() {
		return this.buscaCertificadoTokens;
	}
	

	public List<InformacaoCertificado> getAllCertificados() { 
		List<InformacaoCertificado> certificados = new ArrayList<InformacaoCertificado>();
		
		// todos os certificados de repositórios pkcs11
		if (isBuscaCertificadoTokens()) 
			certificados.addAll(getAllCertificados(IPMRepositorioEnum.PKCS11));
		
		
		List<InformacaoCertificado> certPessoal = getAllCertificados(IPMRepositorioEnum.PESSOAL);
		// não adicionar certificados já existentes por certificados em tokens
		if (certificados.size() > 0) {
			for (InformacaoCertificado infCert : certPessoal) {
				if (!certificados.contains(infCert))
					certificados.add(infCert);
			}
		} else {
			// adiciona todos certificados existentes no pessoal
			certificados.addAll(certPessoal);
		}
		
		doOrdenaCertificado(certificados);
		return certificados;
	}
	
	public JSONArray getAllCertificadosJSON() {
		JSONArray retorno = new JSONArray();
		
		List<InformacaoCertificado>certificados = getAllCertificados();
		for (int i=0;i<certificados.size();i++) {
			InformacaoCertificado certificado = certificados.get(i);
			
			HashMap<String,String> hash = certificado.toHashMap();
			// The status goes in as text: "1" valid, "2" invalid, "3" expiring within
			// qtdDiasValido days.
			hash.put("status", String.valueOf(getStatusCertificado(certificado))); 
			hash.put("mensagem", getMensagensCertificado(certificado));
			retorno.put(hash);
		}
		return retorno;
	}
	
	
	/**
	 * Validity is checked first, so an invalid certificate is 2 whatever its days left. Example:
	 * qtdDiasValido 30 and 10 days left gives 3; 40 days left gives 1.
	 */
	public int getStatusCertificado(InformacaoCertificado certificado) {
		// SE CERTIFICADO NÃO ESTÁ VÁLIDO, NÃO PODE CARREGÁ-LO
		if (!certificado.isValido()) {
			return 2; // CERT INVÁLIDO
		}
		else { // VERIFICA SE CERTIFICADO VENCE MENOR QUE O 
			// INTERVALO MINIMO
			if (certificado.getQuantidadeDiasExpirar() < getQtdDiasValido()) 
				return 3; 
			else 
				return 1; // sucesso
		}
	}
	
	public String getMensagensCertificado(InformacaoCertificado certificado) { 
				
			List<String> mensagens = new ArrayList<String>();
			// Status 1 matches no case, so the message is empty.
			switch (getStatusCertificado(certificado)) {
					case 2: mensagens.add("O certificado selecionado está expirado");
						break;
					case 3: mensagens.add("O certificado selecionado expira em "+certificado.getQuantidadeDiasExpirar()+" dia(s).");
						break; 
			}  
			String mensagem = ""; 
			// The switch adds at most one message, so this comma join returns it unchanged.
			for (String msg : mensagens) {
				if (mensagem.equals("")) {
					mensagem+=msg;		
				} else
					mensagem+= ","+msg;	 	 
		    } 
			return mensagem;
		}
	
	
	public List<InformacaoCertificado> getAllCertificados(IPMRepositorioEnum tipoRepositorio) {
		List<InformacaoCertificado> certificados = new ArrayList<InformacaoCertificado>();
		
		// With no repository for this type, an empty list is returned and nothing is logged.
		IRepositorio repositorio = RepositorioManager.getInstance().getRepositorio(tipoRepositorio); 
		 
	 	
		if (repositorio == null) 
			return certificados;
		
		
		try {
			for (X509Certificado x509Certificado: repositorio.getTodosCertificados()) {
				InformacaoCertificado wsCertificado = new InformacaoCertificado(x509Certificado, tipoRepositorio);
				
				// seguem critérios que pode adicionar o certificado
				if (getPodeAdicionar(wsCertificado))
					certificados.add(wsCertificado);
			}	
		} catch (Exception ex) {
			// Certificates collected before the exception are still returned, so the list can be
			// partial.
			SystemLog.log("Erro ao buscar certificados do repositório: (Tipo: "+tipoRepositorio+") "+ex.getMessage(), Level.WARNING);
			return certificados;
		}
		
		return certificados;
	}
	
	/**
	 * With no filter set, every certificate passes. With only a CPF filter, a company certificate
	 * goes to the CNPJ branch and fails because that filter is empty. A natural-person certificate
	 * that fails the CPF check is rejected without trying the CNPJ.
	 */
	private boolean getPodeAdicionarCPFCNPJ(InformacaoCertificado certificado) {
		// verifica os certificados em relação ao CPF ou CNPJ
		boolean filtrouCPF = !getFiltroCPF().equals("");
		boolean filtrouCNPJ = !getFiltroCNPJ().equals("");
		
		if (!filtrouCPF && !filtrouCNPJ)
			return true;
		else 
			if (filtrouCPF && certificado.isPessoaFisica()) { 
				if (StringUtils.isContido(getFiltroCPF(), certificado.getCPF()))
					return true;
			} else { // FILTRANDO CNPJ
				if (filtrouCNPJ && certificado.isPessoaJuridica()) { 
					if (StringUtils.isContido(getFiltroCNPJ(), certificado.getCNPJ()))
						return true;
				}
			}
		return false;
	}
	
	/**
	 * Filters apply in order (CPF/CNPJ, validity, hash), and the first failure rejects the
	 * certificate.
	 */
	public boolean getPodeAdicionar(InformacaoCertificado certificado) {
		// primeiro filtra por meio do CPFCNPJ
		if (!getPodeAdicionarCPFCNPJ(certificado))
			return false;
			
		// segundo filtra por meio do somente valido
		if (isSomenteValido()) {
			if (!certificado.isValido())
				return false;
		}
			
		// terceiro filtra por meio do hash
		if (!getHash().equals("")) {
			if (!certificado.getHash().equals(getHash()))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Applies none of the instance filters and does not sort; every entry is tagged ARQUIVO. On an
	 * exception, the entries read so far are returned.
	 */
	public static List<InformacaoCertificado> getAllCertificadosFromRepositorioArquivo(RepositorioArquivo repositorio) {
		List<InformacaoCertificado> certificados = new ArrayList<InformacaoCertificado>(); 
		 
		try {
			for (X509Certificado x509Certificado: repositorio.getTodosCertificados()) {
				InformacaoCertificado wsCertificado = new InformacaoCertificado(x509Certificado, IPMRepositorioEnum.ARQUIVO);
				certificados.add(wsCertificado);
			}	
		} catch (Exception ex) {
			SystemLog.log("Erro ao buscar certificados do repositório: "+ex.getMessage(), Level.WARNING);
			return certificados;
		}
		
		return certificados;
	 }
		
		
	
	private void doOrdenaCertificado(List<InformacaoCertificado> certificados) {
		
		// Sorting is in place on the caller's list, by subject ignoring case; equal subjects keep
		// their order because Collections.sort is stable.
		Collections.sort(certificados, new Comparator<InformacaoCertificado>() { 
			@Override
			public int compare(InformacaoCertificado certificado1, InformacaoCertificado certificado2)  {
					return (certificado1.getAssunto().compareToIgnoreCase(certificado2.getAssunto()));
			}
		});
	}
	
	/**
	 * Returns null when the bytes cannot be parsed as a certificate; the result is built without a
	 * repository type.
	 */
	public static InformacaoCertificado doLoadX509FromByteArray(byte[] conteudo){
		InformacaoCertificado certificado = null;
		
	        try {
	            certificado = new InformacaoCertificado(new X509Certificado(conteudo));
	        } catch (ExcecaoX509 ex) {
	        	SystemLog.log("Erro ao buscar certificados através de seu conteúdo: "+ex.getMessage(), Level.WARNING);
	        	ex.printStackTrace();
	        }
	        return certificado;
	    }
	 
}
