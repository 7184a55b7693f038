package br.com.torlavia.assinatura.exemplo;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.Assinador;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Signs one PDF with the first certificate of a PKCS12 file and writes the signed copy into the
 * same folder as the original.
 */
public class AssinaturaPDFRepositorio {
	
	private String nomeOriginal = "Original.pdf"; 
	private String nomeAssinatura = "Assinado.pdf";
	private String nomeCertificado = "certificado_valido.pfx";
	private String senhaCertificado = "1234";
	//caminho onde localizam-se os arquivos 
	private String caminho = "C:/temp/Assinatura/testes/";

	public static void main(String[] args) throws Exception {
		AssinaturaPDFRepositorio assina = new AssinaturaPDFRepositorio();
		assina.doAssinaPdf();
	}
	
	/**
	 * Signs with SHA-256 and the full chain (Perfil.CADEIA). The first certificate in the .pfx is
	 * used, so a store with no certificates makes get(0) throw.
	 */
	protected void doAssinaPdf() throws Exception {
		//lendo arquivo .pfx (certificado digital)
		InputStream isCertificado = new FileInputStream(caminho+nomeCertificado);
		//criando um repositório PKCS12 a partir do arquivo .pfx
		IRepositorio repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, isCertificado, senhaCertificado);
		//gera objeto x509 que lida com o certificado digital
		X509Certificado certificado = repositorio.getTodosCertificados().get(0);
		
		//setando repositorio no Contexto Assinador
		ContextoAssinador contextAss = new ContextoAssinador();   
		contextAss.setRepositorio(repositorio);

		//iniciando o objeto para assinar o PDF
		Assinador assinador = new Assinador(contextAss);
		// The lot holds only Original.pdf, so the first entry returned by assinar is its signed
		// version.
		List<InputStream> docs = new ArrayList<InputStream>();
		//lendo arquivo Original.pdf
		InputStream is = new FileInputStream(caminho+nomeOriginal);
		//adicionando arquivo a lista de documentos a assinar
		docs.add(is);
		//gera um objeto de contexto de acordo com o certificado, com a cadeia completa na assinatura
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(certificado, Perfil.CADEIA);
		//define os documentos do lote e o algoritmo de hash
		contexto.setConteudosDoLote(docs);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		
		InputStream assinatura = null;
		OutputStream outputStream = null;
		try {
			//gera o pdf assinado
			assinatura = assinador.assinar(contexto).get(0);
			//salva o pdf assinado no caminho setado
			outputStream = new FileOutputStream(caminho+nomeAssinatura);
		    // copyLarge counts bytes as a long, so outputs over 2 GB are copied whole.
		    IOUtils.copyLarge(assinatura, outputStream);
			//fecha a escrita
			outputStream.close();
		} finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(assinatura);
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(isCertificado);
		}
	}
}
