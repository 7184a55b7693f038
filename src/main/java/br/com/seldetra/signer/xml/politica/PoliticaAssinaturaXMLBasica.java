/*
 * Builds a fixed XML signature policy for the basic profile in code instead of reading policy
 * bytes. The overridden parse sets standard, profile and version, then lists the signature-value
 * and key-info local names as required entries.
 */
package br.com.seldetra.signer.xml.politica;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;

public class PoliticaAssinaturaXMLBasica extends PoliticaAssinatura {
	public PoliticaAssinaturaXMLBasica() throws ExcecaoPoliticaAssinatura {
		super(null);

	}

	/**
	 * The dados argument is never read, so any bytes passed, including null, yield the same
	 * policy.
	 */
	protected void parse(byte[] dados) throws ExcecaoPoliticaAssinatura {
		this.padrao = Padrao.XML;
		this.perfil = Perfil.BASICA;
		// Version is a fixed 0.0 because no policy document supplies one.
		this.versao = 0.0f;

		// Atributos Assinados OBRIGATÓRIOS
		this.atributosAssinadosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		this.atributosAssinadosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());

		// Atributos OBRIGATÓRIOS
		this.atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		this.atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
	}
}
