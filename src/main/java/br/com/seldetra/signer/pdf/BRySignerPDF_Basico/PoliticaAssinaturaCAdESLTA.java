/*
 * Completes the chain at LTA: super.parse runs the B, T and LT steps, then the profile becomes
 * ETSI_LTA. A document timestamp dictionary with Type, the RFC 3161 SubFilter and Contents becomes
 * the required timestamp for both signing and verification.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.apache.pdfbox.cos.COSName;

/**
 * Wrapper para Cades-LTA.
 *
 */
public final class PoliticaAssinaturaCAdESLTA extends PoliticaAssinaturaCAdESLT {

	/**
	 * Construtor de PoliticaAssinaturaCAdESLTA.
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESLTA() throws ExcecaoPoliticaAssinatura {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected final void parse(byte[] policyData) throws ExcecaoPoliticaAssinatura {
        // Called before perfil is set, since each parent step assigns its own profile.
        super.parse(policyData);

        perfil = Perfil.ETSI_LTA;

        FilterDictionary doctimestamp = new FilterDictionary(
            COSName.DOC_TIME_STAMP.getName(),
            IdentificadoresAtributosPdf.ETSI_RFC3161);

        doctimestamp.addEntry(new AtributoPDF(COSName.TYPE.getName(), COSName.DOC_TIME_STAMP.getName(), null));
        doctimestamp.addEntry(new AtributoPDF(COSName.SUB_FILTER.getName(), IdentificadoresAtributosPdf.ETSI_RFC3161,
            null));
        doctimestamp.addEntry(new AtributoPDF(COSName.CONTENTS.getName(), null, null));

        // Both fields share this one dictionary.
        atributosCarimboObrigatoriosAssinatura = doctimestamp;
        atributosCarimboObrigatoriosVerificacao = doctimestamp;
    }
}
