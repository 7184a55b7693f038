/*
 * Chain profile of the CMS policy. It reuses the basic lists and also requires the
 * certificate-chain OID as an unsigned attribute, in both the signer list and the verifier list.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

public class PoliticaAssinaturaCMSCadeia extends PoliticaAssinaturaCMSBasica {

	public PoliticaAssinaturaCMSCadeia(byte[] politica) throws ExcecaoPoliticaAssinatura {
		// The given bytes are not forwarded; null goes to the parent, and no parse in this chain
		// reads the argument.
		super(null);
	}

	@Override
	protected void parse(byte[] politica) throws ExcecaoPoliticaAssinatura {
		super.parse(politica);
		perfil = Perfil.CADEIA;

		atributosNaoAssinadosObrigatorios.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());

		atributosNaoAssinadosObrigatoriosVerificador.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());
	}
}
