/*
 * Parses a validation rules sequence into signature rules, certificate validation, optional
 * timestamp validation and algorithm restrictions. It walks the elements with a single index that
 * advances only past the parts that are present. Each required part is the content of a tagged
 * element and must be a sequence; otherwise a localized IllegalArgumentException names the class
 * of that content. An element tagged [3] is recognised only so that it can be stepped over.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Every element is tagged. Order is fixed: signature rules, certificate validation, optional [2]
 * timestamp validation, optional [3], then algorithm restrictions.
 */
public final class RegrasValidacao {
	public final RegrasAssinatura regrasAssinatura;
	public final ValidacaoCertificados validacaoCertificados;
	/**
	 * Not final because it is assigned only when a [2] element is present, and stays null
	 * otherwise.
	 */
	public ValidacaoCarimbo validacaoCarimbo;
	public final RestricoesAlgoritmos restricoes;

	/**
	 * Index trace: for [0],[1],[2],[3],[4] the index moves from 2 to 3 to 4, and restrictions come
	 * from element 4. For [0],[1],[4] it stays at 2, and restrictions come from element 2. The
	 * sequence therefore needs at least three elements.
	 */
	RegrasValidacao(ASN1Sequence sequencia) {
		int index = 0;
		// The first two elements are taken in order, and their tag numbers are not checked.
		ASN1Primitive primitive = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index++)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.regrasAssinatura = new RegrasAssinatura((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}

		primitive = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index++)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.validacaoCertificados = new ValidacaoCertificados((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}

		// At least one more element must follow, or getObjectAt throws. Without tag 2,
		// validacaoCarimbo stays null.
		ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
		if (taggedObject.getTagNo() == 2) {
			primitive = taggedObject.getObject();
			if (primitive instanceof ASN1Sequence)
				this.validacaoCarimbo = new ValidacaoCarimbo((ASN1Sequence) primitive);
			else {
				CmsMessages mensagens = CmsMessages.createMessages();
				throw new IllegalArgumentException(mensagens.getString(
					"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
			}

			// The index advances only after the timestamp part has been parsed, which keeps the
			// later checks aimed at the next element.
			index++;
		}

		// An element tagged [3] is skipped without being parsed
		taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
		if (taggedObject.getTagNo() == 3)
			index++;

		// Algorithm restrictions come from whatever element sits at index; its tag number is not checked.
		primitive = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.restricoes = new RestricoesAlgoritmos((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}
	}

	/**
	 * Returns an existing instance unchanged or parses a sequence; any other reference, including
	 * null through getClass, ends in an exception.
	 */
	private static RegrasValidacao getInstance(Object reference) {
		if (reference instanceof RegrasValidacao)
			return (RegrasValidacao)reference;

		if (reference instanceof ASN1Sequence)
			return new RegrasValidacao((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private RegrasAssinatura getRegrasAssinatura()
	{
		return this.regrasAssinatura;
	}

	private ValidacaoCertificados getValidacaoCertificados()
	{
		return this.validacaoCertificados;
	}

	private ValidacaoCarimbo getValidacaoCarimbo()
	{
		return this.validacaoCarimbo;
	}

	private RestricoesAlgoritmos getRestricoes()
	{
		return this.restricoes;
	}
}
