/*
 * Chooses JAXB namespace prefixes: every XmlNamespace URI, XMLDSig included, gets its enum prefix
 * such as "ds", and unknown URIs reuse a cached choice.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.HashMap;
import java.util.Map;

public final class XmlPrefixMapper extends NamespacePrefixMapper {

	private static Map<String, String> prefixCache = new HashMap<String, String>();

	@Override
	public final String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {

		final XmlNamespace xmlNamespace = XmlNamespace.findByNamespaceUri(namespaceUri);

		String returningPrefix;

		if (xmlNamespace != null) {
			returningPrefix = xmlNamespace.prefix;
		} else {
			// The static map is a plain HashMap shared by all instances, so the check and the put
			// happen under its lock; a cached "" is replaced when a prefix is required.
			synchronized (prefixCache) {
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
