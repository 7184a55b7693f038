package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.util.Mensagens;
import br.com.seldetra.signer.pdf.politica.PoliticaAssinaturaPDFBasica;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;

/** Classe abstrata base para verificadores de objetos DSS/VRI. */
public abstract class VerificationBase {

	// Mensageiro
	private final Mensagens mensagens = MensagensPdf.getInstancia();
	protected final GerenciadorDeCadeiaELCR chainManager;
	protected PoliticaAssinaturaPDFBasica policy;
	/** Status */
	protected StatusAbstract status;
	/** Data and hour of signature/timestamp verification. */
	protected Date verificationDate;
	protected boolean verified;
	protected boolean completed;
	/** This cache holds the certificates and CRLs contained in the DSS. */
	protected final Map<Long, Object> cachedObjects;

	/**
	 * load runs inside this constructor, before any subclass field initializer. So load may use
	 * only chainManager and cachedObjects, which is why cachedObjects is created first.
	 */
	public VerificationBase(final GerenciadorDeCadeiaELCR chainManager, final COSDictionary values) {
		this.chainManager = chainManager;
		this.cachedObjects = new HashMap<>();
		this.load(values);
	}

	public final void setPolicy(final PoliticaAssinaturaPDFBasica policy) {
		this.policy = policy;
	}

	/** Set the verification date. */
	public final void setVerificationDate(final Date verificationDate) {
		this.verificationDate = verificationDate;
	}

	public final boolean isVerified() {
		return verified;
	}

	public final boolean isCompleted() {
		return completed;
	}

	/**
	 * Stores the status that registerMessage writes into, so it must run before any message is
	 * registered. The dictionary is not read here; the subclass overrides read it.
	 */
	public void setStatus(final StatusAbstract status, final COSDictionary vriOrDss) {
		this.status = status;
	}

	/** Read the entries from the VRI or DSS objects and loads the correct information. */
	protected abstract void load(COSDictionary values);

	/**
	 * Grava um determinado status no objeto resultante de saida.
	 *
	 * @param chaveMensagem String contendo a chave da mensagem (.properties)
	 * @param statusVerificacaoEnum StatusVerificacaoEnum para o status ou {@code null} para uma
	 *     mensagem informativa
	 */
	protected final void registerMessage(
			final String chaveMensagem,
			final StatusVerificacaoEnum statusVerificacaoEnum,
			final Object... parametros) {
		// A non-null level overwrites the overall verification status. Null only adds an
		// informative message.
		if (statusVerificacaoEnum != null) {
			status.setStatusVerificacao(statusVerificacaoEnum);
		}

		final ChaveDescricao mensagem =
				new ChaveDescricao(chaveMensagem, mensagens.getString(chaveMensagem, parametros));
		// VALIDO_COM_ALERTA goes to the alerts list and every other non-null level goes to the
		// errors list.
		if (statusVerificacaoEnum == null) {
			status.getListaInfos().add(mensagem);
		} else if (statusVerificacaoEnum == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			status.getListaAlertas().add(mensagem);
		} else {
			status.getListaErros().add(mensagem);
		}
	}

	private ChaveDescricao createDescription(final String key, final Object... parametros) {
		ChaveDescricao description;

		if (parametros != null) {
			description = new ChaveDescricao(key, mensagens.getString(key, parametros));
		} else {
			description = new ChaveDescricao(key, mensagens.getString(key));
		}
		return description;
	}

	/** Return a map containing the pair (ID-Object). */
	private Map<Long, Object> getCachedObjects() {
		return cachedObjects;
	}
}
