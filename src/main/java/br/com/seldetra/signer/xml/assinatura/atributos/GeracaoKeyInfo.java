/*
 * Builds the KeyInfo element of the signature from the signer certificate and, depending on the
 * policy profile, its chain and revocation lists. gerarAtributo first puts one X509Data holding
 * the signer's identification and encoded certificate into a new KeyInfoType. For the CADEIA,
 * CADEIA_LCR and COMPLETA profiles, preencheKeyInfo then appends the chain certificates to that
 * same X509Data, and for the last two it adds a second X509Data carrying CRLs. The finished
 * KeyInfoType is set on the shared SignatureType.
 */
package br.com.seldetra.signer.xml.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.KeyInfoType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.X509DataType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBElement;

public class GeracaoKeyInfo extends GeracaoAtributo {
    
    public GeracaoKeyInfo(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator geradorId) {
	// Position 0 goes to the base class whatever posicao the caller passed; KeyInfo generation
	// never reads it.
	super(contextoXML, contextoAssinador, fabrica, assinatura, 0, nodeTriple, geradorId);
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
	KeyInfoType keyInfoType = this.fabrica.createKeyInfoType();
	// This X509Data must be the first content entry, because preencheKeyInfo reads it back from
	// index 0.
	keyInfoType.getContent().add(criaDadosX509());
	if ((this.contextoXML.getPerfilPolitica() == Perfil.CADEIA) || (this.contextoXML.getPerfilPolitica() == Perfil.CADEIA_LCR) || (this.contextoXML.getPerfilPolitica() == Perfil.COMPLETA))
	    preencheKeyInfo(keyInfoType);
	this.assinatura.setKeyInfo(keyInfoType);
    }
    
    private X509DataType criaDadosX509() throws ExcecaoXML {
	X509Certificado x509Certificate = this.contextoXML.getCertificado();
	X509DataType x509DataType = this.fabrica.createX509DataType();
	
	// XAdES names the signer by subject DN. Otherwise the issuer DN plus serial number is used,
	// unless the simplified XMLDSig form is requested, in which case only the encoded certificate
	// is written.
	if (this.contextoXML.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
	    JAXBElement<String> element = new JAXBElement<String>(SignatureQNames.X509_SUBJECT_NAME, String.class, x509Certificate.getAssuntoDN());
	    x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(element);
	} else if (!contextoXML.isGerarXMLDSigSimplificado()) {
	    X509IssuerSerialType x509IssuerSerialType = this.fabrica.createX509IssuerSerialType();
	    x509IssuerSerialType.setX509IssuerName(x509Certificate.getEmissorDN());
	    x509IssuerSerialType.setX509SerialNumber(x509Certificate.getNumeroSerial());
	    x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(x509IssuerSerialType);
	}
	
	try {
	    // Any failure while encoding the certificate, runtime exceptions included, is reported as
	    // a certificate decoding ExcecaoXML.
	    JAXBElement<String> element = new JAXBElement<String>(SignatureQNames.X509_CERTIFICATE, String.class, formataBase64String(DatatypeConverter.printBase64Binary(x509Certificate.getEncoded())));
	    x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(element);
	} catch (Exception e) {
	    throw new ExcecaoXML("excecao.signer.xml.decodificacao.certificado", e);
	}
	
	return x509DataType;
    }
    
    @SuppressWarnings("unchecked")
    private void preencheKeyInfo(KeyInfoType keyInfoType) throws ExcecaoXML {
	try {
	    // Relies on gerarAtributo having added the signer's X509Data first; chain certificates
	    // follow the signer certificate in the order getCadeia returns them.
	    X509DataType x509DataType = (X509DataType) keyInfoType.getContent().get(0);
	    for (X509Certificado certificado : super.contextoAssinador.getCadeia(this.contextoXML.getCertificado())) {
		JAXBElement<String> element = new JAXBElement<String>(SignatureQNames.X509_CERTIFICATE, String.class, formataBase64String(DatatypeConverter.printBase64Binary(certificado.getX509Certificate().getEncoded())));
		x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(element);
	    }
	} catch (CertificateEncodingException e) {
	    throw new ExcecaoXML("excecao.signer.xml.decodificacao.certificado", e);
	} catch (ExcecaoSigner e) {
	    throw new ExcecaoXML("excecao.signer.xml.cadeia");
	}
	
	if ((this.contextoXML.getPerfilPolitica() == Perfil.CADEIA_LCR) || (this.contextoXML.getPerfilPolitica() == Perfil.COMPLETA)) {
	    try {
		// The signer certificate is inserted at the front of the list getCadeia() returns, so
		// getLCRs is asked for the CRLs of the signer and its chain together.
		this.contextoAssinador.getCadeia().add(0, this.contextoXML.getCertificado()); // add no inicio
		X509DataType x509DataType = this.fabrica.createX509DataType();
		List<X509LCR> crls;
		try {
		    crls = super.contextoAssinador.getLCRs(super.contextoAssinador.getCadeia());
		} catch (ExcecaoSigner e) {
		    throw new ExcecaoXML("excecao.signer.xml.cadeia", e);
		}
		// Each CRL is Base64 encoded and wrapped like the certificates; an empty CRL list still
		// adds an empty second X509Data to KeyInfo.
		for (X509LCR lcr : crls) {
		    JAXBElement<String> element = new JAXBElement<String>(SignatureQNames.X509_CRL, String.class, formataBase64String(DatatypeConverter.printBase64Binary(lcr.getX509crl().getEncoded())));
		    x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(element);
		}
		keyInfoType.getContent().add(x509DataType);
	    } catch (CRLException e) {
		throw new ExcecaoXML("excecao.signer.xml.decodificacao.lcr", e);
	    }
	}
    }
    
}
