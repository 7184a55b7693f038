/*
 * Base class for every verification step. It holds the status, CMS data, signer and policy that a
 * step works on, and provides helpers. registrar sets the outcome and files a message under infos,
 * alerts or errors. valor reads the first value of a signed or unsigned attribute. obrigatorio and
 * naoPermitido look the OID up in the policy lists and return false when there is no policy.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * Um passo da verificacao de um assinante de CMS embutido em PDF; {@link #verificar()} executa o passo e registra as
 * mensagens no status da assinatura.
 */
public abstract class VerificacaoPasso {

	protected final StatusAssinaturaAbstract status;
	protected final DadosCMS dados;
	protected final AssinaturaCMS assinatura;
	protected final PoliticaAssinatura politica;

	public VerificacaoPasso(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		this.status = status;
		this.dados = dados;
		this.assinatura = assinatura;
		this.politica = politica;
	}

	/** Executa o passo. */
	public abstract void verificar();

	/**
	 * The message text comes from MensagensPdf by key, with parametros filling its placeholders. A
	 * null tipo leaves the verification status untouched and adds an info. VALIDO_COM_ALERTA goes
	 * to alerts, and every other value, including VALIDO, goes to errors.
	 */
	protected static void registrar(String chave, StatusAbstract status, Exception excecao, StatusVerificacaoEnum tipo, Object... parametros) {
		if (tipo != null) {
			status.setStatusVerificacao(tipo);
		}
		final ChaveDescricao descricao = new ChaveDescricao(chave, MensagensPdf.getInstancia().getString(chave, parametros), parametros);
		if (excecao != null) {
			descricao.setExcecao(excecao);
		}
		if (tipo == null) status.getListaInfos().add(descricao);
		else if (tipo == StatusVerificacaoEnum.VALIDO_COM_ALERTA) status.getListaAlertas().add(descricao);
		else status.getListaErros().add(descricao);
	}

	/** Primeiro valor do atributo (assinado ou nao), ou nulo. */
	protected final ASN1Encodable valor(ASN1ObjectIdentifier oid, boolean assinado) {
		// With no signer information this returns null instead of throwing, so callers treat the
		// attribute as absent.
		if (assinatura.signerInformation == null) return null;
		final AttributeTable tabela = assinado ? assinatura.signerInformation.getSignedAttributes() : assinatura.signerInformation.getUnsignedAttributes();
		if (tabela == null) return null;
		final Attribute atributo = tabela.get(oid);
		// Only the first value of a multi-valued attribute is returned; a null result always means
		// the attribute is not in the chosen table.
		return atributo == null ? null : atributo.getAttrValues().getObjectAt(0);
	}

	protected final boolean obrigatorio(ASN1ObjectIdentifier oid) {
		// The policy lists hold dotted OID strings, so the match is on oid.getId(), for example
		// "1.2.840.113549.1.9.5" for signing-time.
		return politica != null && politica.getAtributosObrigatorios().contains(oid.getId());
	}

	protected final boolean naoPermitido(ASN1ObjectIdentifier oid) {
		return politica != null && politica.getAtributosNaoPermitidos().contains(oid.getId());
	}
}
