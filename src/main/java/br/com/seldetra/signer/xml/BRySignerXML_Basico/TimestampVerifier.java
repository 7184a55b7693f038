package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCarimbos;

import java.util.List;

/**
 * The Class TimestampVerifier.
 */
public abstract class TimestampVerifier extends BaseVerifier {

	/** The canonicalizador. */
	protected XmlCanonicalizer canonicalizador = new XmlCanonicalizer();

	/** The carimbos. */
	private List<StatusCarimbo> carimbos;

	/** The verificacao carimbos. */
	private final VerificacaoCarimbos verificacaoCarimbos;

	/** The alerta carimbo. */
	private String alertaCarimbo;

	/**
	 * Executar verificacao.
	 */
	@Override
	public final void executarVerificacao() {
		// Statuses are built from the subclass's tokens each time verification runs, replacing any
		// earlier list.
		carimbos = verificacaoCarimbos.inicializarStatus(getCarimbos());

		// Tokens are checked from last to first. Each verified status replaces its entry, so index
		// 0 ends up holding the first token's result.
		for (int i = carimbos.size() - 1; i >= 0; i--) {
			StatusCarimbo TSToken = carimbos.get(i);

			byte[] bytesCarimbo = obterBytesCarimbo(TSToken);

			TSToken = verificacaoCarimbos.verificarCarimbo(TSToken, bytesCarimbo);
			carimbos.set(i, TSToken);
		}

		// Only the first token decides the alert. The key is added once even when another verifier
		// already added the same one.
		if (!carimbos.isEmpty() && carimbos.get(0).getStatusVerificacao() != StatusVerificacaoEnum.VALIDO
				&& !statusAssinatura.getRetornoAlertas().getListaDeChaves().contains(alertaCarimbo)) {
			adicionarStatus(alertaCarimbo, statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

	/**
	 * Definir alerta carimbo.
	 *
	 * @param elementName the element name
	 */
	private void definirAlertaCarimbo(String elementName) {
		// Any name other than these two, ArchiveTimeStamp included, maps to the archive timestamp
		// alert.
		if (elementName.equals("SignatureTimeStamp")) {
			alertaCarimbo = "alerta.assinatura.carimbo.signatureTimeStampToken";
		}

		else if (elementName.equals("SigAndRefsTimeStamp")) {
			alertaCarimbo = "alerta.assinatura.carimbo.escTimeStamp";
		}

		else {
			alertaCarimbo = "alerta.assinatura.carimbo.archiveTimestamp";
		}
	}

	/**
	 * Instantiates a new timestamp verifier.
	 *
	 * @param statusAssinatura the status assinatura
	 * @param contexto the contexto
	 * @param dados the dados
	 * @param politica the politica
	 * @param gerenciadorCadeia the gerenciador cadeia
	 * @param ctxVerificacao the ctx verificacao
	 */
	public TimestampVerifier(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contexto, XAdESSignature dados,
			PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciadorCadeia, ContextoVerificacao ctxVerificacao) {
		super(statusAssinatura, contexto, dados, politica);
		// getNomeElemento runs here before subclass fields are initialized, so overrides must not
		// depend on instance fields.
		this.verificacaoCarimbos = new VerificacaoCarimbos(statusAssinatura, politica, gerenciadorCadeia, ctxVerificacao,
				getNomeElemento(), dados.countersignature);

		definirAlertaCarimbo(getNomeElemento());
	}

	/**
	 * Obtem element name.
	 *
	 * @return the element name
	 */
	protected abstract String getNomeElemento();

	/**
	 * Obtem timestamps.
	 *
	 * @return the timestamps
	 */
	protected abstract List<Object> getCarimbos();

	/**
	 * Obtem bytes of timestamp.
	 *
	 * @param timestampToken the timestamp token
	 * @return the byte[]
	 */
	protected abstract byte[] obterBytesCarimbo(StatusCarimbo timestampToken);
}
