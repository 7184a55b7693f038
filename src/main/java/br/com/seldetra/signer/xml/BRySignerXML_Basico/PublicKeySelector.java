package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Implementation of KeySelector that finds and returns the PublicKey, if it is
 * contained in the KeyInfo passed to the select method. As per this class's
 * specification, only KeyValues and X509Data KeyInfo types are supported.
 */
public final class PublicKeySelector extends KeySelector {

	private X509Certificate certificate;

	@Override
	public final KeySelectorResult select(
			final KeyInfo keyInfo,
			final Purpose purpose,
			final AlgorithmMethod method,
			final XMLCryptoContext context
	) throws KeySelectorException {

		for (XMLStructure info : keyInfo.getContent()) {
			if (info instanceof X509Data) {
				for (Object data : ((X509Data) info).getContent()) {
					if (data instanceof X509Certificate) {
						certificate = (X509Certificate) data;
						final PublicKey publicKey = certificate.getPublicKey();

						// Verifica se a chave tem um algoritmo compatível com o
						// algoritmo da assinatura
						if (algorithmMatches(method.getAlgorithm(), publicKey.getAlgorithm())) {
							return new KeySelectorResult() {
								private final PublicKey key = publicKey;

								@Override
								public final Key getKey() {
									return key;
								}
							};
						}
					}
				}
			} else if (info instanceof KeyValue) {
				KeyValue keyValue = (KeyValue) info;

				try {
					final PublicKey publicKey = keyValue.getPublicKey();

					// Verifica se a chave tem um algoritmo compatível com o
					// algoritmo da assinatura
					if (algorithmMatches(method.getAlgorithm(), publicKey.getAlgorithm())) {

						return new KeySelectorResult() {
							private final PublicKey key = publicKey;

							@Override
							public final Key getKey() {
								return key;
							}
						};
					}
				} catch (KeyException ke) {
					continue;
				}
			}
		}
		throw new KeySelectorException(new ExcecaoXML());
	}

	private static boolean algorithmMatches(String signatureAlgorithm, String keyAlgorithm) {
		return signatureAlgorithm.toLowerCase().contains(keyAlgorithm.toLowerCase());
	}
}
