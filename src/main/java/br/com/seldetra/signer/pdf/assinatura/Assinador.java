/*
 * Signs PDF documents by handing each stage to an AssinadorFramework built from a
 * ContextoAssinador. In assinar, the context is validated, the framework produces the byte blocks
 * to sign, the inherited assinaComChavePrivada signs them, the signed blocks are stored back in
 * the context, and the framework finishes the documents as streams. The remaining public methods
 * pass straight to single framework stages for preparing, time-stamping and inserting externally
 * made signatures or stamps. Of those, only prepararDocumentosPDF runs validarContexto first.
 */
package br.com.seldetra.signer.pdf.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.pdf.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.InputStream;
import java.util.List;

/**
 * Classe responsável por assinar um PDF.
 */
public class Assinador extends AssinadorAbstract {
	
	/**
	 * Construtor do assinador PDF.
	 * 
	 * @param repositorio de chaves e certificados.
	 */

	public Assinador(IRepositorio repositorio) {
		// A fresh ContextoAssinador gets only the repository, so every other setting keeps its
		// default.
		ContextoAssinador contextoAssinador = new ContextoAssinador();
		
		contextoAssinador.setRepositorio(repositorio);
		assinadorFramework = new AssinadorFramework(contextoAssinador);
	}

	
	/**
	 * The caller's context is used as given, with no repository set here.
	 */
	public Assinador(ContextoAssinador contextoAssinador) {
		assinadorFramework = new AssinadorFramework(contextoAssinador);
	}

	
	@Override
	public List<InputStream> assinar(ContextoAssinaturaAbstract contextoAssinaturaRecebido) throws ExcecaoPDF {
		// A null or non-PDF context fails here with ExcecaoPDF, before the framework is touched.
		ContextoAssinaturaPDF contextoAssinaturaPDF = validarContexto(contextoAssinaturaRecebido);

		// The inherited field is cast because these stage methods exist on AssinadorFramework.
		List<byte[]> listaAAssinar = ((AssinadorFramework) assinadorFramework).inicializarAssinatura(contextoAssinaturaPDF);

		try {

			// Each block is signed with the key of the context's certificate, using the context's
			// hash algorithm.
			List<byte[]> listaBlocosAssinados = assinaComChavePrivada(
					listaAAssinar, 
					contextoAssinaturaPDF.getCertificado(), 
					contextoAssinaturaPDF.getAlgoritmoHash()
			);

			// finalizarAssinatura takes only the context, so the signed blocks can reach it only
			// through this setter, which must run before it.
			contextoAssinaturaPDF.setBlocosDeAssinaturas(listaBlocosAssinados);

		} catch (ExcecaoSigner e) {
			// The signer error's key and message are kept, so callers only ever see ExcecaoPDF
			// from this method.
			throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
		}

		return ((AssinadorFramework) assinadorFramework).finalizarAssinatura(contextoAssinaturaPDF);
	}

	public List<byte[]> prepararDocumentosPDF( ContextoAssinaturaPDF contextoAssinaturaPDF ) throws ExcecaoPDF {
		ContextoAssinaturaPDF contextoAssinaturaPDFValidado = this.validarContexto( contextoAssinaturaPDF );

		return ((AssinadorFramework) assinadorFramework).prepararDocumentosPDF( contextoAssinaturaPDFValidado );
	}

	/**
	 * No validarContexto call here, so the context is passed unchecked.
	 */
	public List<InputStream> inserirAssinaturasExternas(ContextoAssinaturaPDF contextoAssinaturaPDF, List<InputStream> listaInputStream ) throws ExcecaoPDF {
		return ((AssinadorFramework) assinadorFramework).inserirAssinaturasExternas( contextoAssinaturaPDF, listaInputStream);
	}


	public List<InputStream> inserirCarimbosExternos( ContextoAssinaturaPDF contextoAssinaturaPDF,  List<byte[]> listaCarimbos) throws ExcecaoPDF {
		return ((AssinadorFramework) assinadorFramework).inserirCarimbosExternos(contextoAssinaturaPDF, listaCarimbos );
	}

	public List<byte[]> prepararCarimbarDocumentos(ContextoAssinaturaPDF contextoAssinaturaPDF) throws ExcecaoPDF {
		return ((AssinadorFramework) assinadorFramework).prepararCarimbarDocumentos(contextoAssinaturaPDF);
	}
	
	private ContextoAssinaturaPDF validarContexto(ContextoAssinaturaAbstract contextoAssinaturaRecebido) throws ExcecaoPDF {
		
		if (contextoAssinaturaRecebido != null && contextoAssinaturaRecebido instanceof ContextoAssinaturaPDF) {
		
			ContextoAssinaturaPDF contextoAssinaturaPDF = (ContextoAssinaturaPDF) contextoAssinaturaRecebido;
			
			boolean basica;
			boolean pbad;
			
			try {
				
				validarPerfilECertificado(
						contextoAssinaturaPDF.getCertificado(),
						contextoAssinaturaPDF.getPerfilPolitica()
				);			
	
				Perfil perfil = contextoAssinaturaPDF.getPerfilPolitica();
				PoliticaAssinatura politica = contextoAssinaturaPDF.getPoliticaAssinatura();
				
				
				// When a policy is set, its profile overrides the context profile; basica is true
				// when that profile is not basic, e.g. a non-basic PBAD profile gives basica and
				// pbad both true and triggers the advanced PAdES check.
				basica = politica == null ? !perfil.isBasica() : !politica.getPerfil().isBasica();
				pbad = politica == null ? perfil.isPBAD() : politica.getPerfil().isPBAD();
	            
	            if (basica && pbad)
	                validarContextoAvancado(Padrao.PADES, contextoAssinaturaPDF);
				
				return contextoAssinaturaPDF;

			} catch (ExcecaoSigner e) {
				// Failures from the profile, certificate or advanced checks are rethrown as
				// ExcecaoPDF with the same key.
				throw new ExcecaoPDF(e.getChave(), e.getMessage(), e);
			}
		}
		
		// Reached for a null context or any context type other than ContextoAssinaturaPDF.
		throw new ExcecaoPDF("excecao.signer.pdf.contexto.invalido");
	}	

}
