/*
 * Collects the per-signature statuses of one verification and derives from them a general status
 * and a signature standard, each cached in a field once computed. Adding entries clears the cached
 * general status, so the next getStatusGeral recomputes it as the highest-ordinal status among the
 * entries. Lookups by signer certificate compare SHA-1 hash strings.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StatusVerificacao implements Serializable {

	private static final long serialVersionUID = 2855929793303229764L;
	
	/**
	 * Returned directly by getStatusAssinaturas; add entries through addStatusAssinatura or
	 * setStatusAssinaturas so the cached general status is reset.
	 */
	private final List<StatusAssinaturaAbstract> statusAssinaturas = new ArrayList<>();
	private StatusVerificacaoEnum statusGeral;
	private PadraoAssinaturaEnum padraoAssinatura;

	public StatusVerificacao(PadraoAssinaturaEnum padraoAssinatura){		
	}

	public void addStatusAssinatura(StatusAssinaturaAbstract status) {
		statusAssinaturas.add(status);
		setStatusGeral(null);
	}

	/**
	 * Appends to the current entries instead of replacing them; a null list throws
	 * NullPointerException.
	 */
	public void setStatusAssinaturas(List<StatusAssinaturaAbstract> status) {
		for (StatusAssinaturaAbstract statusAssinaturaAbstract : status) {
			statusAssinaturas.add(statusAssinaturaAbstract);
		}
		setStatusGeral(null);
	}

	public List<X509Certificado> getAssinantes() {
		List<X509Certificado> signatarios = new ArrayList<X509Certificado>();
		for (StatusAssinaturaAbstract status : getStatusAssinaturas()) {
			signatarios.add(status.getCertificadoSignatario());
		}
		return signatarios;
	}

	public StatusAssinaturaAbstract getStatusAssinatura(X509Certificado certificado) {
		for (StatusAssinaturaAbstract status : getStatusAssinaturas()) {
			// The first entry whose signer has the same SHA-1 hash text wins; null when none
			// matches.
			if (certificado.getHashCertificadoString(AlgoritmoHash.SHA1).equals(
					status.getCertificadoSignatario().getHashCertificadoString(AlgoritmoHash.SHA1))) {
				return status;
			}
		}
		return null;
	}

	public List<StatusAssinaturaAbstract> getStatusAssinaturas() {
		return statusAssinaturas;
	}

	public StatusCadeiaVerificacao getStatusCadeiaAssinatura(
			X509Certificado certificado) {
		StatusAssinaturaAbstract status = getStatusAssinatura(certificado);
		// Null when no entry matches the certificate.
		return status != null ? status.getStatusCadeiaAssinatura() : null;
	}

	public StatusVerificacaoEnum getStatusGeral() {
		// Computed once and reused until an add or setStatusGeral(null) clears it.
		if (statusGeral == null) {
			setStatusGeral(verificarStatusAssinatura());
		}
		return statusGeral;
	}

	private StatusVerificacaoEnum verificarStatusAssinatura() {
		// Starts at VALIDO and keeps whichever status has a higher ordinal, so the enum's
		// declaration order ranks severity; an empty list yields VALIDO.
		StatusVerificacaoEnum statusCalculado = StatusVerificacaoEnum.VALIDO;
		for (int i = 0; i < getStatusAssinaturas().size(); i++) {
			if (getStatusAssinaturas().get(i).getStatusVerificacao().ordinal() > statusCalculado.ordinal()) {
				statusCalculado = getStatusAssinaturas().get(i).getStatusVerificacao();
				// INVALIDO_NAO_INTEGRO returns at once, so later entries are not compared, even
				// ones with a higher ordinal.
				if(statusCalculado == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO){
					return statusCalculado;
				}
			}
		}
		return statusCalculado;
	}

	public void setStatusGeral(StatusVerificacaoEnum statusGeral) {
		this.statusGeral = statusGeral;
	}

	public PadraoAssinaturaEnum getPadraoAssinatura() {
		// Computed only while unset; stays null when there are no entries or only PDF timestamp
		// statuses.
		if (padraoAssinatura == null) {			
			for (StatusAssinaturaAbstract statusAssinatura : statusAssinaturas) {
				// PDF document timestamp statuses are skipped, so they never set the standard.
				if (statusAssinatura instanceof StatusCarimboDocumentoPDF) {
					continue;
				}	
				padraoAssinatura = statusAssinatura.getPadraoAssinatura();
				// CMS, PDF or XML ends the outer search; any other standard is overwritten by the
				// counter-signatures' standards in turn, stopping at the first of those three.
				if (padraoAssinatura == PadraoAssinaturaEnum.CMS
						|| padraoAssinatura == PadraoAssinaturaEnum.PDF
						|| padraoAssinatura == PadraoAssinaturaEnum.XML) {
					break;
				} else {
					for (StatusAssinaturaAbstract contra : statusAssinatura.getStatusContraAssinaturas()) {
						padraoAssinatura = contra.getPadraoAssinatura();
						if (padraoAssinatura == PadraoAssinaturaEnum.CMS
								|| padraoAssinatura == PadraoAssinaturaEnum.PDF
								|| padraoAssinatura == PadraoAssinaturaEnum.XML) {
							// This break leaves only the inner loop; the outer loop moves on and
							// the next entry overwrites the value.
							break;
						}
					}
				}
			}
		}
		return padraoAssinatura;
	}

	public void setPadraoAssinatura(PadraoAssinaturaEnum padraoAssinatura) {
		this.padraoAssinatura = padraoAssinatura;
	}

	@Override
	public String toString() {
		// Triggers the lazy computation of the general status.
		StatusVerificacaoEnum status = getStatusGeral();
		return status != null ? status.toString() : super.toString();
	}
}
