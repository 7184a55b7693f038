package br.com.seldetra.signer.xml.BRySignerXML_Basico;

/**
 * Enumeração para padronização dos prefixos e namespaceUris utilizados no pacote.
 */

public enum XmlNamespace {
	/**
	 * String literals are already interned, so intern() returns the same reference. URIs are
	 * matched exactly, trailing '#' included.
	 */
	XMLDSIG("http://www.w3.org/2000/09/xmldsig#".intern(), "ds".intern()), LPA("http://www.iti.gov.br/LPA/v2#".intern(), "lpa".intern()), PA("http://www.iti.gov.br/PA#".intern(), "pa"
			.intern()), XADES("http://uri.etsi.org/01903/v1.3.2#".intern(), "xades".intern()), XADES141("http://uri.etsi.org/01903/v1.4.1#".intern(), "xades141"
			.intern());

	String prefix;
	public String namespaceUri;

	/**
	 * Construtor da enum XmlNamespace;
	 *
	 * @param namespaceUri parametro com a uri do namespace.
	 * @param prefix       parametro como o prefixo do namespace.
	 */

	XmlNamespace(String namespaceUri, String prefix) {

		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
	}

	private String getPrefix() {
		return this.prefix;
	}

	/**
	 * Returns the namespaceUri inside this XmlNamespace.
	 *
	 * @return String containing the namespaceUri.
	 */
	private String getNamespaceUri() {
		return this.namespaceUri;
	}

	/**
	 * Finds the XmlNamespace with the given namespaceUri.
	 *
	 * @param namespaceUri String containing the namespaceUri be searched.
	 * @return the matching XmlNamespace, or null if there is none.
	 */
	public static XmlNamespace findByNamespaceUri(String namespaceUri) {
		// Linear scan over the constants. An unknown or null URI returns null.
		for (XmlNamespace ns : XmlNamespace.values().clone()) {
			if (ns.namespaceUri.equals(namespaceUri)) {
				return ns;
			}
		}
		return null;
	}
}
