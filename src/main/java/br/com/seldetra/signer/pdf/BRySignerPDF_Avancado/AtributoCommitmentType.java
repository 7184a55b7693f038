package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Responsável pela criação do atributo commitmentType.
 *
 */
public class AtributoCommitmentType extends AtributoCMSAbstract {

	/**
	 * Construtor de AtributoCommitmentType.
	 * Apenas o context da assinatura é repassado; os demais argumentos são ignorados.
	 */
	public AtributoCommitmentType(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {

		super(context, null, null, null, 0);
	}

	/**
	 * Gera o atributo commitment type.
	 *
	 * @return Atributo commitment type ou <code>null</code>.
	 * @throws ExcecaoCMS Exceção ocorrida na geração do atributo.
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		// With no commitment type in the context, no attribute is produced and null is returned.
		final TipoCompromisso tipo = context.getTipoCompromisso();
		if (tipo == null)
			return null;

		final CommitmentTypeIndication commitmentIndication = new CommitmentTypeIndication(tipo.getTipoCompromisso());

		// The attribute value is a SET holding a single CommitmentTypeIndication, built from the
		// type's identifier.
		final DERSet commitmentSet = new DERSet(commitmentIndication);

		return new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, commitmentSet);
	}

}
