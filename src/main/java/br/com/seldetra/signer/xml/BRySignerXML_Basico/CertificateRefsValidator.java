package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.CertIDType;
import br.com.seldetra.signer.xml.schema.CompleteCertificateRefsType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * Verificador do atributo CompleteCertificateRefs.
 */
public final class CertificateRefsValidator extends BaseVerifier {

	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	/**
	 * Construtor padrão do verificador
	 * 
	 * @param status
	 *            Status da assinatura
	 * @param documento
	 *            Documento assinado
	 * @param assinatura
	 *            Dados da assinatura
	 * @param politica
	 *            Política de assinatura
	 */
	public CertificateRefsValidator(StatusAssinaturaAbstract status, SignatureDocument documento,
			XAdESSignature assinatura, PoliticaAssinatura politica) {
		super(status, documento, assinatura, politica);
	}

	/**
	 * Define os certificados a serem utilizados para comparação no atributo
	 * CompleteCertificateRefs.
	 * 
	 * @param certificados
	 *            cadeia de certificados
	 */
	private void definirCertificados(List<X509Certificado> certificados) {
		this.certificados = new ArrayList<X509Certificado>(certificados);
	}

	/**
	 * Executa a verificação do elemento CompleteCertificateRefs
	 */
	@Override
	public final void executarVerificacao() {

		// The property is read from the unsigned properties, so it can be present or absent
		// without affecting the signed content.
		XAdESSignature assinaturaRecuperada = dados;

		List<CertIDType> certIDsEncontrados = new ArrayList<CertIDType>();

		CompleteCertificateRefsType completeCertificateRefsElement;
		// An absent element, a null CertRefs and an empty Cert list are all handled the same way:
		// no CertIDs are collected.
		if ((completeCertificateRefsElement = assinaturaRecuperada
				.findUnsignedProperty(SignatureQNames.COMPLETE_CERTIFICATE_REFS, CompleteCertificateRefsType.class)) != null
				&& completeCertificateRefsElement.getCertRefs() != null
				&& !completeCertificateRefsElement.getCertRefs().getCert().isEmpty())
			certIDsEncontrados.addAll(completeCertificateRefsElement.getCertRefs().getCert());

		// This is the same list object, not a copy, so removals below also shrink
		// certIDsEncontrados.
		List<CertIDType> listaCertificados = certIDsEncontrados;

		// A missing element is an error only when the policy marks it as mandatory. Otherwise
		// verification just skips the comparison.
		if (certIDsEncontrados.isEmpty() && politica
				.isAtributoObrigatorio(SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart())) {
			adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.certificateRefs", statusAssinatura, null,
					StatusVerificacaoEnum.INVALIDO);
		}

