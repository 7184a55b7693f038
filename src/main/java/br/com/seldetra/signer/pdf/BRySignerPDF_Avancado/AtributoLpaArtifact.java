package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Classe para geração do atributo de efeitos da LPA para a assinatura PAdES 
 *
 */
public class AtributoLpaArtifact extends AtributoCMSAbstract{

	/**
	 * Construtor 
	 * @param context Contexto da assinatura
	 * @param signer ContextoAssinador
	 * @param holder DadosCMS
	 * @param helper AssinaturaCMS
	 * @param index tipo do atributo a ser gerado
	 */
	public AtributoLpaArtifact(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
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
		// Only PAdES policies get this attribute. Any other standard yields null.
		if (padrao == Padrao.PADES) {
			try {
				GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(Padrao.PADES);
				LPA lpa = gerenciadorLPA.getLPA(Padrao.PADES);
				
				// The LPA bytes are embedded unparsed as an octet string.
				attr = new Attribute(AttributeOids.LPA_ARTIFACT, new DERSet(new DEROctetString(lpa.getBytesLPA())));
			} catch (Exception e) {
				// Any failure loading the LPA becomes an ExcecaoCMS, so an unavailable LPA stops
				// attribute generation instead of silently omitting the attribute.
				throw new ExcecaoCMS("excecao.signer.cades.PBADLPAArtifact", e);
			}
		}
		return attr;
	}
}
