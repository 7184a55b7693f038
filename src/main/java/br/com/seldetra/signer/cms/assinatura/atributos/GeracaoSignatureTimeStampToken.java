/*
 * Builds the signature time-stamp attribute. gerarConteudo hashes the signature block at the
 * generator's position with the context's hash algorithm. The inherited gerarAtributo then sends
 * that hash to contextoAssinador.gerarCarimbo and wraps the returned token under
 * id_aa_signatureTimeStampToken. The signature blocks must already be in the context, so this runs
 * after signing.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoSignatureTimeStampToken extends GeracaoCarimbo {

	public GeracaoSignatureTimeStampToken(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, final int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, null, posicao);
		this.oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		final PoliticaAssinatura politica = contextoCMS.getPoliticaAssinatura();
		// True for a complete signature. Otherwise it is true only for CAdES or PAdES policies
		// when the signer context allows stamping. When false, the attribute is left out by
		// returning null.
		final boolean podeAtualizarCarimbo = contextoCMS.isGerarAssinaturaCompleta()
				|| (!contextoCMS.isGerarAssinaturaCompleta() && (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.PADES) && contextoAssinador.isPodeCarimbar());
		if (podeAtualizarCarimbo) {
			return super.gerarAtributo();
		}
		return null;
	}

	@Override
	protected byte[] gerarConteudo() throws ExcecaoCMS {
		byte[] resposta = null;
		try {
			AlgoritmoHash algoritmo = contextoCMS.getAlgoritmoHash();
			byte[] assinatura = contextoCMS.getBlocoDeAssinatura(posicao);
			resposta = X509Util.calcularHash(algoritmo, assinatura);
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.signatureTimeStampToken", e);
		}
		return resposta;
	}
}
