package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * {@link Poltica para o perfil Completa}
 */
public final class PoliticaCompleta extends PoliticaCadeiaLcr {

    /**
     * {@link Construtor da Poltica}
     *
     */
    public PoliticaCompleta() throws ExcecaoPoliticaAssinatura {
        super();
    } // constructor

    /**
     * {@link Carrega a Poltica e define os atributos obrigatorios do perfil Completa}
     *
     * @param bytesArquivoPolitica
     * @throws ExcecaoPoliticaAssinatura
     */
    @Override
    protected final void parse(byte[] bytesArquivoPolitica)
            throws ExcecaoPoliticaAssinatura {
        // The parse chain runs PoliticaCadeia, then PoliticaCadeiaLcr, then this method. The
        // required lists therefore end up with the chain and LCR attributes plus the time-stamp
        // token, and the profile ends as COMPLETA.
        super.parse(bytesArquivoPolitica);

        perfil = Perfil.COMPLETA;

        atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
    } // parse
} // class
