/*
 * Chooses the namespace prefixes that JAXB writes when marshalling. Known namespaces get their
 * fixed prefix, and other URIs reuse an answer cached across all instances.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

public final class InternalXmlPrefixMapper extends NamespacePrefixMapper {

	/**
	 * Same rules as XmlPrefixMapper, for the JDK-internal JAXB NamespacePrefixMapper.
	 */
	private static Map<String, String> prefixCache = new HashMap<String, String>();

	@Override
	public final String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {

		final XmlNamespace xmlNamespace = XmlNamespace.findByNamespaceUri(namespaceUri);

		String returningPrefix;

		// Unlike InternalDsigPrefixMapper, the lock is also taken for known namespaces, even
		// though they never touch the cache.
		synchronized (prefixCache) {
			if (xmlNamespace != null) {
				returningPrefix = xmlNamespace.prefix;
			} else if (prefixCache.containsKey(namespaceUri) && !(requirePrefix && "".equals(prefixCache.get(namespaceUri)))) {
				returningPrefix = prefixCache.get(namespaceUri);
			} else {
				// Without requirePrefix, an unknown URI gets the empty prefix, which places it in
				// the default namespace.
				returningPrefix = requirePrefix ? suggestion : "";
				prefixCache.put(namespaceUri, returningPrefix);
			}
		}

		return returningPrefix;
	}
}
