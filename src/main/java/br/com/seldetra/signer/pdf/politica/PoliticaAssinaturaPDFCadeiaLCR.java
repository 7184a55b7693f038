package br.com.seldetra.signer.pdf.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

/**
 * Classe responsável por representar a politica de assinatura PDF-CADEIALCR.
 */
public class PoliticaAssinaturaPDFCadeiaLCR extends PoliticaAssinaturaPDFCadeia {

	/**
	 * Cria uma nova instancia da política.
	 * 
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPDFCadeiaLCR() throws ExcecaoPoliticaAssinatura {
		super(null);
	}
	
	@Override
	protected void parse(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		super.parse(bytes);
		// This runs after the parent's chain rules, so this profile requires both the certificate
		// chain and the CRL values, for signer and verifier.
		perfil = Perfil.CADEIA_LCR;
		//atributos obrigatòrios.
		atributosNaoAssinadosObrigatorios.add(AttributeOids.REVOCATION_DATA.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(AttributeOids.REVOCATION_DATA.getId().intern());
	}

}
