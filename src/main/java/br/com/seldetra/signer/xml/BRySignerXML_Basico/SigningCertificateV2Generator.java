/*
 * Builds the XAdES SigningCertificateV2 property for the signer's certificate and stores it in the
 * signed signature properties of a signature that already exists. gerarAtributo hashes the
 * certificate's encoding with the context's algorithm, puts that digest in a single CertIDV2
 * inside a CertIDListV2, and sets the list in the QualifyingProperties that is the first content
 * of the signature's first Object.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertIDListV2Type;
import br.com.seldetra.signer.xml.schema.CertIDTypeV2;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.util.X509Util;

import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

/**
 * Classe responsável por gerar o atributo SigningCertificateV2.
 */
public class SigningCertificateV2Generator extends GeracaoAtributo
{
    public SigningCertificateV2Generator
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
    	// Arguments go unchanged to GeracaoAtributo, which holds the context, factory and target
    	// signature used below.
    	super(contextoXML, contextoAssinador, fabrica,
    	      assinatura, posicao, nodeTriple, idGenerator);
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML
    {
    	// Nothing is written to the signature until the last statement, so any earlier failure,
    	// including the casts and get(0) lookups on a signature lacking an Object or
    	// QualifyingProperties, leaves it as it was and is rethrown as ExcecaoXML.
    	try
    	{
    		final CertIDListV2Type certIDListTypeV2 =
    			this.fabrica.createCertIDListV2Type();

	        /* CertIDTypeV2 */
	        final CertIDTypeV2 certIDTypeV2 =
	        	this.fabrica.createCertIDTypeV2();

	        // Only the signer's own certificate is referenced, so the list always has exactly one
	        // entry.
	        final X509Certificate x509Cert =
        		this.contextoXML.getCertificado().getX509Certificate();

	        /* DigestAlgAndValue */
            final DigestAlgAndValueType digestAlgAndValueType =
            	this.fabrica.createDigestAlgAndValueType();

            final DigestMethodType digestMethod =
            	this.fabrica.createDigestMethodType();

            // The algorithm is read from the context here and again for the digest; both reads
            // must give the same algorithm so the URI matches the value.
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

            // No IssuerSerial is filled here; the entry carries only the certificate digest.
            certIDTypeV2.setCertDigest(digestAlgAndValueType);
            // setSigningCertificateV2 replaces any earlier value, so repeated calls leave one list
            // with one entry rather than adding more.
            certIDListTypeV2.getCert().add(certIDTypeV2);

           ((QualifyingPropertiesType)
        	  this.assinatura.getObject().get(0).
        		getContent().get(0)).
        		getSignedProperties().
        		getSignedSignatureProperties().
        		setSigningCertificateV2(certIDListTypeV2);
        }
        catch(Exception ex)
        {
        	throw new ExcecaoXML
        	(
        		"excecao.signer.xades.criacao.atributo",
        		ex,
        		new Object[]
        		{
        			"SigningCertificate"
        		}
        	);
        }
    }
}
