package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Esta classe é responsável por gerar o atributo correspondente ao campo
 * "User" no manual. Não possui OID compartilhado por MS ou outro
 * fabricante e e' restrito ao solicitador do processo. Opcional
 *
 * OID = comentarioOid
 *
 */
public class SignerNameAttribute extends GeradorAtributoAssinado
{
    public SignerNameAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        // Only the context and attribute type are kept; signer, container and signer info are
        // passed as null.
        super(contexto, null, null, null, tipoAtributo);
        this.oidAtributo = SignatureOids.comentarioOid;
    }

    /**
     * Gera o atributo correspondente ao nome do solicitador do processo.
     * @return Attribute Atributo com o nome do solicitador do processo..
     * @throws ExcecaoCMS
     */
    @Override
    public final Attribute gerarAtributo() throws ExcecaoCMS
    {
        // If the value is null or empty, the attribute is omitted.
        String nomeSolicitadorProcesso = contexto.getOidOpcional(
                this.tipoAtributo);
        //Se a informação do auditor for nula ou vazia, então não existe a necessidade de se colocar o atributo
        if(nomeSolicitadorProcesso == null || nomeSolicitadorProcesso.isEmpty())
            return null;
        try{
            // Encoded as UTF-16LE inside an octet string, so "AB" becomes the 4 bytes 41 00 42 00.
            ASN1Set asn1Set = new DERSet(new DEROctetString(nomeSolicitadorProcesso.getBytes("UTF-16LE")));

            return new Attribute(oidAtributo, asn1Set);

        }catch(Exception ex) {
            // An encoding failure omits the attribute silently instead of failing the signature.
            return null;
        }
    }
}
