/*
 * Verifies PDF signatures through the inherited flow, but collects InformacaoAssinaturaPdf entries
 * that also carry the location, reason and signature field name taken from each PDF signature
 * status.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaPDF;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.pdf.verificacao.Verificador;

/**
 * Classe implementadora para verificacao de assinaturas em PDF
 */
public class ValidaAssinaturaDigitalPdf extends ValidaAssinaturaDigitalBase {

	@Override
	protected VerificadorAbstract getInstanceVerificador() {
		return new Verificador(getCacheCertificado(), getCacheLCR());
	}

	@Override
	protected InformacaoAssinatura getInstanceInformacaoAssinatura() {
		return new InformacaoAssinaturaPdf();
	}

	@Override
	protected InformacaoAssinatura adicionaAssinatura(StatusAssinaturaAbstract assinatura) {
		// Both casts rely on the PDF verifier yielding StatusAssinaturaPDF and on the factory
		// override above. super has already put the entry in the list, so the fields set next
		// appear on that listed object.
		StatusAssinaturaPDF status = (StatusAssinaturaPDF) assinatura;
		InformacaoAssinaturaPdf infoAssinatura = (InformacaoAssinaturaPdf) super.adicionaAssinatura(assinatura);
		infoAssinatura.setLocal(status.getLocal());
		infoAssinatura.setRazao(status.getRazao());
		infoAssinatura.setCampoAssinatura(status.getCampoAssinatura());
		return infoAssinatura;
	}
}
