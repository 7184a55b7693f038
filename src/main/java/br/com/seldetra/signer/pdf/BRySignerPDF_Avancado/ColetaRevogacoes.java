/*
 * A verification step that gathers revocation data into public fields: CRLs from the CMS structure
 * and from the signature's own list, plus the signature's OCSP response.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import java.util.ArrayList;
import java.util.List;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;

/**
 * Coleta as LCRs e a resposta OCSP do CMS e do atributo revocation-values.
 */
public final class ColetaRevogacoes extends VerificacaoPasso {

	protected final GerenciadorDeCadeiaELCR gerenciador;
	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();
	public List<X509LCR> crls = new ArrayList<X509LCR>();
	public RespostaOCSPBasica ocspBasica;

	public ColetaRevogacoes(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciador) {
		super(status, dados, assinatura, politica);
		this.gerenciador = gerenciador;
	}

	@Override
	public void verificar() {
		// CMS CRLs come first. Because contains uses X509LCR equality, a CRL found in both
		// sources, or seen again on a repeated call, is added once.
		for (X509LCR l : dados.getCrls()) if (!crls.contains(l)) crls.add(l);
		for (X509LCR l : assinatura.obterLCRs()) if (!crls.contains(l)) crls.add(l);
		// This is overwritten on every call, so it becomes null whenever the signature's
		// ocspResponse is null.
		ocspBasica = assinatura.ocspResponse;
	}
}
