package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.jcp.xml.dsig.internal.dom.ApacheData;
import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.Node;

/**
 * Validador de References &lt;ds:Reference&gt;<br/>
 */
public final class ReferenceValidator extends BaseVerifier {

	private final XmlDsigTransforms transformacoes = new XmlDsigTransforms();
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Construtor padrão do verificador
	 * 
	 * @param status
	 *            Status da assinatura
	 * @param documento
	 *            Documento assinado
	 * @param assinatura
	 *            Dados da assinatura
	 * @param politica
	 *            Política de assinatura
	 */
	public ReferenceValidator(StatusAssinaturaAbstract status, SignatureDocument documento, XAdESSignature assinatura,
			PoliticaAssinatura politica) {
		super(status, documento, assinatura, politica);
	}

	/**
	 * Percorre todos os References, recalcula seus digests e os compara com os
	 * valores presentes na assinatura.
	 */
	@Override
	public final void executarVerificacao() {

		byte[] digestRecuperado;
		// A missing digest is reported, but null is still stored as the original hash and the
		// references are verified anyway.
		if ((digestRecuperado = dados.getDigestValue()) == null) { // if to obtain MessageDigest
			adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.messageDigest", statusAssinatura, null,
					StatusVerificacaoEnum.INVALIDO);
		}
		statusAssinatura.setHashDocumentoOriginal(digestRecuperado);

		for (ReferenceType referenceType : dados.signature.getSignedInfo().getReference()) {

			// Whitespace and line breaks are ignored when the computed value is compared with the
			// stored DigestValue.
			if (!referenceType.getDigestValue().replaceAll("\\s", "")
					.equals(calcularDigest(referenceType).replaceAll("\\s", ""))) {
				// Type nulo indica referência ao conteúdo do documento.
				if (referenceType.getType() == null) {

					// documento é detached, mas não informou o documento.
					if (contexto.format == FormatoAssinatura.DETACHED && contexto.outputStream == null) {
						adicionarStatus("erro.assinatura.invalida.documento.assinado.ausente", statusAssinatura, null,
								StatusVerificacaoEnum.INVALIDO);
					}

					// O conteúdo não corresponde ao assinado.
					else {
						adicionarStatus("erro.assinatura.invalida.nao.integra.conteudo.alterado", statusAssinatura,
								null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					}
				}
				// Reference com Type definido
				else {
					adicionarStatus("erro.assinatura.invalida.referencia.assinada", statusAssinatura, null,
							StatusVerificacaoEnum.INVALIDO);
				}
			}
		}
	}

