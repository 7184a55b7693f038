/*
 * Declares the fixed PDF requirements for a document timestamp with its DSS, without reading any
 * policy: parse ignores policyData and fills only the four timestamp and DSS requirement fields.
 * It leaves the profile, the standard and the attribute lists untouched. The timestamp dictionary
 * requires Type DocTimeStamp, the ETSI RFC 3161 SubFilter and Contents. The DSS requires Type,
 * Certs and validation values, with a VRI set keyed by the certificate entry name.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.apache.pdfbox.cos.COSName;

/**
 * Wrapper para ArchiveTimeStamp-DSS.
 *
 */
public final class ArtefatoCarimboDSS extends PoliticaAssinaturaPDF {

	/**
	 * Construtor de ArtefatoCarimboDSS.
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public ArtefatoCarimboDSS() throws ExcecaoPoliticaAssinatura {
		// Passes null as policy data; parse here never reads it.
		super(null);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected final void parse(byte[] policyData) throws ExcecaoPoliticaAssinatura {
        FilterDictionary doctimestamp = new FilterDictionary(
            COSName.DOC_TIME_STAMP.getName(),
            IdentificadoresAtributosPdf.ETSI_RFC3161);

        doctimestamp.addEntry(new AtributoPDF(COSName.TYPE.getName(), COSName.DOC_TIME_STAMP.getName(), null));
        doctimestamp.addEntry(new AtributoPDF(COSName.SUB_FILTER.getName(), IdentificadoresAtributosPdf.ETSI_RFC3161, null));
        doctimestamp.addEntry(new AtributoPDF(COSName.CONTENTS.getName(), null, null));

        // The signing and verification fields get the same instance, so a later change to either
        // requirement set shows in both.
        atributosCarimboObrigatoriosAssinatura = doctimestamp;
        atributosCarimboObrigatoriosVerificacao = doctimestamp;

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

        // The VRI set repeats the DSS entries at certificate level, with Cert in place of Certs;
        // both validation-value entries carry eitherCheck.
        dss.vri = vri;

        atributosDSSObrigatoriosAssinatura = dss;
        atributosDSSObrigatoriosVerificacao = dss;
    }
}
