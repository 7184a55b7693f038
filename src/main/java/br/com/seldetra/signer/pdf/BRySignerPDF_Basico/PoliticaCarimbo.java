/*
 * Timestamp-profile policy. After the base PDF parse, parse sets perfil to CARIMBO and adds the
 * signature timestamp token OID to both mandatory unsigned-attribute lists and to
 * atributosObrigatorios.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * {@link Politica de assinatura PDF para perfil Carimbo}
 */
public final class PoliticaCarimbo extends PoliticaAssinaturaPDF {
    public PoliticaCarimbo() throws ExcecaoPoliticaAssinatura {
        super(null);
    } // constructor

    @Override
    protected final void parse(byte[] bytesArquivoPolitica) throws ExcecaoPoliticaAssinatura {
        super.parse(bytesArquivoPolitica);

        perfil = Perfil.CARIMBO;

        // id_aa_signatureTimeStampToken is the CMS unsigned attribute that carries an RFC 3161
        // timestamp over the signature value.
        atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        // Also added to atributosObrigatorios, which the chain profiles leave unchanged.
        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
    } // parse
} // class
