package br.com.seldetra.signer.pdf.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

/**
 * Classe responsável por representar a politica de assinatura PDF-CADEIA.
 */
public class PoliticaAssinaturaPDFCadeia extends PoliticaAssinaturaPDFBasica {
	
	/**
	 * Cria uma nova instancia. Os bytes passados
	 * não são utilizados.
	 * 
	 * @param bytes Bytes do arquivo da política de assinatura PDF.
	 * 
	 * @throws ExcecaoPoliticaAssinatura 
	 */
	public PoliticaAssinaturaPDFCadeia(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		// The argument is dropped and null is passed up; the inherited parse never reads the bytes
		// anyway.
		super(null);
	}
	
	@Override
	protected void parse(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		super.parse(bytes);
		// Set after super.parse, which assigns BASICA. The certificate chain becomes a required
		// unsigned attribute for both signer and verifier.
		perfil = Perfil.CADEIA;
		
		atributosNaoAssinadosObrigatorios.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());
	}
}
