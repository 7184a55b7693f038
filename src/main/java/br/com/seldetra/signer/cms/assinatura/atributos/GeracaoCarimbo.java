package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Timestamp attribute: subclasses supply the bytes to stamp in gerarConteudo, and the token
 * returned by gerarCarimbo becomes the attribute value under oid.
 */
public abstract class GeracaoCarimbo extends GeracaoAtributo {

	public GeracaoCarimbo(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	public Attribute gerarAtributo() throws ExcecaoCMS {
		byte[] conteudo = gerarConteudo();
		try {
			CMSSignedData attributoCarimbo = contextoAssinador.gerarCarimbo(contextoCMS, conteudo);
			// inclui cadeia, LCRs e resposta OCSP quando a política exige ambos os atributos não assinados
			if (contextoCMS.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios()
					.contains(CadesOids.certificateChainOid.getId())
					&& contextoCMS.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios()
							.contains(CadesOids.revocationDataOid.getId())) {
				// Adds the chain, CRLs and OCSP response only when both certificateChainOid and
				// revocationDataOid are mandatory in the policy. If only one is mandatory, nothing
				// is added.
				estrutura.addCertificates(contextoAssinador.getCadeia());
				estrutura.addCrls(contextoAssinador.getLCRs());
				estrutura.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}
			return new Attribute(oid, new DERSet(attributoCarimbo.toASN1Structure()));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.carimbo", e);
		}
	}

	protected abstract byte[] gerarConteudo() throws ExcecaoCMS;

}
