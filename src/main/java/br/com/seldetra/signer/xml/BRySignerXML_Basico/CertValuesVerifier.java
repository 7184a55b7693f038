package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CertValuesVerifier.
 */
public final class CertValuesVerifier extends BaseVerifier {

	/** The gerenciador cadeia. */
	private final GerenciadorDeCadeiaELCR gerenciadorCadeia;
	
	/** The certificados. */
	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	/**
	 * Obtem certificados.
	 *
	 * @return the list
	 */
	private List<X509Certificado> getCertificados() {
		return certificados;
	}

	/**
	 * Instantiates a new cert values verifier.
	 *
	 * @param statusAssinatura the status assinatura
	 * @param contexto the contexto
	 * @param dados the dados
	 * @param politica the politica
	 * @param cadeia the cadeia
	 */
	public CertValuesVerifier(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contexto, XAdESSignature dados, PoliticaAssinatura politica,
			GerenciadorDeCadeiaELCR cadeia) {
		super(statusAssinatura, contexto, dados, politica);
		this.gerenciadorCadeia = cadeia;
	}

	/**
	 * Executar verificacao.
	 */
	@Override
	public final void executarVerificacao() {
		// Se a politica eh perfil basico, devemos inserir os certificados encontrados
		// no atributo de cadeia do basico
		if (politica.getPerfil().isBasica()) {
			// For the basic profile, document intermediates are used when present. Otherwise the
			// chain manager builds the chain.
			List<X509Certificado> certificadosCertValues = dados.getIntermediateCertificates();

			// Caso o atributo nao exista no documento, devemos obter a cadeia a partir do
			// gerenciador
			if (certificadosCertValues.isEmpty()) {
				obterCadeiaCertificados();
			} else {
				// certificados becomes the document's list itself.
				certificados = certificadosCertValues;
			}
		}

		// Se a politica for perfil eTSI, devemos obter a cadeia
		else if (politica.getPerfil().isETSI()) {
			// ETSI profiles always take the chain from the manager and ignore CertificateValues.
			obterCadeiaCertificados();
		} 
		else {
			List<X509Certificado> certificadosCertValues = dados.getCertificateValues();

			if (certificadosCertValues.isEmpty() && politica.isAtributoObrigatorio(SignatureQNames.CERTIFICATE_VALUES.getLocalPart())) {
				adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			}

			// Caso arquivo seja inconsistente deve-se retornar INVALIDO
			X509Certificado certificadoAssinante = dados.getSignerCertificate();

			if (certificadoAssinante != null) {
				// The index starts at -1 and counts issuers found. qtdeOriginalCertValues keeps
				// the starting size because matched entries are removed from the list.
				int listaCertificadosIndex = -1;
				int qtdeCertValues = certificadosCertValues.size();
				int qtdeOriginalCertValues = certificadosCertValues.size();
				boolean isAutoEmitido = false;

				// Obtem a cadeia de emissores a partir do atributo CertValues
				for (int i = 0; i < qtdeCertValues; i++) {
					X509Certificado subCert = certificadosCertValues.get(i);

					// When an entry issued the current certificate, it moves to the chain and
					// becomes current, and the scan restarts at 0. Example: [root, inter] with the
					// signer issued by inter. inter is found at 1, then root at 0, leaving the
					// list empty with the index at 1.
					if (certificadoAssinante.isEmitido(subCert)) {
						certificados.add(subCert);

						listaCertificadosIndex++;

						certificadoAssinante = subCert;
						certificadosCertValues.remove(i);
						i = -1;
						qtdeCertValues--;
					}
				}

				// The chain counts as complete only if it ends at a self-issued certificate. In
				// the example above, root brings the index to 2.
				if (certificadoAssinante.isEmitido(certificadoAssinante)) {
					isAutoEmitido = true;
					listaCertificadosIndex++;
				}

				// Checks run in this order: nothing matched is invalid, and no self-issued end is
				// incomplete; both fall back to the chain manager. Leftover entries give an alert,
				// e.g. 3 entries with 2 used plus a self-issued root gives 2 < 3.
				if (listaCertificadosIndex == -1 && qtdeOriginalCertValues != 0) {
					// nao possui nem o autoassinado, é invalido
					adicionarStatus("erro.assinatura.atributo.obrigatorio.invalido.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
					obterCadeiaCertificados();
					return;
				} else if (isAutoEmitido == false && qtdeOriginalCertValues > 0) {
					// nao possui o autoassinado, é invalido
					adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
					obterCadeiaCertificados();
					return;
				} else if (listaCertificadosIndex >= 0 && listaCertificadosIndex < qtdeOriginalCertValues) {
					// ainda tem certificados na lista, é alerta
					adicionarStatus("alerta.assinatura.atributo.obrigatorio.excesso.certValues", statusAssinatura, null,
							StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}

				// Se a lista estiver vazia e o CertificateValues estiver vazio, deve-se obter o certificado pelo GerenciadorDeCadeia
				if (qtdeOriginalCertValues == 0 && isAutoEmitido == false) {
					// An empty attribute with a signer that is not self-issued gets its chain from
					// the manager, with no error added beyond the mandatory-attribute check.
					obterCadeiaCertificados();
				}
			}
		}
	}

	/**
	 * Verificar certificados atributo.
	 */
	private void verificarCertificadosAtributo() {
		List<X509Certificado> certificadosCertValues = dados.getCertificateValues();

		if (certificadosCertValues.isEmpty() && politica.isAtributoObrigatorio(SignatureQNames.CERTIFICATE_VALUES.getLocalPart())) {
			adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		}

		// Caso arquivo seja inconsistente deve-se retornar INVALIDO
		X509Certificado certificadoAssinante = dados.getSignerCertificate();

		if (certificadoAssinante == null) {
			return;
		}

		int listaCertificadosIndex = -1;
		int qtdeCertValues = certificadosCertValues.size();
		int qtdeOriginalCertValues = certificadosCertValues.size();
		boolean isAutoEmitido = false;

		// Obtem a cadeia de emissores a partir do atributo CertValues
		for (int i = 0; i < qtdeCertValues; i++) {
			X509Certificado subCert = certificadosCertValues.get(i);

			if (certificadoAssinante.isEmitido(subCert)) {
				certificados.add(subCert);

				listaCertificadosIndex++;

				certificadoAssinante = subCert;
				certificadosCertValues.remove(i);
				i = -1;
				qtdeCertValues--;
			}
		}

		if (certificadoAssinante.isEmitido(certificadoAssinante)) {
			isAutoEmitido = true;
			listaCertificadosIndex++;
		}

		if (listaCertificadosIndex == -1 && qtdeOriginalCertValues != 0) {
			// nao possui nem o autoassinado, é invalido
			adicionarStatus("erro.assinatura.atributo.obrigatorio.invalido.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			obterCadeiaCertificados();
			return;
		} else if (isAutoEmitido == false && qtdeOriginalCertValues > 0) {
			// nao possui o autoassinado, é invalido
			adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.certValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			obterCadeiaCertificados();
			return;
		} else if (listaCertificadosIndex >= 0 && listaCertificadosIndex < qtdeOriginalCertValues) {
			// ainda tem certificados na lista, é alerta
			adicionarStatus("alerta.assinatura.atributo.obrigatorio.excesso.certValues", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		// Se a lista estiver vazia e o CertificateValues estiver vazio, deve-se obter o certificado pelo GerenciadorDeCadeia
		if (qtdeOriginalCertValues == 0 && isAutoEmitido == false) {
			obterCadeiaCertificados();
		}
	}

	/**
	 * Obtem cadeia certificados.
	 */
	private void obterCadeiaCertificados() {
		// Both branches fetch the same chain. Only XAdES with a PBAD profile records an info
		// message. On failure, certificados keeps its previous value.
		if (statusAssinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.XADES) {

			try {
				certificados = gerenciadorCadeia.getCadeia(dados.getSignerCertificate());

				if (politica.getPerfil().isPBAD()) {
					adicionarStatus("info.assinatura.certValues.externos", statusAssinatura, null, null);
				}
			} catch (Exception e) {

				if (politica.getPerfil().isPBAD()) {
					adicionarStatus("info.assinatura.certValues.externos.erro", statusAssinatura, null, null);
				}

			}
		} else {
			try {
				certificados = gerenciadorCadeia.getCadeia(dados.getSignerCertificate());
			} catch (Exception e) {

			}
		}
	}
}
