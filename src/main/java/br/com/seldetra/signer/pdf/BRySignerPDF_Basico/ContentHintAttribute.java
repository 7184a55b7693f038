package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe para geração do atributo de content hint.
 *
 */
public class ContentHintAttribute extends GeradorAtributoAssinado {
	
	/**
	 * Construtor
	 * @param contexto contexto de assinatura
	 * @param assinador assinador
	 * @param provedor provedor
	 * @param parametros parâmetros
	 * @param tipoAtributo tipo de atributo
	 */
	public ContentHintAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo) {
		// Only the context and attribute type reach the base class. assinador, provedor and
		// parametros are dropped, so this generator must not rely on them.
		super (contexto, null, null, null, tipoAtributo);
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {
		String oid = contexto.getOidObrigatorio(tipoAtributo);
	   	// When no mandatory OID is configured for this attribute type, no content hint is
	   	// produced, so callers must accept null.
	   	if (oid == null || oid.isEmpty()) {
			return null;
		}
	   	
	   	MimeAttachmentPart anexo = new MimeAttachmentPart(oid);
	   	
	   	DERUTF8String descricao = new DERUTF8String(anexo.toString());
	    // The content type is always id-data. Only the description text varies, and it comes from
	    // the OID.
	    DERSet attrValue = new DERSet(new ContentHints(PKCSObjectIdentifiers.data, descricao));
	    return new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, attrValue);
	}
}
