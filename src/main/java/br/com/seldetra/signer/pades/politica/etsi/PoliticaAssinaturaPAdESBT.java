package br.com.seldetra.signer.pades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * <b>PoliticaAssinaturaPAdESBT</b> define todos os atributos utilizados para geração de assinatura PAdES-T.
 * É utilizada com os parâmetros definidos na assinatura de uma política PAdES-T.
 *
 */
public class PoliticaAssinaturaPAdESBT extends PoliticaAssinaturaPAdESBB {
    
    /**
     * Construtor padrão por tratar-se de uma política do ETSI; o XML recebido não é utilizado.
     * Não é necessário criar novas políticas baseadas nestas, pois elas apenas definem padrões ETSI.
     * 
     * @param arquivoXML não utilizado.
     * @throws ExcecaoPoliticaAssinatura em caso de atributos inválidos.
     */
    public PoliticaAssinaturaPAdESBT( byte[] arquivoXML ) throws ExcecaoPoliticaAssinatura {
        // The argument is dropped and null is passed up.
        super(null);
        
    }
    
    @Override
    public void parse(byte[] arquivoXML) throws ExcecaoPoliticaAssinatura {
        super.parse(arquivoXML);
                
        this.perfil = Perfil.ETSI_T;

        // The signature time-stamp is required both as an unsigned attribute and in the generation
        // list.
        this.atributosNaoAssinadosObrigatorios.add( PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
        
        // adiciona novos obrigatórios para geração
        this.atributosObrigatorios.add( PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
    }
}
