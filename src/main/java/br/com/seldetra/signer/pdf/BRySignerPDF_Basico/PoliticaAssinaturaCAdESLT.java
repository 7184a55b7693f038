/*
 * Extends the T policy to the LT profile. After the B and T steps run through super.parse, it
 * switches the profile to ETSI_LT and requires the chain and CRL unsigned attributes for both
 * signer and verifier. It then replaces the empty DSS from the B step with one whose entries and
 * VRI set are filled in.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.apache.pdfbox.cos.COSName;

/**
 * Wrapper para Cades-LT.
 *
 */
public class PoliticaAssinaturaCAdESLT extends PoliticaAssinaturaCAdEST {

	/**
	 * Construtor de PoliticaAssinaturaCAdESLT.
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESLT() throws ExcecaoPoliticaAssinatura {
		// Passes null up the chain, and PoliticaAssinaturaCAdEST forwards null again to its own
		// parent.
		super(null);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void parse(byte[] policyData) throws ExcecaoPoliticaAssinatura {
        // Must run first, because the parent steps set perfil and the DSS fields that this method
        // then overwrites.
        super.parse(policyData);

        perfil = Perfil.ETSI_LT;

        atributosNaoAssinadosObrigatorios.add(SignatureOids.chainAttrOid.getId().intern());
        atributosNaoAssinadosObrigatorios.add(SignatureOids.crlAttrOid.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.chainAttrOid.getId().intern());
        atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.crlAttrOid.getId().intern());

        AtributosDss dss = new AtributosDss(IdentificadoresAtributosPdf.CERTS, IdentificadoresAtributosPdf.CRLS);

        dss.addEntry(new AtributoPDF(COSName.TYPE.getName(), IdentificadoresAtributosPdf.DSS, null));
        dss.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.CERTS, null, null));
        dss.addEntry(new AtributoPDF(
            IdentificadoresAtributosPdf.VALIDATION_VALUES,
            null,
            VerificacaoEstadoRevogacao.eitherCheck));

        AttributeSet vri = new AttributeSet(IdentificadoresAtributosPdf.CERT);

        vri.addEntry(new AtributoPDF(COSName.TYPE.getName(), IdentificadoresAtributosPdf.VRI, null));
        vri.addEntry(new AtributoPDF(IdentificadoresAtributosPdf.CERT, null, null));
        vri.addEntry(new AtributoPDF(
            IdentificadoresAtributosPdf.VALIDATION_VALUES,
            null,
            VerificacaoEstadoRevogacao.eitherCheck));

        dss.vri = vri;

        // One DSS instance serves both signing and verification.
        atributosDSSObrigatoriosAssinatura = dss;
        atributosDSSObrigatoriosVerificacao = dss;
    }
}
