package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Esta estrutura de dado define o tipo de dado a ser utilizado para requisitar
 * um certificado de revoga&ccedil;&atilde;o.
 *
 * <p>
 * Classe Java de CertificateRevReqType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta class.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertificateRevReqType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EndRevReq" type="{http://www.iti.gov.br/PA#}RevocationReqType"/>
 *         &lt;element name="CACerts" type="{http://www.iti.gov.br/PA#}RevocationReqType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRevReqType", namespace = "http://www.iti.gov.br/PA#", propOrder = {"endRevReq", "caCerts"})
public class CertificateRevReqType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// Both elements are required and use the same RevocationReqType. EndRevReq always comes before
	// CACerts, as propOrder sets, so swapping the two fields would put values under the wrong
	// element.
	@XmlElement(name = "EndRevReq", required = true)
	protected RevocationReqType endRevReq;
	// The element is named CACerts while the field is caCerts. The name in the annotation is what
	// appears in the XML.
	@XmlElement(name = "CACerts", required = true)
	protected RevocationReqType caCerts;

	/**
	 * Obt&eacute;m o valor de requisi&ccedil;&atilde;o por entidade
	 * final de revoga&ccedil;&atilde;o do certificado
	 *
	 * @return
	 *	 		possible object is
	 *	 		{@link RevocationReqType }
	 */
	public RevocationReqType getEndRevReq() {
		return endRevReq;
	}

	/**
	 * Define o valor da requisição por entidade final de revoga&ccedil;&atilde;o
	 *
	 * @param  value
	 *	 			allowed object is
	 *	 			{@link RevocationReqType }
	 */
	public void setEndRevReq(RevocationReqType value) {
		this.endRevReq = value;
	}

	/**
	 * Obt&eacute;m o valor de refer&ecirc;ncia ao chamado aos certificados n&atilde;o finais da autoridade certificadora.
	 *
	 * @return
	 *	 		possible object is
	 *	 		{@link RevocationReqType }
	 */
	public RevocationReqType getCACerts() {
		return caCerts;
	}

	/**
	 * Define o valor de refer&ecirc;ncia ao chamado aos certificados n&atilde;o finais da autoridade certificadora.
	 *
	 * @param value
	 *            allowed object is
	 *            {@link RevocationReqType }
	 */
	public void setCACerts(RevocationReqType value) {
		this.caCerts = value;
	}

}
