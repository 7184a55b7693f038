package br.com.seldetra.signer.pades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.PdfEntry;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

import org.apache.pdfbox.cos.COSName;

/**
 * <b>PoliticaAssinaturaPAdESBLT</b> define todos os atributos utilizados para geração de assinatura PAdES-LT.
 * É utilizada com os parâmetros definidos na assinatura de uma política BLT.
 *
 */
public class PoliticaAssinaturaPAdESBLT extends PoliticaAssinaturaPAdESBT {
    
    /**
     * Construtor padrão, não recebe parâmetros por tratar-se de uma política do ETSI.
     * Não é necessário criar novas políticas baseadas nestas, pois elas apenas definem padrões ETSI.
     * 
     * @throws ExcecaoPoliticaAssinatura em caso de atributos inválidos.
     */
    public PoliticaAssinaturaPAdESBLT() throws ExcecaoPoliticaAssinatura {
        // Goes through the T constructor, which passes null to the base whatever it receives.
        super(null);
    }
    
    @Override
    public void parse(byte[] arquivoXML) throws ExcecaoPoliticaAssinatura{
        // The basic and T rules come first. This method then adds to them and replaces the profile
        // and the DSS set.
        super.parse(arquivoXML);
                
        this.perfil = Perfil.ETSI_LT;
        
        // These two are required on generation and, in a separate list, for the verifier. Keep
        // both lists in step.
        this.atributosNaoAssinadosObrigatorios.add( AttributeOids.CERTIFICATE_CHAIN.getId().intern());
        this.atributosNaoAssinadosObrigatorios.add( AttributeOids.REVOCATION_DATA.getId().intern());
        // atributos obrigatórios para o verificador
        this.atributosNaoAssinadosObrigatoriosVerificador.add( AttributeOids.CERTIFICATE_CHAIN.getId().intern());
        this.atributosNaoAssinadosObrigatoriosVerificador.add( AttributeOids.REVOCATION_DATA.getId().intern());
        
        // DSS
        // cria o DSS com obrigatórios
        BrExtDSS dssPadraoObrigatorios = new BrExtDSS(AttributeIds.DSS_CERTS, AttributeIds.DSS_CRLS );
        dssPadraoObrigatorios.addEntry( new PdfEntry(COSName.TYPE.getName(), AttributeIds.DSS_TYPE, null));
        dssPadraoObrigatorios.addEntry( new PdfEntry( AttributeIds.DSS_CERTS, null, null));
        dssPadraoObrigatorios.addEntry( new PdfEntry( AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
        // cria o DSS de cada VRI desse padrão
        VRIDictionary vriDictionary = new VRIDictionary(AttributeIds.VRI_CERT);
        vriDictionary.addEntry( new PdfEntry(COSName.TYPE.getName(), AttributeIds.VRI_TYPE, null));
        vriDictionary.addEntry( new PdfEntry( AttributeIds.VRI_CERT, null, null));
        vriDictionary.addEntry( new PdfEntry( AttributeIds.VALIDATION_VALUES, null, VerificacaoEstadoRevogacao.eitherCheck));
        // seta no padrão
        dssPadraoObrigatorios.vriDictionary = vriDictionary;
        // Replaces the empty DSS from the basic policy with one that requires entries and a
        // revocation check both in the DSS and in each VRI.
        this.atributosDSSObrigatoriosAssinatura = this.atributosDSSObrigatoriosVerificacao = dssPadraoObrigatorios;
    }
}
