/*
 * Signature policy for the chain profile. parse runs the base PDF policy parse, sets perfil to
 * CADEIA and adds the chain attribute OID to both mandatory unsigned-attribute lists.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

/**
 * {@link Politica de assinatura PDF para perfil Cadeia de Certificado}
 */
public class PoliticaCadeia extends PoliticaAssinaturaPDF {
    public PoliticaCadeia(byte[] bytesArquivoPolitica) throws ExcecaoPoliticaAssinatura {
        super(null);
    } // constructor

    @Override
    protected void parse(byte[] bytesArquivoPolitica) throws ExcecaoPoliticaAssinatura {
        // The parent fills its lists first, and the chain OID is then added to them.
        super.parse(bytesArquivoPolitica);

        perfil = Perfil.CADEIA;

        atributosNaoAssinadosObrigatorios.add(SignatureOids.chainAttrOid.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.chainAttrOid.getId().intern());
    } // parse
} // class
