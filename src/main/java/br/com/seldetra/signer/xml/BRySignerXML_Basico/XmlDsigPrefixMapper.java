/*
 * Chooses namespace prefixes for JAXB marshalling. The XMLDSig namespace becomes the default with
 * an empty prefix, and other XmlNamespace entries get their own prefixes. Unknown URIs reuse a
 * choice kept in a static synchronized map shared by all instances.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class XmlDsigPrefixMapper extends NamespacePrefixMapper {

	private static Map<String, String> prefixCache = Collections.synchronizedMap(new HashMap<String, String>());

	@Override
	public final String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {

		XmlNamespace xmlNamespace = XmlNamespace.findByNamespaceUri(namespaceUri);

		String returningPrefix;

		if (xmlNamespace != null) {
			if (xmlNamespace != XmlNamespace.XMLDSIG) {
				returningPrefix = xmlNamespace.prefix;
			} else
				returningPrefix = "";
		} else if (prefixCache.containsKey(namespaceUri) && !(requirePrefix && "".equals(prefixCache.get(namespaceUri)))) {
			returningPrefix = prefixCache.get(namespaceUri);
		} else {
			// A cached empty prefix is refused when a prefix is required; for example, a cached ""
			// with requirePrefix true lands here, returns the suggestion and overwrites the entry.
			returningPrefix = requirePrefix ? suggestion : "";
			prefixCache.put(namespaceUri, returningPrefix);
		}

		return returningPrefix;
	}
}
