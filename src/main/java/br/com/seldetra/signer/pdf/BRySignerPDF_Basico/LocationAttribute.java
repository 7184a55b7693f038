package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Esta classe é responsável por gerar o atributo correspondente ao campo
 * "Location" no manual. Não possui OID compartilhado por MS ou outro
 * fabricante.
 *
 * OID = nomeArquivoOid
 *
 */
public class LocationAttribute extends GeradorAtributoAssinado
{
    public LocationAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        // Only the context and attribute type are kept; signer, container and signer info are
        // passed as null.
        super(contexto, null, null, null, tipoAtributo);
        this.oidAtributo = SignatureOids.nomeArquivoOid;
    }
    
    /**
     * Gera o atributo correspondente ao local de onde foi gerada a assinatura.
     * @return Attribute Atributo com localidade do local de onde foi gerada a assinatura.
     * @throws ExcecaoCMS
     */
    @Override
    public final Attribute gerarAtributo() throws ExcecaoCMS
    {
        // The value is read through getOidObrigatorio, yet a null or empty value still just omits
        // the attribute.
        String localidade = contexto.getOidObrigatorio(
                this.tipoAtributo);
		//Se a localidade for nula ou vazia, então não existe a necessidade de se colocar o atributo
		if(localidade == null || localidade.isEmpty()) {
			return null;
        }
		
        try{
            // Encoded as UTF-16LE inside an octet string, so "AB" becomes the 4 bytes 41 00 42 00.
            ASN1Set asn1Set = new DERSet(new  DEROctetString(localidade.getBytes("UTF-16LE")));

            return new Attribute(oidAtributo, asn1Set);
            
        }catch(Exception ex) {
            // An encoding failure omits the attribute silently instead of failing the signature.
            return null;
        }
    }
}
