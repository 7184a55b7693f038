package br.com.seldetra.signer.pades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;

import org.apache.pdfbox.cos.COSName;

/**
 * <b>PoliticaAssinaturaPAdESBLTA</b> define todos os atributos utilizados para geração de assinatura PAdES-LTA.
 * É utilizada com os parâmetros definidos na assinatura de uma política LTA.
 *
 */
public class PoliticaAssinaturaPAdESBLTA extends PoliticaAssinaturaPAdESBLT{
    
    /**
     * Construtor padrão, não recebe parâmetros por tratar-se de uma política do ETSI.
     * Não é necessário criar novas políticas baseadas nestas, pois elas apenas definem padrões ETSI.
     * 
     * @throws ExcecaoPoliticaAssinatura em caso de atributos inválidos.
     */
    public PoliticaAssinaturaPAdESBLTA() throws ExcecaoPoliticaAssinatura {
        super();
    }
    
    @Override
    public void parse(byte[] arquivoXML) throws ExcecaoPoliticaAssinatura {
        // Runs the basic, T and LT steps in that order, so LTA keeps all their attributes and the
        // LT DSS.
        super.parse(arquivoXML);
        
        this.perfil = Perfil.ETSI_LTA;
                
        // PADRÃO CARIMBO DO DOCUMENTO
        BrExtMandatedDocTSEntries atributosObrigatorios = new BrExtMandatedDocTSEntries(COSName.DOC_TIME_STAMP.getName(), AttributeIds.ETSI_RFC3161 );
        atributosObrigatorios.addEntry(new PdfEntry(COSName.TYPE.getName(), COSName.DOC_TIME_STAMP.getName(), null));
        atributosObrigatorios.addEntry( new PdfEntry( COSName.SUB_FILTER.getName(), AttributeIds.ETSI_RFC3161, null));
        atributosObrigatorios.addEntry( new PdfEntry( COSName.CONTENTS.getName(), null, null));
        // These document time-stamp rules are identical to those of
        // PoliticaAssinaturaCarimboDocumento. Keep the two in step.
        this.atributosCarimboObrigatoriosAssinatura = this.atributosCarimboObrigatoriosVerificacao = atributosObrigatorios;
    }
}
