/**
 * Classes JAXB dos esquemas XMLDSig, XAdES 1.3.2 e das políticas (PA/LPA) da ICP-Brasil. Tipos sem namespace próprio
 * pertencem ao XAdES 1.3.2.
 */
@XmlSchema(namespace = "http://uri.etsi.org/01903/v1.3.2#", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {
		@XmlNs(prefix = "ds", namespaceURI = "http://www.w3.org/2000/09/xmldsig#"),
		@XmlNs(prefix = "xades", namespaceURI = "http://uri.etsi.org/01903/v1.3.2#"),
		@XmlNs(prefix = "xades141", namespaceURI = "http://uri.etsi.org/01903/v1.4.1#"),
		@XmlNs(prefix = "pa", namespaceURI = "http://www.iti.gov.br/PA#"),
		@XmlNs(prefix = "lpa", namespaceURI = "http://www.iti.gov.br/LPA/v2#") })
package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
