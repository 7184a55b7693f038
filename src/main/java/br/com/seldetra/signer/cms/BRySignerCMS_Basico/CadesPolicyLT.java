/*
 * Extends the T policy to the ETSI_LT profile by also requiring certificate-chain and
 * revocation-data unsigned attributes, both when signing and when verifying.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class CadesPolicyLT extends CadesPolicyT {

    public CadesPolicyLT() throws ExcecaoPoliticaAssinatura {
        // CadesPolicyT ignores its argument, so null here changes nothing.
        super(null);
    }

    @Override
    protected void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {
        // super.parse must run first so that the B and T attributes are in place before this
        // method overwrites perfil and adds its own attributes.
        super.parse(policy);
        this.perfil = Perfil.ETSI_LT;

        atributosNaoAssinadosObrigatorios.add(CadesOids.certificateChainOid.getId().intern());
        atributosNaoAssinadosObrigatorios.add(CadesOids.revocationDataOid.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.certificateChainOid.getId().intern());
        atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.revocationDataOid.getId().intern());

        return;
    }
}
