/*
 * Abstract validator that takes each file from getArquivos and either records an electronic
 * signature read from the file's JSON content or turns the content into a file handler. In the
 * second case it runs the subclass-supplied verifier and converts each returned signature status
 * into an InformacaoAssinatura, which it appends to one shared list. The verifier is created once
 * and reused for all files. Chain validation per signature is optional and uses a lazily created
 * ValidaCadeiaAssinaturaDigital. Subclasses supply the verifier, may replace how the signed file
 * is read and may replace the result type.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.util.IPMAssinaturaUtils;
import br.com.torlavia.assinatura.util.SystemLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Classe base utilziada para validacao de arquivo assinado.
 */
public abstract class ValidaAssinaturaDigitalBase extends AssinaturaDigitalAbstract {

	/**
	 * Neither doProcessaVerificacao nor doCarregaAssinaturas clears this list, so a second run
	 * appends to the entries of the first unless resetAssinaturas is called in between.
	 */
	private List<InformacaoAssinatura> assinaturas;

	/**
	 * Filled by getVerificador on first use; the same instance then serves every file in every
	 * run.
	 */
	protected VerificadorAbstract verificador;

	protected boolean validaCadeia;

	/**
	 * Reused for every signature, so adicionaAssinatura overwrites its certificate and date before
	 * each doValida call.
	 */
	protected ValidaCadeiaAssinaturaDigital validadorCadeia;

	protected abstract VerificadorAbstract getInstanceVerificador();

	/**
	 * Starts with an empty list and with chain validation turned off.
	 */
	public ValidaAssinaturaDigitalBase() {
		super();
		resetAssinaturas();
		setValidaCadeia(false);
	}

	/**
	 * Atribuir Assinaturas.
	 * 
	 * @param assinaturas lista de assinaturas
	 */
	public void setAssinaturas(List<InformacaoAssinatura> assinaturas) {
		// Stores the caller's list itself, so later additions go into that same list.
		this.assinaturas = assinaturas;
	}

	/**
	 * Limpa a lista de assinatura.
	 */
	public void resetAssinaturas() {
		this.assinaturas = new ArrayList<>();
	}

	/**
	 * Recupera lista de assinaturas.
	 * 
	 * @return lista de assinaturas
	 */
	public List<InformacaoAssinatura> getAssinaturas() {
		return assinaturas;
	}

	/**
	 * Altera o indicativo para validar cadeia de assinatura.
	 * 
	 * @param validaCadeia
	 */
	public void setValidaCadeia(boolean validaCadeia) {
		this.validaCadeia = validaCadeia;
	}

	/**
	 * Verifica se valida cadeia quando valida assinatura.
	 * 
	 * @return
	 */
	public boolean isValidaCadeia() {
		return this.validaCadeia;
	}

	/**
	 * Retorna instancia do validador de cadeia de assinatura.
	 * 
	 * @return
	 */
	public ValidaCadeiaAssinaturaDigital getValidadorCadeia() {
		if (this.validadorCadeia == null) {
			this.validadorCadeia = new ValidaCadeiaAssinaturaDigital();
		}

		return this.validadorCadeia;
	}

	/**
	 * Counts every entry, including electronic signatures that may carry no certificate data.
	 */
	public boolean isAssinado() {
		if (assinaturas.size() > 0)
			return true;
		else
			return false;
	}

	protected VerificadorAbstract getVerificador() {
		if (this.verificador == null) {
			this.verificador = getInstanceVerificador();
		}

		return this.verificador;
	}

	/**
	 * The input stream is closed in finally even if the conversion throws; the caller owns the
	 * returned handler and must close it.
	 */
	protected FileHandlerOutputStream getArquivoAssinado(AssinaturaDigitalArquivo arquivo) throws Exception {
		CMSUtil util = new CMSUtil();
		InputStream is = arquivo.getConteudoAsInputStream();
		FileHandlerOutputStream assinado;
		try {
			assinado = util.getFileHandler(is);
		} finally {
			is.close();
		}
		return assinado;
	}

	public final void doProcessaVerificacao() throws Exception {
		StatusVerificacao status;
		FileHandlerOutputStream assinado;
		for (AssinaturaDigitalArquivo arquivo : getArquivos()) {
			VerificadorAbstract verificador = getVerificador();
			// Online chain and CRL fetching is switched off again before each file, so changes
			// made to these flags elsewhere do not carry into the loop.
			verificador.setObterCadeiaOnline(false);
			verificador.setObterLCROnline(false);

			// Files recognised as electronic signatures are recorded and skip cryptographic
			// verification entirely.
			if (doVerificaAssinaturaEletronica(arquivo))
				continue;

			assinado = getArquivoAssinado(arquivo);

			try {
				status = verificador.verificarAssinatura(assinado);
				doCarregaAssinaturas(status);
			} finally {
				assinado.close();
			}
		}
	}

