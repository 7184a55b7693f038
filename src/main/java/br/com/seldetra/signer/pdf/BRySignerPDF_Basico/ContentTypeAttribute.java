package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Esta classe é responsável por gerar o parâmetro correspondente ao campo
 * "ContentType" no manual. Contém a definição id-data.
 *
 * OID = pkcs_9_ContentType
 *
 * Observação.: campo é omitido em contra-assinatura
 */
public class ContentTypeAttribute extends GeradorAtributoAssinado
{
    public ContentTypeAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        // The tipoAtributo argument is ignored and 0 is passed up. Only the context is kept.
        super(contexto, null, null, null, 0);
        this.oidAtributo = PKCSObjectIdentifiers.pkcs_9_at_contentType;
    }
    
    /**
     * Gera a definição de tipo de conteúdo.
     * @return Attribute Atributo de definição de tipo de conteúdo.
     * @throws ExcecaoCMS
     */
    @Override
    public final Attribute gerarAtributo() throws ExcecaoCMS
    {
        //Atributo de tipo 'data' pode ser omitido ao se criar uma assinatura 'CounterSignature'
        if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
            return null;
        // The value is always the id-data OID. Nothing but the operation type is read from the
        // context.
        ASN1Set asn1Set = new DERSet(PKCSObjectIdentifiers.data);

        return new Attribute(oidAtributo, asn1Set);
    }
}
