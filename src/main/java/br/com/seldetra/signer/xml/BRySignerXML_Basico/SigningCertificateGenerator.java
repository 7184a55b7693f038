/*
 * Builds the XAdES SigningCertificate property for the signer's certificate and stores it in the
 * signed signature properties of a signature that already exists. gerarAtributo creates one CertID
 * from the issuer name, the serial number and a digest of the certificate, wraps it in a
 * CertIDList, and places that list inside the QualifyingProperties held as the first content of
 * the signature's first Object. The signer certificate and the hash algorithm both come from the
 * XML context.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertIDListType;
import br.com.seldetra.signer.xml.schema.CertIDType;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.x509.util.X509Util;

import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

/**
 * Classe responsável por gerar o atributo SigningCertificate.
 */
public class SigningCertificateGenerator extends GeracaoAtributo
{
    /**
     * Arguments go unchanged to GeracaoAtributo; assinatura is the signature this attribute is
     * written into.
     */
    public SigningCertificateGenerator
	(
    	final ContextoAssinaturaXML contextoXML,
    	final ContextoAssinador contextoAssinador,
    	final ObjectFactory fabrica,
    	final SignatureType assinatura,
        final int posicao,
    	final NodeTriple nodeTriple,
    	final IdGenerator idGenerator
    )    
    {    
    	super(contextoXML, contextoAssinador, fabrica,
    	      assinatura, posicao, nodeTriple, idGenerator);
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML
    {
    	// The signature is changed only by the final setter, so a failure in any earlier step
    	// leaves it untouched; the casts and get(0) lookups are inside the try as well, so a
    	// signature with no Object or no QualifyingProperties also ends in ExcecaoXML.
    	try
    	{
    		final CertIDListType certIDListType =
    			this.fabrica.createCertIDListType();

	        /* CertIDType */
	        final CertIDType certIDType =
	        	this.fabrica.createCertIDType();

	        /* IssuerSerial */
	        final X509IssuerSerialType issuerSerialType =
	        	this.fabrica.createX509IssuerSerialType();

	        // Only the signer's own certificate is referenced, so the list always has exactly one
	        // CertID.
	        final X509Certificate x509Cert =
	        	this.contextoXML.getCertificado().getX509Certificate();

	        // getName() gives the issuer in RFC 2253 form, which is the form written to
	        // X509IssuerName.
	        issuerSerialType.setX509IssuerName
	        (
	        	x509Cert.getIssuerX500Principal().getName()
	        );

	        issuerSerialType.setX509SerialNumber
            (
            	x509Cert.getSerialNumber()
            );

            certIDType.setIssuerSerial(issuerSerialType);

            /* DigestAlgAndValue */
            final DigestAlgAndValueType digestAlgAndValueType =
            	this.fabrica.createDigestAlgAndValueType();

            /* DigestMethod */
            final DigestMethodType digestMethod =
            	this.fabrica.createDigestMethodType();

            // getAlgoritmoHash is read twice, once here for the URI and once for the digest; both
            // reads must yield the same algorithm, or DigestMethod will name a different hash than
            // the one in DigestValue.
            digestMethod.setAlgorithm
            (
                this.contextoXML.getAlgoritmoHash().getUriXml()
            );

            digestAlgAndValueType.setDigestMethod(digestMethod);

            // The digest is over the certificate's DER encoding with the context's algorithm, e.g.
            // 32 bytes and 44 Base64 characters for SHA-256.
            digestAlgAndValueType.setDigestValue
            (
            	new String
            	(
            		Base64.encode
            		(
            		    X509Util.calcularHash
            		    (
            			    this.contextoXML.getAlgoritmoHash(),
            			    x509Cert.getEncoded()
            		    )
            		)
            	)
            );

            certIDType.setCertDigest(digestAlgAndValueType);
            // setSigningCertificate replaces any SigningCertificate already in the signed
            // properties rather than appending, so calling gerarAtributo twice still leaves one
            // list with one entry.
            certIDListType.getCert().add(certIDType);

           ((QualifyingPropertiesType)
            	this.assinatura.getObject().get(0).getContent().
            		get(0)).
            		getSignedProperties().
            		getSignedSignatureProperties().
            		setSigningCertificate(certIDListType);
        }
        catch(Exception ex)
        {
        	// Any failure, including an encoding error, is reported as an attribute-creation error
        	// naming SigningCertificate.
        	throw new ExcecaoXML
        	(
        	    "excecao.signer.xades.criacao.atributo", ex,
        		new Object[] {"SigningCertificate"}
        	);
        }
    }
}
