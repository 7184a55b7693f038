/*
 * Creates the content hints attribute for the document at this generator's position. The
 * description comes from that document's file name, and the inner content type is declared as
 * id-data.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class ContentHintsAttribute extends GeracaoAtributo {

    private ContentHintsAttribute(ContextoAssinaturaCMS cms, int posicao) {
        super(cms, null, null, null, posicao);
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        String nomeArquivo = this.contextoCMS.getNomeDoArquivo(this.posicao);

        // A missing or empty file name yields null instead of an attribute.
        if (nomeArquivo == null || nomeArquivo.isEmpty())
        {
            return null;
        }

        MimePart mime = new MimePart(nomeArquivo);

        // The description is the text MimePart's toString returns for the file name, encoded as a
        // UTF8String.
        DERUTF8String descricao = new DERUTF8String(mime.toString());
        ContentHints contentHints = new ContentHints(PKCSObjectIdentifiers.data, descricao);
        DERSet atributos = new DERSet(contentHints);

        return new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, atributos);
    }
}
