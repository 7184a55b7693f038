/*
 * Fills the inherited policy fields with the fixed rules of the PAdES basic profile: which CMS
 * attribute OIDs are mandatory, optional or forbidden, which entries the PDF signature dictionary
 * must hold, and an empty DSS. The T, LT and LTA policies call this parse first and then overwrite
 * perfil, add attributes or replace the DSS and document time-stamp rules, so this method must run
 * before their additions.
 */
package br.com.seldetra.signer.pades.politica.etsi;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedPdfSigDicEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * <b>PoliticaAssinaturaPAdESBB</b> define todos os atributos utilizados para geração de assinatura PAdES Básica.
 * É utilizada com os parâmetros definidos na assinatura de uma política básica.
 *
 */
public class PoliticaAssinaturaPAdESBB extends PoliticaAssinaturaPDFBasica {
    
    /**
     * Obtém uma instância de <b>PoliticaAssinaturaPAdESBB</b> baseada em um XML de configuração.
     * 
     * @param arquivoXML array de bytes contendo o XML da política.
     * @throws ExcecaoPoliticaAssinatura em caso de atributos inválidos.
     */
    public PoliticaAssinaturaPAdESBB( byte[] arquivoXML ) throws ExcecaoPoliticaAssinatura {
        super(arquivoXML);
    }
    
    /**
     * arquivoXML is never read here; every value set below is fixed.
     */
    @Override
    public void parse(byte[] arquivoXML) throws ExcecaoPoliticaAssinatura {
        
        // Each subclass replaces perfil after calling this method, so ETSI_B remains only for this
        // class itself.
        this.padrao = Padrao.PADES;
        this.perfil = Perfil.ETSI_B;
        this.versao = 0.0F;
        
        // intern() returns the pooled copy of each OID string, so equal identifiers share one
        // instance; these three must appear among the signed attributes.
        this.atributosAssinadosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        this.atributosAssinadosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        this.atributosAssinadosObrigatorios.add( PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
        
        // The same three OIDs go into the general mandatory set; the T policy later adds the
        // signature time-stamp token here and in the unsigned set, never among the signed ones.
        this.atributosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        this.atributosObrigatorios.add( PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        this.atributosObrigatorios.add( PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
        
        this.atributosOpcionais.add( PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
        this.atributosOpcionais.add( AttributeOids.SIGNER_ATTR_V2.getId().intern());
        
        // signingTime is forbidden as a CMS attribute; the time is required instead as the M entry
        // of the signature dictionary built below.
        this.atributosNaoPermitidos.add( PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());

        // Type, Filter and SubFilter are paired with fixed names that repeat the filter and
        // subfilter given here, while Contents, ByteRange and M get null in place of a value.
        BrExtMandatedPdfSigDicEntries pdfSigPadraoObrigatorios = new BrExtMandatedPdfSigDicEntries( COSName.ADOBE_PPKLITE.getName(), AttributeIds.ETSI_CADES_DETACHED );
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry(COSName.TYPE.getName(), COSName.SIG.getName(), null));
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry( COSName.FILTER.getName(), COSName.ADOBE_PPKLITE.getName(), null));
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry( COSName.SUB_FILTER.getName(), AttributeIds.ETSI_CADES_DETACHED, null));
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry( COSName.CONTENTS.getName(), null, null));
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry( COSName.BYTERANGE.getName(), null, null));
        pdfSigPadraoObrigatorios.addEntry( new PdfEntry( COSName.M.getName(), null, null));
        this.atributosPDFObrigatorios = pdfSigPadraoObrigatorios;
        
        // cria o DSS com seus obrigatórios
        BrExtDSS dssPadraoObrigatorios = new BrExtDSS( AttributeIds.DSS_CERTS, AttributeIds.DSS_CRLS );
        // cria o DSS de cada VRI desse padrão
        VRIDictionary vriDictionary = new VRIDictionary( AttributeIds.VRI_CERT);
        // seta no padrão
        dssPadraoObrigatorios.vriDictionary = vriDictionary;
        // The DSS has no entries and an empty VRI dictionary, and one object serves both signing
        // and verification, so a change through either field shows in both; the LT policy replaces
        // it with a populated one.
        this.atributosDSSObrigatoriosAssinatura = this.atributosDSSObrigatoriosVerificacao = dssPadraoObrigatorios;
    }
}
