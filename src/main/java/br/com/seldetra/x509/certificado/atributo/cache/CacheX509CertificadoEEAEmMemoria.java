/*
 * Keeps certificates in memory, keyed by the same upper-case hex key identifier as the file cache.
 * The list constructor derives each key and puts the certificate under it. Null entries are
 * skipped, and certificates whose key cannot be derived are logged and left out.
 */
package br.com.seldetra.x509.certificado.atributo.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.security.InvalidKeyException;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheX509CertificadoEEAEmMemoria extends CacheEmMemoria<String, X509Certificado> {
	private static final Logger logger = LoggerFactory.getLogger(CacheX509CertificadoEEAEmMemoria.class);

	public CacheX509CertificadoEEAEmMemoria() {
	}

	public CacheX509CertificadoEEAEmMemoria(final List<X509Certificado> certificados) {
		if (certificados == null) {
			return;
		}
		// A failure on one certificate is caught per item, so the rest of the list is still
		// loaded.
		for (final X509Certificado certificado : certificados) {
			if (certificado == null) {
				continue;
			}
			try {
				String chaveDeEntidade;
				// Same derivation as chaveDeEntidade below, so certificates sharing a public key
				// collide on one key.
				AuthorityKeyIdentifierStructure identifierStructure = new AuthorityKeyIdentifierStructure(
						certificado.getX509Certificate().getPublicKey());
				byte[] keyId = identifierStructure.getKeyIdentifier();
				chaveDeEntidade = new String(Hex.encode(keyId)).toUpperCase();
				this.put(chaveDeEntidade, certificado);
				logger.debug("O certificado '{}' foi mapeado no cache com a chave '{}'", certificado.getAssuntoCN(),
						chaveDeEntidade);
			} catch (Exception e) {
				logger.warn("O certificado {} não possui chave de entidade", certificado.getAssuntoCN(), e);
			}
		}
	}

	/**
	 * Hex of the key identifier in upper case, e.g. bytes 0x01 0x2b give "012B".
	 */
	private static String chaveDeEntidade(X509Certificado certificado) throws InvalidKeyException {
		AuthorityKeyIdentifierStructure identifierStructure = new AuthorityKeyIdentifierStructure(
				certificado.getX509Certificate().getPublicKey());
		byte[] keyId = identifierStructure.getKeyIdentifier();
		return new String(Hex.encode(keyId)).toUpperCase();
	}
}
