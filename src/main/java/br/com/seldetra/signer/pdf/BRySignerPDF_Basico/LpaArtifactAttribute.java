package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
public class LpaArtifactAttribute extends GeradorAtributoAssinado{

	/**
	 * Construtor 
	 * @param contexto Contexto da assinatura
	 * @param assinador ContextoAssinador
	 * @param provedor ContainerCMS
	 * @param parametros AssinaturaCMS
	 * @param tipoAtributo tipo do atributo a ser gerado
	 */
	public LpaArtifactAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo) {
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
		// Only PAdES policies get this attribute. Any other standard yields null.
		if (padrao == Padrao.PADES) {
			try {
				GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(Padrao.PADES);
				LPA lpa = gerenciadorLPA.getLPA(Padrao.PADES);
				
				// The LPA bytes are embedded unparsed as an octet string.
				Attribute atributoLpaArtefato = new Attribute(SignatureOids.lpaArtifactAttrOid, new DERSet(new DEROctetString(lpa.getBytesLPA())));
				attr = atributoLpaArtefato;
			} catch (Exception e) {
				// Any failure loading the LPA becomes an ExcecaoCMS, so an unavailable LPA stops
				// attribute generation instead of silently omitting the attribute.
				throw new ExcecaoCMS("excecao.signer.cades.PBADLPAArtifact", e);
			}
		}
		return attr;
	}
}
