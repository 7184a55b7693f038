/*
 * Extends the chain policy. parse first applies PoliticaCadeia's rules, then sets perfil to
 * CADEIA_LCR and adds the CRL attribute OID to both mandatory unsigned-attribute lists, so each
 * list gets the chain OID before the CRL OID.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

/**
 * {@link Poltica de assinatura PDF para perfil Cadeia de Certificado e LCR}
 */
public class PoliticaCadeiaLcr extends PoliticaCadeia {
    public PoliticaCadeiaLcr() throws ExcecaoPoliticaAssinatura {
        super(null);
    } // constructor


    @Override
    protected void parse(byte[] bytesArquivoPolitica) throws ExcecaoPoliticaAssinatura {
        super.parse(bytesArquivoPolitica);

        // Overwrites the CADEIA value set by the parent parse.
        perfil = Perfil.CADEIA_LCR;

        atributosNaoAssinadosObrigatorios.add(SignatureOids.crlAttrOid.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.crlAttrOid.getId().intern());
    } // parse
} // class
