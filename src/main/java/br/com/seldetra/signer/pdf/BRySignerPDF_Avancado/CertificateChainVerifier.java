/*
 * Builds the certification chain of one certificate from the certificates held in a PDF DSS or VRI
 * dictionary, and reports missing, invalid or incomplete chains on a verification status. The
 * constructor parses each stream in the DSS certificate array into an X509Certificado, caches it
 * by PDF object number and hands the batch to the chain manager. setStatus then resolves the Cert
 * entries of a given VRI or DSS against that cache and walks issuer links from the certificate
 * field. When the walk does not end at a self-signed certificate, it records profile-dependent
 * errors and asks the chain manager for the chain instead. The certificate field must be assigned
 * before setStatus, since the walk starts from it.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;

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

public final class CertificateChainVerifier extends VerificationBase {

	/**
	 * Certificate whose chain is built; verifyChain reads it without a null check, and
	 * loadExternalChain passes it to the chain manager.
	 */
	public X509Certificado certificate;

	/**
	 * Issuer chain found by the last setStatus call, ordered from the direct issuer upwards;
	 * emptied at the start of each call and replaced by the chain manager's result when the local
	 * walk fails.
	 */
	public List<X509Certificado> chain = new ArrayList<>();

	public CertificateChainVerifier(
			final GerenciadorDeCadeiaELCR chainManager, final COSDictionary cachedObjects) {
		// The superclass constructor runs load on this dictionary before this class's field
		// initializers, which is harmless because load only touches the inherited cache and chain
		// manager.
		super(chainManager, cachedObjects);
	}

	private void setCertificate(final X509Certificado certificate) {
		this.certificate = certificate;
	}

	private List<X509Certificado> getChain() {
		return this.chain;
	}

	@Override
	public final void setStatus(final StatusAbstract status, final COSDictionary vriOrDss) {
		super.setStatus(status, vriOrDss);

		// Cleared so issuers found for an earlier VRI or DSS do not leak into this result.
		this.chain.clear();
		List<X509Certificado> certificates = this.readCertificates(vriOrDss);
		// Counted before verifyChain, which removes each issuer it uses from this list, so this is
		// the number of referenced certificates that were found in the cache.
		final int sizeCertCheck = certificates.size();

		if (!this.verifyChain(certificates)) {
			this.validateRequiredAttributes(sizeCertCheck);
		}
	}

	/**
	 * Registers errors only for the ADRC and ADRA profiles, choosing signature or timestamp
	 * message keys by the status type, and always falls back to loadExternalChain afterwards,
	 * whatever the profile.
	 */
	private void validateRequiredAttributes(final int sizeCertCheck) {
		Perfil signerProfile = null;

		if (this.policy != null) {
			signerProfile = this.policy.getPerfil();
		}

		if (signerProfile == Perfil.ADRC || signerProfile == Perfil.ADRA) {
			// No usable certificate was referenced at all, so the attribute counts as absent.
			if (sizeCertCheck == 0) {
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.ausente.cert", StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.ausente.cert", StatusVerificacaoEnum.INVALIDO);
				}
			} else if (this.chain.isEmpty() && sizeCertCheck != 0) {
				// Certificates were present but none of them issued the starting certificate.
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.invalido.cert",
							StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.invalido.cert", StatusVerificacaoEnum.INVALIDO);
				}
			} else if (sizeCertCheck > 0) {
				// The walk found some issuers but stopped before a self-signed one, so the partial
				// chain is dropped before it is reported as incomplete.
				this.chain.clear();
				if (this.status instanceof StatusAssinaturaAbstract) {
					this.registerMessage(
							"erro.assinatura.atributo.obrigatorio.incompleto.cert",
							StatusVerificacaoEnum.INVALIDO);
				} else {
					this.registerMessage(
							"erro.carimbo.atributo.obrigatorio.incompleto.cert", StatusVerificacaoEnum.INVALIDO);
				}
			}
		}

		this.loadExternalChain();
	}

	private void loadExternalChain() {
		try {
			// Obtém a cadeia do certificado pelo gerenciador de cadeia
			this.chain = this.chainManager.getCadeia(this.certificate);
			// Informational messages are recorded only when the policy standard is not plain PDF,
			// and they never change the verification result because no status enum is passed.
			if (this.status instanceof StatusAssinaturaAbstract
					&& this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.assinatura.cert.externo", null);
			} else if (this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.carimbo.cert.externo", null);
			}
		} catch (final ExcecaoSigner ignore) {
			// On failure the chain keeps whatever the local walk left in it.
			if (this.status instanceof StatusAssinaturaAbstract
					&& this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.assinatura.cert.externo.erro", null);
			} else if (this.policy.getPadrao() != Padrao.PDF) {
				this.registerMessage("info.carimbo.cert.externo.erro", null);
			}
		}
	}

	/**
	 * Follows issuer links from the certificate field through the given list, appending each
	 * issuer to chain and removing it from the list. It succeeds only when the last certificate
	 * reached is self-signed, judged by equal authority and subject key identifiers.
	 */
	private boolean verifyChain(final List<X509Certificado> certificates) {
		boolean result = false;
		X509Certificado signerCertVerify = this.certificate;

		// Each match restarts the scan at index 0, because the new current certificate's issuer
		// may sit earlier in the list. Example: with list [root, inter], where
		// certificate.isEmitido(inter) and inter.isEmitido(root) hold, index 0 fails, index 1
		// matches inter, the scan restarts, index 0 matches root, and the emptied list ends the
		// loop with chain [inter, root].
		for (int i = 0; i < certificates.size(); ) {
			boolean existIssuer = false;
			final X509Certificado cert = certificates.get(i);

			// Adiciona ao chain caso o certificado foi uma ou mais vezes emitido certificado
			// atual.
			if (signerCertVerify.isEmitido(cert)) {
				this.chain.add(cert);
				// Removing each taken issuer also guarantees the loop ends, as a certificate can
				// be taken only once.
				signerCertVerify = cert;
				// Remove o emissor recém adicionado para que este nao seja re adicionado.
				certificates.remove(i);
				existIssuer = true;
			}

			if (existIssuer) {
				// Recomeça a busca desde o início da lista
				i = 0;
			} else {
				i++;
			}
		}

		/* Finaliza o método como verdadeiro caso a cadeia termine
		 * em um certificado autoassinado.
		 */
		if ((!this.chain.isEmpty()
				&& signerCertVerify.getChaveDaAutoridade().equals(signerCertVerify.getChaveDeEntidade()))) {
			// An empty chain returns false even if the starting certificate is itself self-signed.
			result = true;
		}

		return result;
	}

	/**
	 * Uses the entry name Cert unless the policy defines required DSS verification attributes, in
	 * which case the VRI dictionary's entradaCerts name is used; a null dictionary or a missing
	 * entry yields an empty list.
	 */
	private List<X509Certificado> readCertificates(final COSDictionary vriOrDss) {
		List<X509Certificado> certificates = new ArrayList<>();

		if (vriOrDss != null) {
			String certsArrayName = "Cert";

			if (this.policy.getAtributosDSSObrigatoriosVerificacao() != null) {
				certsArrayName =
						this.policy.getAtributosDSSObrigatoriosVerificacao().vriDictionary.entradaCerts;
			}

			// getDictionaryObject dereferences an indirect reference, so an array stored as a
			// separate object is also found.
			final COSArray certsArray = (COSArray) vriOrDss.getDictionaryObject(certsArrayName);

			if (certsArray != null) {
				certificates = this.getCertificatesFromArray(certsArray);
			}
		}

		return certificates;
	}

	/**
	 * Returns only certificates that load already cached under each element's object number;
	 * elements that were not parsed earlier, for example because their stream failed to decode,
	 * are skipped.
	 */
	private List<X509Certificado> getCertificatesFromArray(final COSArray array) {
		final List<X509Certificado> certificates = new ArrayList<>();

		// Adiciona um Certificado do DSS ou VRI caso este não seja nulo
		for (int i = 0; i < array.size(); i++) {
			final COSObject obj = (COSObject) array.get(i);

			if (this.cachedObjects.containsKey(obj.getObjectNumber())) {
				certificates.add((X509Certificado) this.cachedObjects.get(obj.getObjectNumber()));
			}
		}

		return certificates;
	}

	@Override
	protected final void load(final COSDictionary values) {
		// A null dictionary leaves the cache empty, so every later lookup finds nothing.
		if (values == null) {
			return;
		}

		COSArray certs = null;
		final COSBase item = values.getItem(AttributeIds.DSS_CERTS);

		// The certificate array may be stored directly or as an indirect object, so both forms are
		// unwrapped.
		if (item instanceof COSArray) {
			certs = (COSArray) item;
		} else if (item instanceof COSObject) {
			certs = (COSArray) ((COSObject) item).getObject();
		}

		if (certs != null) {
			List<X509Certificado> cacheCerts = new ArrayList<X509Certificado>();
			// Read each element in the certs array.
			for (int i = 0; i < certs.size(); i++) {
				// A failure on one element, such as a non-stream entry or undecodable bytes, skips
				// only that element.
				try {
					final COSObject stream = (COSObject) certs.get(i);
					final COSStream streamObj = (COSStream) stream.getObject();
					// Recria um certificado
					final byte[] bytes;
					try (InputStream certStream = streamObj.createInputStream()) {
						bytes = IOUtils.toByteArray(certStream);
					}
					final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
					X509Certificado cert = new X509Certificado(inputStream);
					// Adiciona o certificado no cache de objetos
					this.cachedObjects.put(stream.getObjectNumber(), cert);
					cacheCerts.add(cert);
				} catch (final Exception e) {
					// Ignorada
				}
			}
			// Passes every certificate parsed here to the chain manager's chain builder, even when
			// the list is empty.
			this.chainManager.getGerenciadorDeCadeia().carregarCertificados(cacheCerts);
		}
	}
}