	/**
	 * Only files with a download request are checked. Their content is read in full as UTF-8 and,
	 * if it holds an electronic signature, is parsed as JSON. When dataAssinatura is present, the
	 * entry gets a certificate without X509 data marked as electronic and a date parsed as
	 * dd/MM/yyyy HH:mm:ss. A date that does not parse throws out of doProcessaVerificacao. When
	 * the field is absent, the entry is added with neither certificate nor date.
	 */
	private boolean doVerificaAssinaturaEletronica(AssinaturaDigitalArquivo assinado) throws IOException, Exception {
		if (assinado.getRequisicaoDownload() == null) {
			return false;
		}

		InputStream is = assinado.getConteudoAsInputStream();
		String content = IOUtils.toString(is, StandardCharsets.UTF_8);
		is.close();

		if (IPMAssinaturaUtils.hasAssinaturaEletronica(content)) {
			JSONObject jo = new JSONObject(content);
			InformacaoAssinatura infoAssinatura = new InformacaoAssinatura();
			if (jo.has("dataAssinatura")) {
				InformacaoCertificado ic = new InformacaoCertificado(null);
				ic.setAssinaturaEletronica(true);

				infoAssinatura.setCertificado(ic);
				Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(jo.getString("dataAssinatura"));
				infoAssinatura.setDataAssinatura(date);
			}

			getAssinaturas().add(infoAssinatura);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When no status carries a signer certificate, only the error is set and nothing is added.
	 * Otherwise each non-null status is added, even one without a certificate. Each null status
	 * sets the error flag but the loop continues. For example, statuses [A with certificate, null]
	 * add one entry and set the error.
	 */
	public final void doCarregaAssinaturas(StatusVerificacao status) {
		if (!hasAssinatura(status)) {
			setError(true, "Nenhuma assinatura digital encontrada.");
			return;
		}

		for (StatusAssinaturaAbstract assinatura : status.getStatusAssinaturas()) {
			if (assinatura != null)
				adicionaAssinatura(assinatura);
			else
				setError(true, "Assinatura n\u00e3o \u00edntegra, falha na verifica\u00e7\u00e3o.");
		}
	}

	/**
	 * An empty list is false; otherwise true as soon as one non-null status has a signer
	 * certificate.
	 */
	private boolean hasAssinatura(StatusVerificacao statusVerificacao) {
		if (statusVerificacao.getStatusAssinaturas().size() == 0)
			return false;

		for (StatusAssinaturaAbstract status : statusVerificacao.getStatusAssinaturas()) {
			if (status != null && status.getCertificadoSignatario() != null)
				return true;
		}

		return false;
	}

	/**
	 * Factory hook so subclasses can collect a richer result type.
	 */
	protected InformacaoAssinatura getInstanceInformacaoAssinatura() {
		return new InformacaoAssinatura();
	}

	/**
	 * The entry is built from the signer certificate and signing instant. With chain validation
	 * on, the same certificate and date are validated, and the result and alerts are stored on the
	 * entry. Any exception marks the chain invalid and logs a warning, but the entry is still
	 * added. It is returned so subclasses can fill further fields.
	 */
	protected InformacaoAssinatura adicionaAssinatura(StatusAssinaturaAbstract assinatura) {
		InformacaoAssinatura infoAssinatura = getInstanceInformacaoAssinatura();
		infoAssinatura.setCertificado(assinatura.getCertificadoSignatario());
		infoAssinatura.setDataAssinatura(assinatura.getDataInstanteAssinatura());

		if (isValidaCadeia()) {
			getValidadorCadeia().setCertificado(assinatura.getCertificadoSignatario());
			getValidadorCadeia().setData(assinatura.getDataInstanteAssinatura());
			try {
				getValidadorCadeia().doValida();
				infoAssinatura.getCertificado().setCadeiaValida(getValidadorCadeia().isValido());
				infoAssinatura.getCertificado().setAlertasErrosCadeia(getValidadorCadeia().getAlertasEErros());
			} catch (Exception e) {
				infoAssinatura.getCertificado().setCadeiaValida(false);
				SystemLog.logWarning("N\u00e3o foi poss\u00edvel obter a cadeia de certificados");
				e.printStackTrace();
			}
		}

		getAssinaturas().add(infoAssinatura);
		return infoAssinatura;
	}
}
