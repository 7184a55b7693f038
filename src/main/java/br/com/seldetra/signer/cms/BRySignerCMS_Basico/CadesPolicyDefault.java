/*
 * Gives a fallback CAdES ETSI_B policy with version 0 that needs no policy bytes. It requires only
 * the three basic PKCS#9 attributes and sets a validity window wide enough to cover any realistic
 * signing time.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CadesPolicyDefault extends PoliticaAssinatura {

    /**
     * Passes null to the superclass, so no encoded policy backs this instance.
     */
    public CadesPolicyDefault() throws ExcecaoPoliticaAssinatura {
        super(null);
    }

    @Override
    protected final void parse(byte[] policyBytes) throws ExcecaoPoliticaAssinatura {

        this.padrao = Padrao.CADES;
        this.perfil = Perfil.ETSI_B;
        this.versao = 0;

        // Unlike CadesPolicyB, these go only into the general mandatory set and leave out the
        // signing-certificate attribute.
        this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());

        // Calendar.set(year, month, day) keeps the current time-of-day, and month 0 is January.
        // The window therefore runs from 1 January 1900 to 1 January 2900 at today's clock time.
        // Each getTime call returns a new Date.
        Calendar cal = Calendar.getInstance();
        cal.set(1900, 0, 1);
        this.dataEmissao = cal.getTime();
        this.dataInicioValidade = cal.getTime();
        cal.set(2900, 0, 1);
        this.dataFimValidade = cal.getTime();

        return;
    }
}
