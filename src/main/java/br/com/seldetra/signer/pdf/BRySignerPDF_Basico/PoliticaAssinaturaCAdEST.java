/*
 * Adds the T level to the B policy: after the B step, the profile becomes ETSI_T. The signature
 * timestamp token attribute is then required both as an unsigned attribute and in the general
 * required list.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Wrapper para Cades-T.
 *
 */
public class PoliticaAssinaturaCAdEST extends PoliticaAssinaturaCAdESB {

	/**
	 * Construtor de PoliticaAssinaturaCAdEST.
	 *
	 * @param policyData
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdEST(byte[] policyData) throws ExcecaoPoliticaAssinatura {
		// The policyData argument is not forwarded; the parent receives null.
		super(null);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void parse(byte[] policyData) throws ExcecaoPoliticaAssinatura {
        super.parse(policyData);

        perfil = Perfil.ETSI_T;

        atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
    }
}
