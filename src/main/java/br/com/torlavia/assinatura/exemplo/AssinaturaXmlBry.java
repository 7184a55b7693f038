package br.com.torlavia.assinatura.exemplo;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.assinatura.Assinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.signer.xml.verificacao.Verificador;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmArquivo;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Signs an XML file in enveloped form with the first certificate of a PKCS12 file, then verifies
 * the result and prints signer and dates.
 */
public class AssinaturaXmlBry {
	
	private String nomeOriginal = "original.xml"; //nome do xml original sem assinatura
	private String nomeAssinatura = "assinado.xml"; //nome do xml assinado 
	private String nomeCertificado = "certificado.pfx"; //nome do certificado digital .pfx
	private String senhaCertificado = "123456"; //senha do certificado digital
	//caminho onde localizam-se os arquivos 
	private String caminho = "C:/temp/Assinatura/testes/";
	
	public static void main(String[] args) throws Exception {
		AssinaturaXmlBry ass = new AssinaturaXmlBry();
		ass.assinaXml();
		// Verification reads nomeAssinatura, so it must run after assinaXml has written that file.
		ass.extraiAssinaturaXml();
	}
	
	protected void assinaXml() throws Exception {
		IRepositorio repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12,
				caminho+nomeCertificado, senhaCertificado);
		// A store with no certificates makes get(0) throw.
		X509Certificado certificado = repositorio.getTodosCertificados().get(0);

		ContextoAssinador contexto = new ContextoAssinador(); //define contexto para o Assinador
		contexto.setRepositorio(repositorio);
		contexto.setObterCadeiaOnline(false);
		Assinador assinador = new Assinador(contexto);

		//define contexto de assinatura de acordo com o certificado digital
		ContextoAssinaturaXML contextoXML = new ContextoAssinaturaXML(certificado, Perfil.CADEIA);
		// Enveloped means the signature element is placed inside the original document, so the
		// output is the whole signed XML.
		contextoXML.setFormatoAssinatura(FormatoAssinatura.ENVELOPED); //formato de assinatura
		contextoXML.setAlgoritmoHash(AlgoritmoHash.SHA256); //algoritmo de hash para assinatura
		contextoXML.setGerarAssinaturaCompleta(true); 
	    //adiciona o arquivo xml a ser assinado
		contextoXML.addConteudo(new FileInputStream(new File(caminho+nomeOriginal)));
		
		//gera o xml assinado
		InputStream assinatura = assinador.assinar(contextoXML).get(0);
		//salva o arquivo assinado no caminho setado
		OutputStream assinado = new FileOutputStream(caminho+nomeAssinatura);
		IOUtils.copyLarge(assinatura, assinado);
	    //fecha a escrita		
		assinado.close();
		assinatura.close();
	}
	
	/**
	 * Verifies every signature in nomeAssinatura. Unlike the PDF example, online chain and
	 * revocation lookups are left at the verifier's defaults.
	 */
	protected void extraiAssinaturaXml() throws Exception {
		EstrategiaDeCacheAbstract<String, X509Certificado> cacheCadeia = new CacheX509CertificadoEmArquivo();
		EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR = new CacheX509LCREmArquivo();
                //define objeto que valida os aquivos assinados
		Verificador verificador = new Verificador(cacheCadeia, cacheLCR);
		
		XMLUtil util = new XMLUtil();
	    //carrega o arquivo já assinado
		InputStream arquivo = new FileInputStream(new File(caminho+nomeAssinatura));
                //passa o arquivo carregado para que o XMLUtil gere o manipulador usado na verificação
		FileHandlerOutputStream assinatura = util.getFileHandler(arquivo);
		//passa o arquivo que será verificado
                StatusVerificacao status = verificador.verificarAssinatura(assinatura);
		arquivo.close();
		//exibe os status da(s) assinatura(s)
		for (StatusAssinaturaAbstract ass : status.getStatusAssinaturas()) {
			// Each status must carry a signer certificate; a null entry or certificate throws
			// NullPointerException.
			System.out.println("Certificado: " + ass.getCertificadoSignatario().toString());
			System.out.println("Data instante: " + ass.getDataInstanteAssinatura());
			System.out.println("Data local: " + ass.getDataAssinaturaLocal());
		}
	}
}
