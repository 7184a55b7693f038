/*
 * Builds the PBAD LPA artifact attribute: when the policy's standard is PADES, the raw LPA bytes
 * for PADES are wrapped as one octet string inside a single-element set. For any other standard it
 * returns null, so no attribute is added.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class GeracaoPBADLPAArtifact extends GeracaoAtributo {

	public GeracaoPBADLPAArtifact(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		if (contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.PADES) {
			try {
				
				// Any failure while fetching or encoding the LPA, including a null result,
				// surfaces through the catch below as ExcecaoCMS.
				LPA lpa = GerenciadorLPA.getInstance(Padrao.PADES).getLPA(Padrao.PADES);

				DEROctetString bytesLPA = new DEROctetString(lpa.getBytesLPA());

				return new Attribute(CadesOids.pbadLpaArtifactOid, new DERSet(bytesLPA));
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.cades.PBADLPAArtifact", e);
			}
		} else {
			// Non-PADES policies carry no LPA artifact.
			return null;
		}
	}

}
