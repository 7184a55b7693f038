package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import br.com.seldetra.signer.cms.util.interno.EstruturaMIME;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe para geração do atributo de content hint.
 *
 */
public class AtributoContentHint extends AtributoCMSAbstract {
	
	/**
	 * Construtor
	 * @param context context de assinatura
	 * @param signer signer
	 * @param holder holder
	 * @param helper parâmetros
	 * @param index tipo de atributo
	 */
	public AtributoContentHint(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context and attribute type reach the base class. signer, holder and
		// helper are dropped, so this generator must not rely on them.
		super (context, null, null, null, index);
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		String oid = context.getNomeDoArquivo(index);
	   	// When no mandatory OID is configured for this attribute type, no content hint is
	   	// produced, so callers must accept null.
	   	if (oid == null || oid.isEmpty()) {
			return null;
		}
	   	
	   	EstruturaMIME anexo = new EstruturaMIME(oid);
	   	
	   	DERUTF8String descricao = new DERUTF8String(anexo.toString());
	    // The content type is always id-data. Only the description text varies, and it comes from
	    // the OID.
	    DERSet attrValue = new DERSet(new ContentHints(PKCSObjectIdentifiers.data, descricao));
	    return new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, attrValue);
	}
}
