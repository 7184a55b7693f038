/*
 * Adds a revocation-data requirement on top of CmsPolicyChain, so this CADEIA_LCR profile needs
 * both the certificate chain and revocation data as unsigned attributes.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class CmsPolicyChainCrl extends CmsPolicyChain {

    public CmsPolicyChainCrl() throws ExcecaoPoliticaAssinatura {
        super(null);
    }

    @Override
    protected void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {

        // Runs CmsPolicyChain's parse first, which adds the chain OID, and then overwrites perfil.
        super.parse(policy);
        this.perfil = Perfil.CADEIA_LCR;
        this.atributosNaoAssinadosObrigatorios.add(CadesOids.revocationDataOid.getId().intern());
        this.atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.revocationDataOid.getId().intern());
    }
}
