/*
 * A verification step that fills assinatura.certificado from the certificados list, which the
 * caller must populate before verificar runs.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Localiza, entre os certificados coletados, o certificado do signatario.
 */
public final class ColetaCertificadosAssinante extends VerificacaoPasso {

	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	public ColetaCertificadosAssinante(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		// A signer certificate that is already set is kept. The list is copied into a HashSet, so
		// duplicate entries are passed once to findCertificate.
		if (assinatura.certificado == null) {
			assinatura.certificado = assinatura.findCertificate(new HashSet<X509Certificado>(certificados));
		}
	}
}
