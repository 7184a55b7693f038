package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * Representa o atributo do certificado, gerado no formato V1 para SHA-1 e V2 para os demais algoritmos.
 * 
 */
public class AtributoCertificado extends GeradorAtributoAssinado {

	/**
	 * Construtor padrão da classe do tipo AtributoCertificado. Apenas o contexto é repassado.
	 */
	public AtributoCertificado(final ContextoAssinaturaCades contexto, final ContextoAssinador assinador, final ContainerCMS provedor, final AssinaturaCMS parametros, final int tipoAtributo) {
		super(contexto, null, null, null, 0);
	}

	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {
		if (contexto.getAlgoritmoHash() == AlgoritmoHash.SHA1) {
			return new AtributoCertificadoV1(contexto, assinador, provedor, parametros, tipoAtributo).gerarAtributo();
		}
		return new AtributoCertificadoV2(contexto, assinador, provedor, parametros, tipoAtributo).gerarAtributo();
	}
}
