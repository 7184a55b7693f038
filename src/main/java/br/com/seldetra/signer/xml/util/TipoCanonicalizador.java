package br.com.seldetra.signer.xml.util;

public enum TipoCanonicalizador {

    /**
     * Algoritmo de canonicalização: Canonicalização Inclusiva.
     * 
     * @see "https://www.w3.org/TR/xml-c14n"
     */
    INCLUSIVO("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),

    /**
     * Algoritmo de canonicalização: Canonicalização Inclusiva com
     * comentários.
     * 
     * @see "https://www.w3.org/TR/xml-c14n"
     */
    INCLUSIVO_COMENTARIOS(
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"),

    /**
     * Algoritmo de canonicalização: Canonicalização Exclusiva.<br>
     * 
     * @see "https://www.w3.org/TR/xml-exc-c14n/"
     */
    EXCLUSIVO("http://www.w3.org/2001/10/xml-exc-c14n#"),

    /**
     * Algoritmo de canonicalização: Canonicalização Exclusiva com comentários.
     * 
     * @see "https://www.w3.org/TR/xml-exc-c14n/"
     */
    EXCLUSIVO_COMENTARIOS("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");

    /**
     * Compared by exact, case-sensitive string equality in fromUriAlgoritmo.
     */
    private String uriAlgoritmo;

    TipoCanonicalizador(String uriAlgoritmo) {
	this.uriAlgoritmo = uriAlgoritmo;
    }

    public final String getUriAlgoritmo() {
	return this.uriAlgoritmo;
    }

    /**
     * Método que retorna o tipo de canonicalizador a partir da URI
     * de seu algoritmo de canonicalização.
     * 
     * @param uriAlgoritmo
     *            URI do algoritmo de canonicalização.
     * 
     * @return Tipo do canonicalizador correspondente, <code>null</code> caso a URI
     *         informada não corresponda a nenhum algoritmo de
     *         canonicalização.
     */
    public static TipoCanonicalizador fromUriAlgoritmo(String uriAlgoritmo) {
	// A null argument matches no constant and is not the alternative URI, so it returns null.
	for (TipoCanonicalizador pc : values()) {
	    if (pc.getUriAlgoritmo().equals(uriAlgoritmo))
		return pc;
	}
	/* URI alternativa aceita para a canonicalização exclusiva. */
	if ("http://www.w3.org/TR/xml-exc-c14n#".equals(uriAlgoritmo))
	    return EXCLUSIVO;
	// Unknown URIs give null, so callers must check before use.
	return null;
    }
    
}
