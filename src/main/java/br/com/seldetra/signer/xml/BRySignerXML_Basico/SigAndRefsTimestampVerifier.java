package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.xml.schema.XAdESTimeStampType;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verificador do carimbo de tempo sobre a assinatura e suas referências
 * (SigAndRefsTimeStamp).
 */
public final class SigAndRefsTimestampVerifier extends TimestampVerifier {

	/**
	 * Construtor padrão do verificador
	 * 
	 * @param statusAssinatura
	 *            Status da assinatura
	 * @param documento
	 *            Documento
	 * @param xades
	 *            Dados da assinatura
	 * @param politica
	 *            Política de assinatura
	 * @param elcr
	 *            Dados do ELCR
	 * @param contexto
	 *            contexto de verificação
	 */
	public SigAndRefsTimestampVerifier(final StatusAssinaturaAbstract statusAssinatura, SignatureDocument documento,
			final XAdESSignature xades, final PoliticaAssinatura politica, final GerenciadorDeCadeiaELCR elcr,
			ContextoVerificacao contexto) {
		super(statusAssinatura, documento, xades, politica, elcr, contexto);
	}

	@Override
	protected final String getNomeElemento() {
		// Selects the SigAndRefsTimeStamp elements as the ones this verifier checks.
		return SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final List<Object> getCarimbos() {
		// Returns every SigAndRefsTimeStamp in the unsigned properties, not only the first one.
		return dados.findTimeStamps(SignatureQNames.SIG_AND_REFS_TIME_STAMP, XAdESTimeStampType.class);
	}

	/**
	 * Obtém os dados para recalcular o hash que deve corresponder ao
	 * MessageImprint no carimbo de tempo.
	 */
	@Override
	protected final byte[] obterBytesCarimbo(StatusCarimbo statusCarimbo) {

		// Without a parsed token, null is returned and no status is added.
		if (statusCarimbo.getCarimbo() != null) {

			byte[] bytesRecuperados;
			// A null result means extraction or canonicalization failed inside
			// obterConteudoAssinado.
			if ((bytesRecuperados = obterConteudoAssinado()) != null) {

				try {
					// The hash uses the algorithm named in the token's TSTInfo, so the result can
					// be compared directly with its MessageImprint.
					return X509Util.calcularHash(statusCarimbo.getCarimbo().getTSTInfo().getAlgoritmoHash(),
							bytesRecuperados);
				} catch (Exception e) {
					adicionarStatus("erro.carimbo.calcular.hash.conteudo", statusCarimbo, e,
							StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
			} else {
				adicionarStatus("erro.carimbo.assinatura.atributos", statusCarimbo, null,
						StatusVerificacaoEnum.INVALIDO);
			}
		}
		return null;
	}

	/**
	 * Retorna o conteúdo coberto pelo carimbo de tempo: o ds:SignatureValue
	 * seguido dos elementos SignatureTimeStamp, CompleteRevocationRefs e
	 * CompleteCertificateRefs das UnsignedSignatureProperties, todos
	 * canonizados.<br/>
	 * Retorna nulo se ocorrer erro no processo de canonicalização e extração dos
	 * nodos.
	 * 
	 * @return Byte array contendo o conteúdo assinado
	 */
	private byte[] obterConteudoAssinado() {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The canonicalization method from SignedInfo is applied to every node that goes into
			// the hashed content.
			TipoCanonicalizador tipoCanon = TipoCanonicalizador
					.fromUriAlgoritmo(dados.signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
			Node signatureValueNode = null;
			NodeList nodeListSimple = dados.signature.getNodoOriginal().getChildNodes();

			// 1. Extrair o elemento Signature Value como nodo
			for (int i = 0; i < nodeListSimple.getLength(); i++) {
				// Only the first direct child of Signature whose local name is SignatureValue is
				// used.
				if (SignatureQNames.SIGNATURE_VALUE.getLocalPart().equals(nodeListSimple.item(i).getLocalName())) {
					signatureValueNode = nodeListSimple.item(i);
					break;
				}
			}

			// 2. Canonizar o signature value
			byte[] canonSignValBytes = XmlCanonicalizer.canonicalizeNode(signatureValueNode, tipoCanon);
			// Order matters because the hash covers the concatenation: SignatureValue is written
			// first, followed by the unsigned nodes.
			bos.write(canonSignValBytes);

			// 3. Extrair o ds:Object e seus filhos
			NodeList nodeList = dados.signature.getNodoOriginal().getChildNodes();

			// pega elementos objeto
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Elements along this path are matched by local name only. Namespaces are not
				// checked.
				if ("Object".equals(nodeList.item(i).getLocalName())) {
					// pega lista de objetos
					NodeList objectNodeList = nodeList.item(i).getChildNodes();
					for (int j = 0; j < objectNodeList.getLength(); j++) {
						// pega objeto de qualifying properties
						if ("QualifyingProperties".equals(objectNodeList.item(j).getLocalName())) {
							NodeList qualifyNodeList = objectNodeList.item(j).getChildNodes();

							// pega unsigned properties
							for (int k = 0; k < qualifyNodeList.getLength(); k++) {
								if ("UnsignedProperties".equals(qualifyNodeList.item(k).getLocalName())) {
									NodeList unsignedPropNodeList = qualifyNodeList.item(k).getChildNodes();

									// for every property,
									for (int l = 0; l < unsignedPropNodeList.getLength(); l++) {
										if ("UnsignedSignatureProperties"
												.equals(unsignedPropNodeList.item(l).getLocalName())) {
											NodeList unsignedSignPropNodeList = unsignedPropNodeList.item(l)
													.getChildNodes();

											// Inclui o nodo de tempo de
											// assinatura, completeRevocationRefs
											// e completeCertificateRefs para
											// fins de cálculo do digest.
											for (int m = 0; m < unsignedSignPropNodeList.getLength(); m++) {

												Node nodeAtual = unsignedSignPropNodeList.item(m);

												// Nodes are appended in document order, not in the
												// order listed in the method comment. Every
												// occurrence is included, so two SignatureTimeStamp
												// elements both go into the hash.
												if ("SignatureTimeStamp".equals(nodeAtual.getLocalName())
														|| "CompleteRevocationRefs".equals(nodeAtual.getLocalName())
														|| "CompleteCertificateRefs".equals(nodeAtual.getLocalName())) {

													byte[] canonNode = XmlCanonicalizer.canonicalizeNode(nodeAtual,
															tipoCanon);
													bos.write(canonNode);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return bos.toByteArray();

		} catch (Exception e) {
			// Any failure discards the partial buffer. The caller then reports
			// erro.carimbo.assinatura.atributos.
			return null;
		}
	}
}
