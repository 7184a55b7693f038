package br.com.seldetra.signer.xml.util.interno;

@SuppressWarnings("restriction")
public enum Namespaces {
	
	XMLDSIG("http://www.w3.org/2000/09/xmldsig#".intern(), "ds".intern()),
	LPA("http://www.iti.gov.br/LPA/v2#".intern(), "lpa".intern()),
	PA("http://www.iti.gov.br/PA#".intern(), "pa".intern()),
	XADES("http://uri.etsi.org/01903/v1.3.2#".intern(), "xades".intern()),
	XADES141("http://uri.etsi.org/01903/v1.4.1#".intern(), "xades141".intern());
	
	public String uri, prefixo;
	
	private Namespaces(String uri, String prefixo){
		this.uri = uri;
		this.prefixo = prefixo;
	}
	
	/**
	 * @return the prefixo
	 */
	private String getPrefixo() {
		return prefixo;
	}

	/**
	 * @return the uri
	 */
	private String getUri() {
		return uri;
	}

	/**
	 * Busca um namespace pela URI
	 * @param uri Uri do namespace
	 * @return enum interno correspondente, ou null se nenhum corresponder
	 */
	public static Namespaces fromUri(String uri){
		// Exact, case-sensitive match on each constant's uri. A null or unlisted uri yields null,
		// so callers must supply their own fallback, as getQName does with XMLDSIG.
		for (Namespaces ns : Namespaces.values()) {
			if (ns.uri.equals(uri))
				return ns;
		}
		return null;
	}
}
