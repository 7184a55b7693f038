/*
 * A verification step that only reports: the caller fills crls and ocspBasica, and verificar adds
 * informative messages to the status.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import java.util.ArrayList;
import java.util.List;

/**
 * Registra no status os dados de revogacao coletados para a assinatura.
 */
public final class ColetaCrls extends VerificacaoPasso {

	public List<X509LCR> crls = new ArrayList<X509LCR>();
	public RespostaOCSPBasica ocspBasica;

	public ColetaCrls(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		// The CRL message gets the list size as its argument, for example 3 for three CRLs. An
		// empty list and a null OCSP response register nothing.
		if (!crls.isEmpty()) registrar("info.assinatura.crl", status, null, null, crls.size());
		if (ocspBasica != null) registrar("info.assinatura.ocsp", status, null, null);
	}
}
