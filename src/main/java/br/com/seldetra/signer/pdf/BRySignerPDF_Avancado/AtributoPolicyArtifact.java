package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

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
public class AtributoPolicyArtifact extends AtributoCMSAbstract{
	
	/**
	 * Construtor 
	 * @param context Contexto da assinatura
	 * @param signer ContextoAssinador
	 * @param holder DadosCMS
	 * @param helper AssinaturaCMS
	 * @param index tipo do atributo a ser gerado
	 */
	public AtributoPolicyArtifact(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
	}
	
	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		Attribute attr = null;
		Padrao padrao = context.getPoliticaAssinatura().getPadrao();
		
		// The policy is embedded only for PAdES. Any other standard returns null, so callers must
		// accept an absent attribute.
		if (padrao == Padrao.PADES) {
			// The policy bytes are wrapped as an octet string without being parsed.
			attr = new Attribute(AttributeOids.POLICY_ARTIFACT, new DERSet(new DEROctetString(context.getPoliticaAssinatura().getBytesPolitica())));
		}
		return attr;
	}
}
