package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;

import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.c14n.CanonicalizationException;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;
import com.sun.org.apache.xml.internal.security.c14n.InvalidCanonicalizerException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Node;

/**
 * Classe com a finalidade de ajudar a realizar a Canonicalização de partes XML.
 * Possui métodos para realizar a Canonicalização de objetos DOM, objetos POJO
 * parseados em XML e streams binária de dados que representam um arquivo XML.
 * 
 */
public final class XmlCanonicalizer {

	/**
	 * Initializes the XML security library and its algorithm registry; the static methods below do
	 * not call this themselves.
	 */
	public XmlCanonicalizer() {
		Init.init();
	}

	/**
	 * Realiza a Canonicalização do XML determinado pela entrada.
	 * 
	 * @param input
	 *            XML a ser canonicalizado.
	 * @return a representação binária do XML canônico.
	 */
	public static byte[] canonicalizeBytes(byte[] input,
			TipoCanonicalizador tipoCanonicalizador) throws ExcecaoXML {
		try {
			Canonicalizer canonicalizer = XmlCanonicalizer
					.getCanonicalizer(tipoCanonicalizador);
			java.io.ByteArrayOutputStream outputCanonicalizado = new java.io.ByteArrayOutputStream();
			canonicalizer.canonicalize(input, outputCanonicalizado, false);
			return outputCanonicalizado.toByteArray();
		} catch (Exception cause) {
			throw new ExcecaoXML("excecao.signer.xades.canonicalizacao",
					cause);
		}
	}

	/**
	 * Realiza a Canonicalização do stream XML determinado pela entrada.
	 * 
	 * @param inputStream
	 *            XML a ser Canonicalizado.
	 * @return a representação binária do XML Canonicalizado.
	 */
	private byte[] canonicalizeStream(InputStream inputStream,
			TipoCanonicalizador tipoCanonicalizador) throws ExcecaoXML {
		try {
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			return canonicalizeBytes(bytes, tipoCanonicalizador);
		} catch (IOException ioexception) {
			throw new ExcecaoXML("excecao.signer.xades.canonicalizacao",
					ioexception);
		}
	}

	/**
	 * Realiza a Canonicalização do nó XML determinado pela entrada.
	 * 
	 * @param node
	 *            XML a ser canonicalizado.
	 * @return a representação binária do XML Canonicalizado.
	 */
	public static byte[] canonicalizeNode(Node node,
			TipoCanonicalizador tipoCanonicalizador) throws ExcecaoXML {
		try {
			java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
			XmlCanonicalizer.getCanonicalizer(tipoCanonicalizador)
					.canonicalizeSubtree(node, saida);
			return saida.toByteArray();
		} catch (CanonicalizationException e) {
			throw new ExcecaoXML("excecao.signer.xades.canonicalizacao",
					e);
		}
	}

	/**
	 * Realiza a Canonicalização do objeto determinado pela entrada.
	 * 
	 * @param obj
	 *            objeto a ser canonicalizado.
	 * @return a representação binária do XML Canonicalizado.
	 */
	private <T extends AbstractXmlType> byte[] canonicalizeObject(T obj,
			TipoCanonicalizador tipoCanonicalizador) throws ExcecaoXML {
		return canonicalizeBytes(obj.toXML().getBytes(), tipoCanonicalizador);
	}

	/**
	 * Recupera o Canonicalizador do XML através do algoritmo especificado.
	 * 
	 * @param tipoCanonicalizador
	 *            tipo de algoritmo canonicalizador a ser utilizado.
	 * @return o canonicalizador do algoritmo especificado ou do algoritmo
	 *         padrão de Canonicalização inclusiva se o algoritmo determinado na
	 *         entrada for null.
	 */
	private static Canonicalizer getCanonicalizer(
			TipoCanonicalizador tipoCanonicalizador) throws ExcecaoXML {
		try {
			tipoCanonicalizador = XmlCanonicalizer
					.withDefault(tipoCanonicalizador);
			return Canonicalizer.getInstance(tipoCanonicalizador
					.getUriAlgoritmo());
		} catch (InvalidCanonicalizerException e) {
			throw new ExcecaoXML("excecao.signer.xades.canonicalizacao",
					e);
		}
	}

	/**
	 * Retorna o canonicalizador original ou o algoritmo de Canonicalização
	 * inclusivo caso o algoritmo padrão a ser retornado seja null.
	 * 
	 * @param tipoCanonicalizador
	 *            algoritmo canonicalizador a ser utilizado.
	 * @return o canonicalizador original ou o algoritmo de Canonicalização
	 *         inclusivo caso o algoritmo padrão a ser retornado seja null.
	 */
	private static TipoCanonicalizador withDefault(
			TipoCanonicalizador tipoCanonicalizador) {
		tipoCanonicalizador = tipoCanonicalizador == null ? TipoCanonicalizador.INCLUSIVO
				: tipoCanonicalizador;
		return tipoCanonicalizador;
	}

}
