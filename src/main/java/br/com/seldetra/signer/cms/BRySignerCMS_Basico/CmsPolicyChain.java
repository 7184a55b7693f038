/*
 * Builds a CMS policy with the CADEIA profile by taking CmsPolicyBasic's setup and requiring a
 * certificate-chain unsigned attribute from both signer and verifier.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class CmsPolicyChain extends CmsPolicyBasic {

	public CmsPolicyChain(byte[] policy) throws ExcecaoPoliticaAssinatura {
		// The argument is ignored and null is passed up.
		super(null);
	}

	@Override
	protected void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {
		// The parent's parse runs before perfil is overwritten, so its attributes are kept.
		super.parse(policy);
		this.perfil = Perfil.CADEIA;

		this.atributosNaoAssinadosObrigatorios.add(CadesOids.certificateChainOid.getId().intern());

		this.atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.certificateChainOid.getId().intern());
	}
}
