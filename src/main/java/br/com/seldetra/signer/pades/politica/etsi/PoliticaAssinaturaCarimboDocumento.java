package br.com.seldetra.signer.pades.politica.etsi;

import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;

import org.apache.pdfbox.cos.COSName;

/**
 * <b>PoliticaAssinaturaCarimboDocumento</b> define todos os atributos utilizados para geração do carimbo de tempo.
 * É utilizada na validação da assinatura de uma política arcive-time-stamp.
 *
 */
public class PoliticaAssinaturaCarimboDocumento extends PoliticaAssinaturaPDFBasica {
    
    /**
     * Construtor padrão, não recebe parâmetros por tratar-se de uma política do ETSI.
     * Não é necessário criar novas políticas baseadas nesta, pois ela apenas define padrões ETSI.
     * 
     * @throws ExcecaoPoliticaAssinatura em caso de atributos inválidos.
     */
    public PoliticaAssinaturaCarimboDocumento() throws ExcecaoPoliticaAssinatura {
        // ETSI policies take no XML, so null is passed up. The parse method below never reads its
        // argument and builds every rule in code.
        super(null);
    }

    /**
     * Builds only the document time-stamp and DSS rules. The OID attribute sets inherited from the
     * base are left as they are.
     */
    @Override
    public void parse(byte[] arquivoXML) throws ExcecaoPoliticaAssinatura{
        
        // PADRÃO DOCUMENTO
        BrExtMandatedDocTSEntries atributosObrigatorios = new BrExtMandatedDocTSEntries(COSName.DOC_TIME_STAMP.getName(), AttributeIds.ETSI_RFC3161 );
        atributosObrigatorios.addEntry(new PdfEntry(COSName.TYPE.getName(), COSName.DOC_TIME_STAMP.getName(), null));
        atributosObrigatorios.addEntry( new PdfEntry( COSName.SUB_FILTER.getName(), AttributeIds.ETSI_RFC3161, null));
        atributosObrigatorios.addEntry( new PdfEntry( COSName.CONTENTS.getName(), null, null));
        // Signing and verification share the same object, so a change here affects both.
        this.atributosCarimboObrigatoriosAssinatura = this.atributosCarimboObrigatoriosVerificacao = atributosObrigatorios;
        
        // DSS
        // cria o DSS com seus obrigatórios
        BrExtDSS dssPadraoObrigatorios = new BrExtDSS( AttributeIds.DSS_CERTS, AttributeIds.DSS_CRLS );
        dssPadraoObrigatorios.addEntry( new PdfEntry(COSName.TYPE.getName(), AttributeIds.DSS_TYPE, null));
        dssPadraoObrigatorios.addEntry( new PdfEntry( AttributeIds.DSS_CERTS, null, null));
        // This is the only DSS entry with a revocation check mode; the others pass null, so no
        // check is set for them.
        dssPadraoObrigatorios.addEntry( new PdfEntry( AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
        // cria o DSS de cada VRI desse padrão
        VRIDictionary vriDictionary = new VRIDictionary( AttributeIds.VRI_CERT);
        vriDictionary.addEntry( new PdfEntry( COSName.TYPE.getName(), AttributeIds.VRI_TYPE, null));
        vriDictionary.addEntry( new PdfEntry( AttributeIds.VRI_CERT, null, null));
        vriDictionary.addEntry( new PdfEntry( AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
        // seta no padrão
        dssPadraoObrigatorios.vriDictionary = vriDictionary;
        // Signing and verification also share one DSS rule set, including its VRI dictionary.
        this.atributosDSSObrigatoriosAssinatura = this.atributosDSSObrigatoriosVerificacao = dssPadraoObrigatorios;
    }
}
