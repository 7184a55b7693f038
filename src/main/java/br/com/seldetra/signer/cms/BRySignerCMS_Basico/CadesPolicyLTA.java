/*
 * Raises the LT policy to ETSI_LTA by adding an archive timestamp v3 requirement on top of every
 * B, T and LT attribute.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public final class CadesPolicyLTA extends CadesPolicyLT {

	public CadesPolicyLTA() throws ExcecaoPoliticaAssinatura {
		super();
	}

	@Override
	protected final void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {
		// Runs the whole B, T, LT chain before overwriting perfil.
		super.parse(policy);

		this.perfil = Perfil.ETSI_LTA;

		// The archive timestamp goes into the unsigned-mandatory and general mandatory sets, but
		// not into the verifier set that LT fills.
		atributosNaoAssinadosObrigatorios.add(CadesOids.archiveTimeStampV3Oid.getId().intern());

		atributosObrigatorios.add(CadesOids.archiveTimeStampV3Oid.getId().intern());

		return;
	}
}
