package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta classe é responsável por gerar o atributo correspondente ao campo
 * "Message Digest" no manual. Contém o hash do conteúdo do documento.
 *
 * OID = pkcs_9_MessageDigest
 *
 */
public class MessageDigestAttribute extends GeradorAtributoAssinado
{

    public MessageDigestAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        // Only the context is kept; the digest bytes are looked up in it by attribute type.
        super(contexto, null, null, null, tipoAtributo);
        this.oidAtributo = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
    }
        /**
         * Gera o atributo Message Digest correspondente ao conteúdo do documento.
         * @return Attribute Message Digest do documento.
         * @throws ExcecaoCMS
         */
        @Override
        public final Attribute gerarAtributo() throws ExcecaoCMS {
            // The bytes from getAssinatura are used as given, without hashing them again, so they
            // must already be the content digest.
            ASN1Set asn1Set = new DERSet(new DEROctetString(contexto.getAssinatura(this.tipoAtributo)));
            return new Attribute(oidAtributo, asn1Set);
        }

}
