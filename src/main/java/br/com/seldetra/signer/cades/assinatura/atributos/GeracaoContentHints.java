package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.util.interno.EstruturaMIME;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 *
 * CMS - Content Hints
 *
 * Classe responsável pela geração do atributo Content Hints da assinatura CMS
 *
 */
public class GeracaoContentHints extends GeracaoAtributo {

	public GeracaoContentHints(ContextoAssinaturaCMS cs, ContextoAssinador contextoAssinador, CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		// posicao is kept because the file name is looked up per document position.
		super(cs, null, null, null, posicao);
	}

	@Override
	/**
	 * Indica um blend de informação sobre o conteúdo encapsulado.
	 *
	 *
	 * ContentHints ::= SEQUENCE
	 * {
	 *   contentDescription  UTF8String OPTIONAL,
	 *   contentType		ContentType
	 * }
	 *
	 *
	 * contentDescription:
	 *    Este contém informação adicional se muda a propriedade do conteúdo
	 *   da informação (conteúdo encapsulado).
	 *
	 * contentType:
	 *    Este especifica o tipo de conteúdo encapsulado. Ele evita o gasto
	 *  adicional de processamento tentando determinar o tipo do conteúdo,
	 *  por exemplo, com respeito a seu ASN.1 ou BER/DER encoding.
	 */
	public Attribute gerarAtributo() throws ExcecaoCMS {
		String nomeArquivo;

		if ((nomeArquivo = contextoCMS.getNomeDoArquivo(this.posicao)) ==  null || nomeArquivo.isEmpty()) {
			//When a string is not included in the contentDescription
			//field, it is recommended that the document name be encoded
			//as a MIME body part, encapsulate the body part in a CMS signed
			//data content-type, and specify the CMS signed data content-type in
			//the contentType field.
			return null;
		}

		EstruturaMIME mime = new EstruturaMIME(nomeArquivo);
		// The contentDescription is the text of the MIME structure built from the file name, not
		// the bare name.
		DERUTF8String derString = new DERUTF8String(mime.toString());
		// contentType is always data, whatever the file's type.
		DERSet derSet = new DERSet(new ContentHints(PKCSObjectIdentifiers.data, derString));

		return new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, derSet);
	}
}