		// If either side is empty, nothing is compared and no status is added beyond the check
		// above.
		if (!certificados.isEmpty() && !listaCertificados.isEmpty()) {

			// The size before matching is kept to tell whether at least one chain certificate was
			// matched.
			int tamanhoAntes = certificados.size();

			for (int i = 0; i < listaCertificados.size(); i++) {

				CertIDType certIDAtual;
				X509IssuerSerialType issuerSerialType = (certIDAtual = listaCertificados.get(i)).getIssuerSerial();

				for (int j = 0; j < certificados.size(); j++) {

					// Verificando os digests:
					X509Certificado certificadoAtual = certificados.get(j);
					// Each CertID names its own digest algorithm, so the certificate is hashed
					// again for every CertID it is compared against.
					byte[] hashCertificado = certificadoAtual
							.getHashCertificado(AlgoritmoHash.getAlgoritmoDoURI(certIDAtual.getCertDigest()
									.getDigestMethod().getAlgorithm()));

					// The Base64 digest is compared exactly, including case; whitespace and line
					// breaks are ignored.
					if (certIDAtual.getCertDigest().getDigestValue().replaceAll("\\s", "")
							.equals(new String(Base64.encode(hashCertificado)))) {
						// Both matched entries are removed. The indices step back so the element
						// that shifts into the freed position is not skipped.
						listaCertificados.remove(i);
						certificados.remove(j);
						i--;
						j--;

						// Verificando o serial number:
						try {
							// Serial and issuer are checked only when X509IssuerName is present. A
							// mismatch in either one only raises an alert and never makes the
							// signature invalid.
							if (issuerSerialType.getX509IssuerName() != null) {

								if (!issuerSerialType.getX509SerialNumber()
										.equals(certificadoAtual.getNumeroSerial())) {
									adicionarStatus(
											"alerta.assinatura.atributo.certificateRefs.numero.serial.diferente",
											statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
								}

								// Verificando o issuer name
								X509DistinguishedName x509DistinguishedNameIssuer = new X509DistinguishedName(
										issuerSerialType.getX509IssuerName());
								X509DistinguishedName x509DistinguishedNameIssuerCertificado = new X509DistinguishedName(
										certificadoAtual.getEmissorDN());
								X509DistinguishedName x509DistinguishedNameSubjectOID = new X509DistinguishedName(
										certificadoAtual.getAssuntoDN());

								// Comparando o DN do issuer presente na
								// assinatura com o issuer do certificado.
								boolean valido1 = x509DistinguishedNameIssuer
										.equals(x509DistinguishedNameIssuerCertificado)
										|| x509DistinguishedNameIssuer.equals(x509DistinguishedNameSubjectOID);

								if (!valido1) {

									// Comparação campo a campo dos DNs.
									boolean valido2 = x509DistinguishedNameIssuer
											.compararCampoACampo(x509DistinguishedNameSubjectOID)
											|| x509DistinguishedNameIssuer
													.compararCampoACampo(x509DistinguishedNameIssuerCertificado);

									// Verificação quebrou. ALERTA.
									if (!valido2) {
										adicionarStatus(
												"alerta.assinatura.atributo.certificateRefs.emissor.diferente",
												statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
									}
								}
							}

						} catch (IllegalArgumentException e) {

							// When the DNs cannot be parsed normally, they are parsed again with
							// the extra flag. They are then compared field by field, but only if
							// at least one of them is legacy.
							X509DistinguishedName x509DistinguishedNameIssuer = new X509DistinguishedName(
									certificadoAtual.getAssuntoDN(), true);
							X509DistinguishedName x509DistinguishedNameIssuerCertificado = new X509DistinguishedName(
									issuerSerialType.getX509IssuerName(), true);

							// Somente considerar a comparação
							// se e somente se pelo menos um DN for do legado.
							boolean dnLegadoAssunto = x509DistinguishedNameIssuer.isDNLegado();
							boolean dnLegadoEmissor = x509DistinguishedNameIssuerCertificado.isDNLegado();
							boolean isDnApp = dnLegadoAssunto || dnLegadoEmissor;
							if (isDnApp) {
								boolean isIgualEmpilhado = x509DistinguishedNameIssuerCertificado
										.compararCampoACampo(x509DistinguishedNameIssuer)
										|| x509DistinguishedNameIssuerCertificado.compararCampoACampo(
												new X509DistinguishedName(certificadoAtual.getEmissorDN(), true));

								// Verificação quebrou. ALERTA.
								if (!isIgualEmpilhado) {
									adicionarStatus("alerta.assinatura.atributo.certificateRefs.emissor.diferente",
											statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
								}
							}
						}
						break;
					}
				}
			}

			// Nothing was removed from the chain, which means no certificate in the chain matched
			// any CertID digest.
			if (certificados.size() == tamanhoAntes) { // Nenhum certificado
														// foi
														// encontrado na lista
														// de certIDs
				adicionarStatus("erro.assinatura.atributo.obrigatorio.invalido.certificateRefs", statusAssinatura, null,
						StatusVerificacaoEnum.INVALIDO);
				return;
			}

			// Some chain certificates remain unmatched. The references are incomplete, so the
			// signature is invalid.
			if (!certificados.isEmpty()) {
				// Alguns certificados da cadeia passada não foram encontrados
				// nas informações de certificados do CompleteCertificateRefs
				adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.certificateRefs", statusAssinatura,
						null, StatusVerificacaoEnum.INVALIDO);
				return;
			}

			// Every chain certificate matched, but extra CertIDs remain. This only raises an
			// alert.
			if (!listaCertificados.isEmpty() && certificados.size() != tamanhoAntes) {
				// A lista de certIDs retornadas do atributo possui certIDs a
				// mais de certificados que não
				// foram verificados
				adicionarStatus("alerta.assinatura.atributo.obrigatorio.excesso.certificateRefs", statusAssinatura,
						null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
		}
	}
}
