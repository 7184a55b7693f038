/*
 * Fills the signature policy fields for a PAdES baseline B signature from fixed values, without
 * reading policyData. It sets the standard, profile and version and registers which signed
 * attribute OIDs are required, optional or forbidden. It also builds the required PDF signature
 * dictionary and installs a DSS with no entries of its own. Subclasses call this parse first and
 * then add to or overwrite these fields, so each level builds on the one below.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Wrapper para Cades-B.
 *
 */
public class PoliticaAssinaturaCAdESB extends PoliticaAssinaturaPDF {

	/**
	 * Construtor de PoliticaAssinaturaCAdESB.
	 *
	 * @param policyData
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESB(byte[] policyData) throws ExcecaoPoliticaAssinatura {
		super(policyData);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void parse(byte[] policyData) throws ExcecaoPoliticaAssinatura {
        // Subclasses overwrite perfil after calling super.parse; padrao and versao keep the values
        // set here.
        padrao = Padrao.PADES;
        perfil = Perfil.ETSI_B;
        versao = 0;

        // Each OID string is interned, giving the canonical String instance for that value; the
        // same three OIDs go into both the signed and the general required lists.
        atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        atributosAssinadosObrigatorios.add(SignatureOids.signingCertificateAttrOid.getId().intern());

        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        atributosObrigatorios.add(SignatureOids.signingCertificateAttrOid.getId().intern());

        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
        atributosOpcionais.add(SignatureOids.signerAttrV2.getId().intern());

        // Signing time is the only attribute placed in the not-allowed list.
        atributosNaoPermitidos.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());

        atributosPDFObrigatorios = new FilterDictionaryEntry(
            COSName.ADOBE_PPKLITE.getName(),
            IdentificadoresAtributosPdf.ETSI_CADES_DETACHED);

        atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.TYPE.getName(), COSName.SIG.getName(), null));
        atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.FILTER.getName(), COSName.ADOBE_PPKLITE.getName(),
            null));
        atributosPDFObrigatorios.addEntry(new AtributoPDF(
            COSName.SUB_FILTER.getName(),
            IdentificadoresAtributosPdf.ETSI_CADES_DETACHED,
            null));
        // Contents, ByteRange and M are listed by name only, with null in both other arguments,
        // while Type, Filter and SubFilter carry fixed values.
        atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.CONTENTS.getName(), null, null));
        atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.BYTERANGE.getName(), null, null));
        atributosPDFObrigatorios.addEntry(new AtributoPDF(COSName.M.getName(), null, null));

        AtributosDss dss = new AtributosDss(IdentificadoresAtributosPdf.CERTS, IdentificadoresAtributosPdf.CRLS);

        AttributeSet vri = new AttributeSet(IdentificadoresAtributosPdf.CERT);
        dss.vri = vri;

        atributosDSSObrigatoriosAssinatura = dss;
        atributosDSSObrigatoriosVerificacao = dss;
    }
}
