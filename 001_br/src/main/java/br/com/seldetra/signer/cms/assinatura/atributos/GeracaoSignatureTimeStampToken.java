/*
 * Time-stamps the digest of this file's signature block through the inherited carimbo flow.
 * gerarAtributo returns null before any hashing when no stamp is wanted; otherwise the parent
 * calls gerarConteudo, sends the digest to the signer context and wraps the returned ContentInfo
 * under id-aa-signatureTimeStampToken.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Gera o carimbo de tempo sobre o hash do bloco de assinatura
 */
public class GeracaoSignatureTimeStampToken extends GeracaoCarimbo {

	/**
	 * Construtor
	 * 
	 * @param contextoCMS
	 * @param contextoAssinador
	 * @param estrutura
	 * @param assinatura
	 * @param posicao
	 */
	public GeracaoSignatureTimeStampToken(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		super(contextoCMS, contextoAssinador, estrutura, null, posicao);
		this.oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	}
	
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
				
		PoliticaAssinatura politica			= this.contextoCMS.getPoliticaAssinatura();

		boolean completa  	                = this.contextoCMS.isGerarAssinaturaCompleta();
		// A stamp is made for a complete signature, or else when the standard is CADES or PADES
		// and the signer context allows stamping; e.g. incomplete PADES with stamping allowed is
		// stamped, incomplete with another standard yields null.
		boolean deveCarimbar				= !this.contextoCMS.isGerarAssinaturaCompleta() && (politica.getPadrao() == Padrao.CADES || politica.getPadrao() == Padrao.PADES) && contextoAssinador.isPodeCarimbar();

		if (!completa && !deveCarimbar)
		    return null;
		
		return super.gerarAtributo();
	}

	@Override
	public final byte[] gerarConteudo() throws ExcecaoCMS {

		try {

			// This digest, not the raw block, is what the parent hands to the signer context.
			return X509Util.calcularHash(this.contextoCMS.getAlgoritmoHash(), this.contextoCMS.getBlocoDeAssinatura(this.posicao));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.signatureTimeStampToken", e);
		}
	}

}