	/**
	 * Obtém o stream do conteúdo&#44; efetua as transformações necessárias&#44; e
	 * gera o hash e o retorna. O algoritmo de digest é recuperado do
	 * DigestMethod do nodo Reference.
	 * 
	 * @param reference
	 *            Nodo Reference presente em um SignedInfo.Reference
	 * @return Digest do conteúdo assinado conforme estabelecido pela Reference
	 */
	private String calcularDigest(ReferenceType reference) {

		String digest = "";

		InputStream conteudoReferencia = null;
		// Only references without a Type read the detached content. All other references are
		// resolved inside the document.
		if (contexto.format == FormatoAssinatura.DETACHED && reference.getType() == null) {
			// documento detached
			if (contexto.outputStream != null) {
				conteudoReferencia = contexto.outputStream.getInputStream();
			}
		} else {
			// documento Envelopado, ou então uma Reference de Contra-Assinatura ou assinatura de um nodo.
			conteudoReferencia = obterStreamReferencia(reference);
		}

		AlgoritmoHash algoritmoDigest = AlgoritmoHash.getAlgoritmoDoURI(reference.getDigestMethod().getAlgorithm());
		// Only document references and countersignature references decide the hash algorithm
		// reported in the status.
		if (reference.getType() == null
				|| "http://uri.etsi.org/01903#CountersignedSignature".equals(reference.getType())) {
			statusAssinatura.setAlgoritmoHash(algoritmoDigest);
		}
		// A null algorithm is reported here, but the hash attempt still runs. Its exception is
		// reported below only for references without a Type.
		if (algoritmoDigest == null) {
			adicionarStatus(
					"erro.assinatura.atributo.ausente.digestAlgOID", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		}

		try {
			String conteudoDigestBase64 = DatatypeConverter
					.printBase64Binary(X509Util.calcularHash(algoritmoDigest, conteudoReferencia));
			StringBuilder builder = new StringBuilder(conteudoDigestBase64);
			// Insere uma quebra de linha a cada 76 caracteres do digest em Base64.
			int pasada = builder.length() / 76;
			for (int i = 1; i <= pasada; i++) {
				// The line-break loop splits every 76 characters. With 88 characters (64 bytes in
				// Base64), pasada is 1 and a newline goes at index 76. The "+ i - 1" term skips
				// the newlines already inserted, so the second break would land at index 153. With
				// 44 characters (32 bytes), no break is added.
				builder.insert(i * 76 + i - 1, "\n");
			}
			digest = builder.toString();
		} catch (Exception e) {
			// A failure on a reference that has a Type adds no status here. The empty digest is
			// returned and then fails the comparison in the caller.
			if (reference.getType() == null) {
				adicionarStatus("erro.assinatura.invalida.calcular.hash.documento", statusAssinatura, e,
						StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
		}

		if (conteudoReferencia != null) {
			// The stream is closed here whether hashing succeeded or failed.
			IOUtils.closeQuietly(conteudoReferencia);
		}

		return digest;
	}

	/**
	 * Obtém o stream do conteúdo assinado após aplicar as transformações&#44;
	 * mediante o campo URI do nodo Reference. As transformações definidas no nodo
	 * Transforms são aplicadas e seu resultado canonizado é retornado. O objetivo
	 * deste método é, a partir de uma URI&#44; obter o conteúdo assinado de fato
	 * pela Reference e aplicar todas transformações, retornando o stream do
	 * conteúdo transformado e canonizado&#44; para que seja realizado o cálculo de
	 * hash em cima do mesmo.
	 * 
	 * @param reference
	 *            Dados da Reference
	 * @return buffer do conteúdo assinado transformado e canonizado
	 */
	private InputStream obterStreamReferencia(ReferenceType reference) {

		Data conteudoTransformado;
		ApacheNodeSetData conteudoRecuperado;
		Node nodoOriginal;

		String uri;
		// URI vazia indica um documento envelopado, ou então pode ser uma
		// assinatura de algum nodo da assinatura
		if ((uri = reference.getURI()).isEmpty()) {// Documento inteiro
			XMLSignatureInput documentoInteiro = new XMLSignatureInput(contexto.document);
			// URI="" selects the document without its comment nodes (XML-DSig 4.3.3.3).
			documentoInteiro.setExcludeComments(true);
			conteudoRecuperado = new ApacheNodeSetData(documentoInteiro);
			nodoOriginal = dados.signature.getNodoOriginal();
		} else { // URI com valor indica assinatura de um nodo, ou um SignedProperties
			// The value is assumed to start with '#', so only its first character is dropped.
			uri = uri.substring(1); // Tira o #

			// Como pode ocorrer dos atributos ter o ID escrito com maiusculas
			// e minúsculas, no XPath, com as colunas
			// case sensitive, é necessário buscar todas as possibilidades.
			String literal = escaparLiteralXPath(uri);
			// The four spellings of the ID attribute are combined with a union. Evaluating as NODE
			// returns the first match in document order.
			String expressao = "//*[@ID=" + literal + "]" + " | " + "//*[@Id=" + literal + "]" + " | " + "//*[@iD="
					+ literal + "]" + " | " + "//*[@id=" + literal + "]";

			// Busca o nodo com o ID correspondente
			Node nodoRecuperado = buscarNo(contexto.document, expressao);
			conteudoRecuperado = new ApacheNodeSetData(new XMLSignatureInput(nodoRecuperado));
			nodoOriginal = dados.signature.getNodoOriginal();
		}
		try {
			// As transformações são executadas.
			conteudoTransformado = transformacoes.applyTransforms(conteudoRecuperado, reference.getTransforms(),
					nodoOriginal);
			// É retornado o conteúdo transformado e canonizado
			if (conteudoTransformado instanceof OctetStreamData) {
				return ((OctetStreamData) conteudoTransformado).getOctetStream();
			} else if (conteudoTransformado instanceof ApacheData) {
				try {
					((ApacheData) conteudoTransformado).getXMLSignatureInput().getOctetStream();
					// The bytes are copied into a new stream. If this fails, null is returned.
					return new ByteArrayInputStream(((ApacheData) conteudoTransformado).getXMLSignatureInput().getBytes());
				} catch (Exception e) { }
				return null;
			}
		} catch (ExcecaoXML e) {
			return null;
		}
		return null;
	}

	/**
	 * Monta um literal XPath para o valor informado, sem permitir que aspas
	 * alterem a expressão.
	 *
	 * @param valor
	 *            valor a ser usado como literal
	 * @return literal XPath equivalente ao valor
	 */
	private static String escaparLiteralXPath(String valor) {
		if (valor.indexOf('\'') < 0) {
			// The value is quoted so it cannot end the literal early. For a'b"c the result is
			// concat('a', "'", 'b"c').
			return "'" + valor + "'";
		}
		if (valor.indexOf('"') < 0) {
			return "\"" + valor + "\"";
		}
		return "concat('" + valor.replace("'", "', \"'\", '") + "')";
	}

	/**
	 * Busca um nodo por expressão XPath a partir do nodo raiz informado.
	 * 
	 * @param rootNode
	 *            Nodo raiz para busca
	 * @param expressao
	 *            Expressão XPath para buscar como Predicate
	 * @return Nodo referenciado. null caso não for encontrado.
	 */
	private Node buscarNo(Node rootNode, String expressao) {
		try {
			Node noRecuperado;
			if ((noRecuperado = (Node) xpath.evaluate(expressao, rootNode, XPathConstants.NODE)) == null) {
				return null;
			}
			return noRecuperado;
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * Insere uma quebra de linha a cada 76 caracteres do texto informado.
	 *
	 * @param base64Text
	 *            texto em Base64 para quebrar
	 * @return Texto quebrado a cada 76 caracteres
	 */
	private static String quebrarLinhas(String base64Text) {
		StringBuilder builder = new StringBuilder(base64Text);
		int iterations = builder.length() / 76;
		for (int i = 1; i <= iterations; i++) {
			builder.insert(i * 76 + i - 1, "\n");
		}
		return builder.toString();
	}
}
