package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.Time;

/**
 * LPA:
 * <p>
 * É uma sequencia com os seguintes atributos:
 * </p>
 * <p>
 * Versão (inteiro, opcional); Politicas: Lista de políticas permitidas; Data da próxima atualização (Time). <br>
 * Cada política é uma sequencia com a seguinte estrutura:
 * </p>
 * <p>
 * Validade: Data de inicio (Time) Data de fim (Time)
 * <p>
 * dataDeRevogação: Time
 * <p>
 * oid do documento:
 * <p>
 * Url de publicação
 * <p>
 * Algoritmo de Hash usado para calcular o hash da politica (recuperado via oid); Hash da Política
 */

public final class ListaPoliticas {

	/** Versão. */

	private Integer versao = 0;

	/** Próxima atualização. */

	public final Time proximaAtualizacao;

	/** Lista de Políticas. */

	public final List<EntradaPolitica> politicas;

	/**
	 * Construtor padrão da classe do tipo ListaPoliticas.
	 * 
	 * @param sequence
	 *            Valor atribuído à variável sequence do tipo ASN1Sequence.
	 */
	private ListaPoliticas(final ASN1Sequence sequence) {
		int index = 0;

		try {
			final DERInteger numeroVersao = DERInteger.getInstance(sequence.getObjectAt(index));

			versao = numeroVersao.getValue().intValue();

			index++;
		} catch (final Exception e) {
			versao = 0;
		}

		// Listas de políticas.

		final ASN1Sequence arrayPoliticas = ASN1Sequence.getInstance(sequence.getObjectAt(index++));

		politicas = new ArrayList<EntradaPolitica>();
		for (final Enumeration<?> e = arrayPoliticas.getObjects(); e.hasMoreElements();) {

			final Object o = e.nextElement();

			final EntradaPolitica politica;

			if (o instanceof EntradaPolitica) {
				politica = (EntradaPolitica) o;
			} else if (o instanceof ASN1Sequence) {
				politica = new EntradaPolitica((ASN1Sequence) o);
			} else {
				throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", o.getClass().toString()));
			}

			politicas.add(politica);
		}

		// Próxima atualização.

		proximaAtualizacao = Time.getInstance(sequence.getObjectAt(index));

	}

	/**
	 * Método que retorna o ListaPoliticas.
	 * 
	 * @param o
	 *            Object
	 * @return ListaPoliticas
	 */
	public static ListaPoliticas fromObject(final Object o) {
		final ListaPoliticas retorno;

		if (o instanceof ListaPoliticas) {
			retorno = (ListaPoliticas) o;
		} else {
			if (o instanceof ASN1Sequence) {
				retorno = new ListaPoliticas((ASN1Sequence) o);
			} else {
				throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", o.getClass().toString()));
			}
		}

		return retorno;
	}

	/**
	 * Método que retorna a proximaAtualização.
	 * 
	 * @return time
	 */
	private Time getProximaAtualizacao() {
		return proximaAtualizacao;
	}

	/**
	 * Método que retorna a lista de políticas.
	 * 
	 * @return List<EntradaPolitica>
	 */
	private List<EntradaPolitica> getPoliticas() {
		return politicas;
	}

	/**
	 * Método que retorna a versão da lista.
	 * 
	 * @return Integer
	 */
	@SuppressWarnings("unused")
	private Integer getVersao() {
		return versao;
	}
}
