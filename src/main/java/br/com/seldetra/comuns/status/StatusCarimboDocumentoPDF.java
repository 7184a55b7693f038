package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.x509.carimbo.Carimbo;

/**
 * Status de um carimbo do tempo de documento (DocTimeStamp) dentro de um PDF.
 */
public class StatusCarimboDocumentoPDF extends StatusAssinaturaPDF {

	private static final long serialVersionUID = 2000000L;

	private transient Carimbo carimbo;

	public StatusCarimboDocumentoPDF(StatusVerificacaoEnum statusVerificacao) {
		super(statusVerificacao);
	}

	public Carimbo getCarimbo() {
		return carimbo;
	}

	public void setCarimbo(Carimbo carimbo) {
		this.carimbo = carimbo;
	}
}
