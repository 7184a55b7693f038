/*
 * Wraps the raw bytes of the current signature policy in the PBAD policy-artifact attribute, but
 * only when that policy follows PAdES.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class GeracaoPBADPolicyArtifact extends GeracaoAtributo {

	/**
	 * Every argument, including the builder, is handed unchanged to GeracaoAtributo, which
	 * supplies contextoCMS.
	 */
	public GeracaoPBADPolicyArtifact(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
	}

	/**
	 * The context must already hold a policy: a null policy makes the PAdES check throw instead of
	 * returning null.
	 */
	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		// Only PAdES policies carry this attribute; otherwise null is returned. The policy bytes
		// go into an OCTET STRING inside a one-element SET, without exception wrapping.
		if (contextoCMS.getPoliticaAssinatura().getPadrao() == Padrao.PADES) {
			// The policy bytes are read from the context at call time, so a policy set later is
			// the one embedded.
			DEROctetString bytesPolitica = new DEROctetString(contextoCMS.getPoliticaAssinatura().getBytesPolitica());
			return new Attribute(CadesOids.pbadPolicyArtifactOid, new DERSet(bytesPolitica));
		} else {
			return null;
		}
	}

}
