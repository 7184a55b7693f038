package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Classe para geração do atributo de política para a assinatura PAdES 
 *
 */
public class PolicyAttribute extends GeradorAtributoAssinado{
	
	/**
	 * Construtor 
	 * @param contexto Contexto da assinatura
	 * @param assinador ContextoAssinador
	 * @param provedor ContainerCMS
	 * @param parametros AssinaturaCMS
	 * @param tipoAtributo tipo do atributo a ser gerado
	 */
	public PolicyAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo) {
		super(contexto, assinador, provedor, parametros, tipoAtributo);
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {
		Attribute attr = null;
		Padrao padrao = contexto.getPoliticaAssinatura().getPadrao();
		
		// The policy is embedded only for PAdES. Any other standard returns null, so callers must
		// accept an absent attribute.
		if (padrao == Padrao.PADES) {
			// The policy bytes are wrapped as an octet string without being parsed.
			Attribute procuracaoAtributo = new Attribute(SignatureOids.policyAttrOid, new DERSet(new DEROctetString(contexto.getPoliticaAssinatura().getBytesPolitica())));
			attr = procuracaoAtributo;
		}
		return attr;
	}
}
