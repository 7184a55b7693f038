/*
 * Plain XML policy of profile BASICA, not XAdES, built in code. parse ignores its bytes and
 * requires only the signature value and key info names, in both the signed-required and the
 * general required lists.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaAssinaturaXMLBasica extends PoliticaAssinatura {

	public PoliticaAssinaturaXMLBasica() throws ExcecaoPoliticaAssinatura {
		super(null);
	}

	@Override
	protected void parse(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {

		// Because the standard is XML, SigningTimeGenerator writes no signing time under this
		// policy.
		this.padrao = Padrao.XML;
		this.perfil = Perfil.BASICA;
		this.versao = 0.0f;

		// LISTA DE ATRIBUTOS ASSINADOS OBRIGATORIOS
		atributosAssinadosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		atributosAssinadosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());

		// LISTA DE ATRIBUTOS OBRIGATORIOS
		atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart());
		atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart());
	}

}
