/*
 * Matches certificate revocation lists held in a PDF DSS or VRI dictionary to the certificates of
 * a chain, and reports missing, invalid or incomplete revocation data on a verification status.
 * The constructor parses each stream in the DSS CRL array into an X509LCR and stores it both in
 * the object cache and in the chain manager's CRL cache. Before setStatus, callers set
 * certificates, signerCert, signerCertIncluded and ocspPresent. setStatus then resolves the VRI or
 * DSS CRL entries and pairs each certificate with the CRLs that cover it. When that fails, it
 * fetches CRLs through the chain manager, and finally weighs whether an OCSP response can cover
 * the one certificate left without a CRL.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.pades.politica.asn1.VRIDictionary;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

public final class CrlVerifier extends VerificationBase {

	/**
	 * Whether an OCSP response is available; it is read only when deciding ocspValid and the OCSP
	 * messages.
	 */
	public boolean ocspPresent;

	/**
	 * When true, certificates starts with the signer certificate, which setStatus drops before
	 * matching CRLs.
	 */
	public boolean signerCertIncluded;

	public X509Certificado signerCert;

	/**
	 * Chain certificates to check, which must be non-null before setStatus; loadExternalLcrs
	 * temporarily inserts signerCert at index 0 and removes it again.
	 */
	public List<X509Certificado> certificates;

	/**
	 * Set when an OCSP is taken to cover the only certificate left without a CRL; setStatus does
	 * not reset it, so it keeps its value across calls.
	 */
	private boolean ocspValid = false;

	/**
	 * CRLs matched to certificates by the last setStatus call, or the chain manager's CRLs after a
	 * fallback.
	 */
	public List<X509LCR> lcrs = new ArrayList<>();

	public CrlVerifier(
			final GerenciadorDeCadeiaELCR chainManager, final COSDictionary cachedObjects) {
		// load runs inside this call, before this class's field initializers, and uses only the
		// inherited cache and chain manager.
		super(chainManager, cachedObjects);
	}

	private void setOcspPresent(final boolean ocspPresent) {
		this.ocspPresent = ocspPresent;
	}

	private void setSignerCertIncluded(final boolean signerCertIncluded) {
		this.signerCertIncluded = signerCertIncluded;
	}

	private void setCertificates(final List<X509Certificado> certificates) {
		this.certificates = certificates;
	}

	private void setSignerCert(final X509Certificado signerCert) {
		this.signerCert = signerCert;
	}

	private List<X509LCR> getLcrs() {
		return this.lcrs;
	}

	@Override
	public final void setStatus(final StatusAbstract status, final COSDictionary vriOrDss) {
		super.setStatus(status, vriOrDss);

		// Cleared because verifyIssuance appends to it.
		this.lcrs.clear();
		List<X509LCR> lcrCheck = this.readLcrs(vriOrDss);
		// Copied so the removals made by verifyIssuance leave the certificates field intact for
		// loadExternalLcrs.
		ArrayList<X509Certificado> certificates = new ArrayList<X509Certificado>(this.certificates);
		// Counted before verifyIssuance removes matched CRLs from lcrCheck.
		int sizeLcrCheck = lcrCheck.size();

		// When included, the signer is assumed to sit at index 0.
		if (this.signerCertIncluded) {
			// Retira o primeiro elemento (assinante)
			certificates.remove(0);
		}

		// Certificate count before matching; validateRequiredAttributes compares it with what
		// remains to tell whether any certificate got a CRL.
		int sizeCertCheck = certificates.size();
		boolean issuance = this.verifyIssuance(lcrCheck, certificates);

		// After a failed match, certificates holds only the certificates that no CRL covered.
		if (!issuance) {
			this.validateRequiredAttributes(sizeLcrCheck, sizeCertCheck, certificates);
		}

		// Atualiza o status da assinatura caso uma OCSP emitida pelo certificado
		// assinante esteja em um 'VRI' ou no 'DSS' ou sejam necessarias certificados
		// intermediarios
		// e infere a validade da OCSP a partir do emissor do cerificado assinante
		this.verifyOcsp(issuance);
	}

	@Override
	protected final void load(final COSDictionary values) {
		if (values == null) {
			return;
		}

		COSArray certs = null;
		// The CRL array may be direct or an indirect object, so both forms are unwrapped.
		final COSBase item = values.getItem(AttributeIds.DSS_CRLS);

		if (item instanceof COSArray) {
			certs = (COSArray) item;
		} else if (item instanceof COSObject) {
			certs = (COSArray) ((COSObject) item).getObject();
		}

		if (certs != null) {
			// Read each element in the certs array.
			for (int i = 0; i < certs.size(); i++) {
				// An element that is not an indirect stream or does not parse as a CRL is skipped
				// without affecting the others.
				try {
					final COSObject stream = (COSObject) certs.get(i);
					final COSStream streamObj = (COSStream) stream.getObject();
					// Recria uma LCR
					final byte[] bytes;
					try (InputStream in = streamObj.createInputStream()) {
						bytes = IOUtils.toByteArray(in);
					}
					final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
					// Parsed with the JCA provider named SUN, then stored both in the object cache
					// by PDF object number and in the chain manager's CRL cache under the key
					// UteisCache derives from it.
					final X509LCR lcr = new X509LCR(inputStream, "SUN");
					// Adiciona a LCR no cache de objetos
					this.cachedObjects.put(stream.getObjectNumber(), lcr);
					// Adiciona a LCR no cache
					this.chainManager.getCacheLCR().put(UteisCache.getChaveLCR(lcr), lcr);
				} catch (final Exception e) {
					// Ignorada
				}
			}
		}
	}

	/**
	 * Uses the entry name CRL unless the policy defines required DSS verification attributes, in
	 * which case VRIDictionary supplies a name from the policy's profile and version; only CRLs
	 * that load already cached are returned.
	 */
	private List<X509LCR> readLcrs(final COSDictionary vriOrDss) {
		List<X509LCR> lcrs = new ArrayList<X509LCR>();

		if (vriOrDss != null) {
			String crlArrayName = "CRL";

			if (this.policy.getAtributosDSSObrigatoriosVerificacao() != null) {
				this.policy.getAtributosDSSObrigatoriosVerificacao();
				crlArrayName =
						VRIDictionary.getCrlValidationName(this.policy.getPerfil(), this.policy.getVersao());
			}

			final COSArray crlArray = (COSArray) vriOrDss.getDictionaryObject(crlArrayName);

			if (crlArray != null) {
				lcrs = this.getLcrsFromArray(crlArray);
			}
		}

		return lcrs;
	}

	/**
	 * Pairs each certificate with every CRL that isEmitida accepts for it, moving those CRLs into
	 * lcrs and removing both from the working lists, which are changed in place. It succeeds only
	 * when some CRL matched, no certificate is left over and the last certificate removed is
	 * self-signed by its key identifiers.
	 */
	private boolean verifyIssuance(
			final List<X509LCR> lcrCheck, final List<X509Certificado> certificates) {
		// With no CRLs the method returns before the OCSP check, so ocspValid is not set in that
		// case.
		if (lcrCheck.isEmpty()) {
			return false;
		}

		boolean result = false;
		X509Certificado signerCertVerify = null;
		// Works on the caller's list, so only certificates without a CRL remain in it.
		final List<X509Certificado> remaining = certificates;

		// Example: with certificates [inter, root], crlA covering inter and crlB covering root,
		// inter takes crlA and is removed and the scan restarts. Root then takes crlB and is
		// removed, leaving nothing, and because root is self-signed the result is true.
		for (int i = 0; i < remaining.size(); ) {
			boolean existIssuer = false;
			final X509Certificado cert = remaining.get(i);

			/* Veirifica no VRI ou DSS pela LCR que possui o certificado (i)
			 * como entidade emitida e depois então pelo emissor desta LCR.
			 */
			for (int j = 0; j < lcrCheck.size(); j++) {
				final X509LCR lcr = lcrCheck.get(j);

				if (lcr.isEmitida(cert)) {
					this.lcrs.add(lcr);
					// Stepping j back keeps the element shifted into position j from being
					// skipped, and removing the CRL stops it from being paired with another
					// certificate.
					lcrCheck.remove(j--);
					existIssuer = true;
				}
			}

			if (existIssuer) {
				// The last certificate removed is the one tested for self-signing below.
				signerCertVerify = remaining.remove(i);
				// Recomeça a busca desde o início da lista
				i = 0;
			} else {
				i++;
			}
		}

		if (!this.lcrs.isEmpty()
				&& remaining.isEmpty()
				&& signerCertVerify != null
				&& signerCertVerify
						.getChaveDaAutoridade()
						.equals(signerCertVerify.getChaveDeEntidade())) {
			result = true;
		}

		/* Verifica se o último certificado elemento da lista resultou de uma ocsp emitida pelo
		 * assinate e que não está no 'VRI' ou no 'DSS'.
		 */
		if (remaining.size() == 1
				&& this.signerCert.isEmitido(remaining.get(0))
				&& this.ocspPresent
				&& !this.signerCertIncluded) {
			// Exactly one certificate lacks a CRL, signerCert.isEmitido accepts it, an OCSP is
			// present and the signer is not in the list, so the OCSP is taken to cover that
			// certificate.
			this.ocspValid = true;
		}

		return result;
	}

	/**
	 * Registers errors only for the ADRC and ADRA profiles, picking signature or timestamp keys by
	 * the status type, then always falls back to loadExternalLcrs.
	 */
	private void validateRequiredAttributes(
			final int sizeLcrCheck,
			final int sizeCertCheck,
			final List<X509Certificado> certificates) {
		Perfil signerProfile = null;

		if (this.policy != null) {
			signerProfile = this.policy.getPerfil();
		}

		if (signerProfile == Perfil.ADRC || signerProfile == Perfil.ADRA) {
			// The dictionary referenced no usable CRL at all.
			if (sizeLcrCheck == 0) {
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.ausente.crl", StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.ausente.crl", StatusVerificacaoEnum.INVALIDO);
				}
			} else if (certificates.size() == sizeCertCheck && !this.ocspValid) {
				// No certificate got a CRL, since the list size is unchanged, and no OCSP covers
				// the gap.
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.invalido.crl", StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.invalido.crl", StatusVerificacaoEnum.INVALIDO);
				}
			} else if (!certificates.isEmpty() && !this.lcrs.isEmpty() && !this.ocspValid) {
				// Some certificates got CRLs but others did not, and no OCSP accounts for the
				// rest.
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.incompleto.crl", StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.incompleto.crl", StatusVerificacaoEnum.INVALIDO);
				}
			}
		}

		this.loadExternalLcrs();
	}

	private void loadExternalLcrs() {
		// Inclui o certificado do assinante
		if (!this.signerCertIncluded || this.policy.getPerfil() == null) {
			// The signer is inserted at index 0 so the chain manager also returns CRLs for it. The
			// same condition removes it afterwards, so the insert and the removal must stay paired
			// to leave the field as it was.
			this.certificates.add(0, this.signerCert);
		}

		// Definição da data da verificação
		this.chainManager.setDataDeVerificacao(this.verificationDate);

		try {
			// Carrega as LCR
			this.lcrs = new ArrayList<>(this.chainManager.getLCR(this.certificates));
			// Informational messages only, and only when the policy standard is not plain PDF.
			if (this.status instanceof StatusAssinaturaAbstract
					&& this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.assinatura.crl.externo", null);
			} else if (this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.carimbo.crl.externo", null);
			}
		} catch (final Exception e) {
			// Any exception leaves lcrs with the CRLs matched earlier and records only an
			// informational message.
			if (this.status instanceof StatusAssinaturaAbstract
					&& this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.assinatura.crl.externo.erro", null);
			} else if (this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.carimbo.crl.externo.erro", null);
			}
		}

		// Exclui o certificado do assinante (não usado previomente)
		if (!this.signerCertIncluded || this.policy.getPerfil() == null) {
			// Restores the certificates field by removing the signer inserted above.
			this.certificates.remove(0);
		}
	}

	private void verifyOcsp(final boolean issuance) {
		// CRLs were fully verified, yet an OCSP present for a signer outside the list was not
		// accepted; this is recorded as information only.
		if (issuance && !this.ocspValid && this.ocspPresent && !this.signerCertIncluded) {
			if (this.status instanceof StatusAssinaturaAbstract) {
				this.registerMessage("info.assinatura.atributo.obrigatorio.invalido.ocsp", null);
			} else {
				this.registerMessage("info.carimbo.atributo.obrigatorio.invalido.ocsp", null);
			}
		} else if (!issuance && this.ocspValid && this.policy.getPerfil() != null) {
			// CRL verification failed while an OCSP stood in for one certificate and a profile is
			// set; this is recorded as an error that marks the status INVALIDO.
			if (this.status instanceof StatusAssinaturaAbstract) {
				this.registerMessage(
						"erro.assinatura.atributo.obrigatorio.invalido.ocsp", StatusVerificacaoEnum.INVALIDO);
			} else {
				this.registerMessage(
						"erro.carimbo.atributo.obrigatorio.invalido.ocsp", StatusVerificacaoEnum.INVALIDO);
			}
		}
	}

	/**
	 * Returns only CRLs that load cached under each element's object number; elements missing from
	 * the cache are skipped.
	 */
	private List<X509LCR> getLcrsFromArray(final COSArray array) {
		final List<X509LCR> lcrs2 = new ArrayList<>();

		// Adiciona uma LCR do DSS ou VRI caso esta não seja nula
		for (int i = 0; i < array.size(); i++) {
			final COSObject obj = (COSObject) array.get(i);

			if (this.cachedObjects.containsKey(obj.getObjectNumber())) {
				lcrs2.add((X509LCR) this.cachedObjects.get(obj.getObjectNumber()));
			}
		}

		return lcrs2;
	}
}
