package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Metodo padrao para os carimbos (OID que geram atributos do tipo
 * ContentInfo)
 */
public abstract class GeracaoCarimbo extends GeracaoAtributo {

	/**
	 * Construtor
	 * 
	 * @param contextoCMS
	 * @param contextoAssinador
	 * @param estrutura         evelope CMS caso necessário
	 * @param assinatura        assinatura criada anteriormente
	 * @param posicao           do arquivo sendo assinado
	 */
	public GeracaoCarimbo(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	/**
	 * The attribute's single value is the ContentInfo of the timestamp token obtained for the
	 * bytes from gerarConteudo. This requires contextoAssinador, estrutura and oid to be set.
	 */
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		// This is called outside the try, so an ExcecaoCMS from the subclass propagates unchanged
		// instead of being rewrapped below.
		byte[] conteudo = this.gerarConteudo();
		try {

			CMSSignedData carimbo = this.contextoAssinador.gerarCarimbo(this.contextoCMS, conteudo);

			/* Adiciona certificados, LCRs e resposta OCSP na estrutura */
			if (this.contextoCMS.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios()
					.contains(CmsOids.certValuesOid.getId())
					&& this.contextoCMS.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios()
							.contains(CmsOids.revocationValuesOid.getId())) {

				// Validation data is added to the envelope only when the policy lists both
				// certValues and revocationValues as mandatory unsigned attributes. Either one
				// alone adds nothing.
				this.estrutura.addCertificates(contextoAssinador.getCadeia());
				this.estrutura.addCrls(contextoAssinador.getLCRs());
				this.estrutura.addOcspResponse(contextoAssinador.getRespostaOCSP());
			}

			return new Attribute(this.oid, new DERSet(carimbo.getContentInfo()));
		} catch (Exception e) {

			// Every failure from the timestamp request or the envelope updates is reported under
			// this one message key.
			throw new ExcecaoCMS("excecao.signer.cades.carimbo", e);
		}
	}

	/**
	 * Implementar para informar o conteudo utilizado pra gerar o carimbo
	 * 
	 * @return conteudo
	 * @throws ExcecaoCMS
	 */
	public abstract byte[] gerarConteudo() throws ExcecaoCMS;

}
