/*
 * Chooses the namespace prefixes that JAXB writes when marshalling. Known namespaces get their
 * fixed prefix, except XML Signature, which gets the empty prefix. Any other URI is remembered in
 * a cache shared by all instances.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

public final class InternalDsigPrefixMapper extends NamespacePrefixMapper {

	/**
	 * Same rules as XmlDsigPrefixMapper, for the JDK-internal JAXB NamespacePrefixMapper.
	 */
	private static final Map<String, String> prefixCache = new HashMap<String, String>();

	@Override
	public final String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {

		XmlNamespace xmlNamespace = XmlNamespace.findByNamespaceUri(namespaceUri);

		String returningPrefix;
		if (xmlNamespace != null) {
			if (xmlNamespace != XmlNamespace.XMLDSIG) {
				returningPrefix = xmlNamespace.prefix;
			} else
				returningPrefix = "";
		} else {
			synchronized (prefixCache) {
				// A cached empty prefix is not reused when a prefix is required. That call stores
				// and returns the suggestion instead, so a cached "" with suggestion "ns1" becomes
				// "ns1".
				if (prefixCache.containsKey(namespaceUri) && !(requirePrefix && "".equals(prefixCache.get(namespaceUri)))) {
					returningPrefix = prefixCache.get(namespaceUri);
				} else {
					returningPrefix = requirePrefix ? suggestion : "";
					prefixCache.put(namespaceUri, returningPrefix);
				}
			}
		}

		return returningPrefix;
	}
}
