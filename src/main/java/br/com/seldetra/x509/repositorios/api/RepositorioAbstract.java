package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;

import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RepositorioAbstract {

	/**
	 * Builds the chain upward from certificado: direct issuer first, then that issuer's issuer.
	 * certificado itself is not included. cadeiaRepositorio is modified: certificado and every
	 * matched issuer are removed from it. A null certificado or an empty list gives an empty
	 * result.
	 */
	protected List<X509Certificado> ordenarCadeiaCertificacaoRepositorio(X509Certificado certificado, List<X509Certificado> cadeiaRepositorio) {
		final List<X509Certificado> cadeiaOrdenada = new ArrayList<X509Certificado>();

		if (certificado != null) {
			if (!cadeiaRepositorio.isEmpty()) {
				// If an exception interrupts ordering, cadeiaRepositorio keeps only the entries
				// not yet consumed.
				try {
					// certificado is removed first so it can never match as its own issuer.
					if (cadeiaRepositorio.contains(certificado)) {
						cadeiaRepositorio.remove(certificado);
					}

					X509Certificado temp = certificado;
					// temp moves forward inside a single pass, so one pass can link several
					// issuers. The loop ends once a pass finds none, or once the list is empty.
					while (!cadeiaRepositorio.isEmpty()) {
						boolean avancou = false;

						Iterator<X509Certificado> iterator = cadeiaRepositorio.iterator();
						while (iterator.hasNext()) {
							X509Certificado cert = iterator.next();
							// Null entries in the list are skipped and never removed.
							if (cert != null) {

								// Matching order: authority key identifier against subject key
								// first. The DN comparison applies only when temp has no authority
								// key. isEmitido is the last fallback.
								final String chaveDaAutoridade = temp.getChaveDaAutoridade();
								final X509DistinguishedName dnEmissor = new X509DistinguishedName(temp.getEmissorDN());
								final X509DistinguishedName dnAssunto = new X509DistinguishedName(cert.getAssuntoDN());

								// 1. Via Chaves
								if (chaveDaAutoridade != null && cert.getChaveDeEntidade().equals(chaveDaAutoridade)) {
									// Movendo o emissor (cert é o emissor de temp)
									cadeiaOrdenada.add(cert);
									temp = cert;
									avancou = true;

									iterator.remove();
									cadeiaRepositorio.remove(cert);

								} else if (chaveDaAutoridade == null && dnAssunto.equals(dnEmissor)) {
									// 2. Via DN
									// Movendo o emissor (cert é o emissor de temp)
									cadeiaOrdenada.add(cert);
									temp = cert;
									avancou = true;

									iterator.remove();
									cadeiaRepositorio.remove(cert);

								} else if (temp.isEmitido(cert)) {
									// 3. Via isEmitido
									// Movendo o emissor (cert é o emissor de temp)
									cadeiaOrdenada.add(cert);
									temp = cert;
									avancou = true;

									iterator.remove();
									cadeiaRepositorio.remove(cert);
								}

							}
						}

						// Nenhum emissor encontrado nesta passada: a cadeia não pode mais ser estendida
						if (!avancou) {
							break;
						}
					}

				} catch (Exception erro) {
					// Em caso de erro, retorna a cadeia ordenada até o momento
				}
			}
		}

		return cadeiaOrdenada;
	}

	/**
	 * Monta uma pkcs7 a partir da lista válida.
	 * 
	 * @param certificados
	 * @return
	 * @throws ExcecaoCertificado
	 */
	protected byte[] criaP7B(List<X509Certificado> certificados) throws ExcecaoCertificado {
		try {
			// Certificates go into the CertPath in list order, so the PKCS#7 keeps the order the
			// caller gave.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			List<X509Certificate> certs = new ArrayList<X509Certificate>();

			for (X509Certificado x509Certificado : certificados) {
				certs.add(x509Certificado.getX509Certificate());
			}

			CertPath certPathSaida = cf.generateCertPath(certs);
			return certPathSaida.getEncoded("PKCS7");
		} catch (CertificateEncodingException e) {
			// Both exceptions are wrapped the same way; CertificateEncodingException is a subclass
			// of CertificateException.
			throw new ExcecaoCertificado(e);
		} catch (CertificateException e) {
			throw new ExcecaoCertificado(e);
		}
	}
}
