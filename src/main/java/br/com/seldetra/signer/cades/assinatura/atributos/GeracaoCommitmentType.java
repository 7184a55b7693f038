/*
 * Builds the commitment-type indication signed attribute from the commitment type set in the CMS
 * context, and returns null when none is set. Only the CMS context is kept; the constructor drops
 * its other arguments.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoCommitmentType extends GeracaoAtributo {
	public GeracaoCommitmentType(ContextoAssinaturaCMS cs, ContextoAssinador contextoAssinador, CmsSignatureBuilder objetoCMS, SignerInfoWrapper assinatura, int posicao) {
		// The signer context, builder, signer info and position are discarded; gerarAtributo reads
		// only contextoCMS.
		super(cs,null, null, null, 0);
	}

	@Override
	/** Retorna o atributo CommitmentType, ou null quando o contexto não define o tipo de compromisso
	 * 
	 *
	 * @throws ExcecaoCMS - excecao
     */
	public Attribute gerarAtributo() throws ExcecaoCMS {
		TipoCompromisso tipoCompromisso;

		if ((tipoCompromisso = this.contextoCMS.getTipoCompromisso()) == null) {
			return null;
		}
		
		CommitmentTypeIndication commitmentTypeIndication;
		// The enum supplies the commitment identifier, and no qualifiers are added.
		commitmentTypeIndication = new CommitmentTypeIndication(tipoCompromisso.getTipoCompromisso());
	    DERSet derSet = new DERSet(commitmentTypeIndication);

	    // The attribute type is given here directly because this constructor never sets oid.
	    return new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, derSet);
	}
}
