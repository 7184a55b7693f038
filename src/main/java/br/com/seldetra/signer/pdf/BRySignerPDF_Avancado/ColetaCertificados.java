/*
 * A verification step that merges two sources into the public certificados field: the certificates
 * found in the CMS structure and those returned by the signature's own certificate list. The field
 * stays available after the call.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import java.util.ArrayList;
import java.util.List;

/**
 * Coleta os certificados do CMS e do atributo certificate-values.
 */
public final class ColetaCertificados extends VerificacaoPasso {

	protected final GerenciadorDeCadeiaELCR gerenciador;
	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	public ColetaCertificados(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciador) {
		super(status, dados, assinatura, politica);
		this.gerenciador = gerenciador;
	}

	@Override
	public void verificar() {
		// CMS certificates come first, then the signature's. Because contains relies on
		// X509Certificado equality, a certificate present in both sources, or seen again on a
		// repeated call, is added once.
		for (X509Certificado c : dados.getCertificates()) if (!certificados.contains(c)) certificados.add(c);
		for (X509Certificado c : assinatura.obterCertificados()) if (!certificados.contains(c)) certificados.add(c);
	}
}
