/*
 * Builds the XAdES CompleteRevocationRefs property from the revocation data in the signer context:
 * one OCSPRef for the context's OCSP response, if there is one, and one CRLRef for each CRL in the
 * context's list. Each reference pairs an identifier with a digest of the DER-encoded revocation
 * object. The identifier is either the responder and production time, or the issuer, number and
 * issue time. The digest uses the signature's own hash algorithm. The result is stored in the
 * inherited atributo field and filled in place; no signature tree is written here, and nothing
 * happens unless the XML context asks for a complete signature.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CRLIdentifierType;
import br.com.seldetra.signer.xml.schema.CRLRefType;
import br.com.seldetra.signer.xml.schema.CRLRefsType;
import br.com.seldetra.signer.xml.schema.CompleteRevocationRefsType;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.OCSPIdentifierType;
import br.com.seldetra.signer.xml.schema.OCSPRefType;
import br.com.seldetra.signer.xml.schema.OCSPRefsType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.ResponderIDType;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.security.cert.X509CRL;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Base64;

/**
 * Classe responsável por gerar o atributo
 * CompleteRevocationRefs(Referência completa
 * para Listas de revogação).
 */
public class CompleteRevocationRefsGenerator extends GeracaoAtributo
{
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public CompleteRevocationRefsGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public CompleteRevocationRefsGenerator
	(
    	final ContextoAssinaturaXML contextoXML,
		final ContextoAssinador contextoAssinador,
		final ObjectFactory fabrica,
		final NodeTriple nodeTriple,
		final IdGenerator idGenerator
	)
    {
    	// A null signature and position 0 are passed because this generator only fills atributo
    	// and never reads assinatura or posicao.
    	super(contextoXML, contextoAssinador, fabrica,
	      null, 0, nodeTriple, idGenerator);

    	this.id = SignatureQNames.COMPLETE_REVOCATION_REFS;
    }


    @Override
    public void gerarAtributo() throws ExcecaoXML
    {
    	// When the signature is not complete, the method returns before atributo is assigned, so
    	// the field keeps whatever value it already had.
    	if(!contextoXML.isGerarAssinaturaCompleta())
    	{
    		return;
    	}


    	final List<X509LCR> listaLcr =
    		this.contextoAssinador.getLCRs();

    	final CompleteRevocationRefsType
    	   completeRevocationRefs =
    		this.fabrica.createCompleteRevocationRefsType();
    	
    	// atributo is assigned before any child is added, so if a later step fails it still points
    	// at this partly filled object while ExcecaoXML is thrown.
    	this.atributo = completeRevocationRefs;

    	try
    	{
    	   	// The same algorithm gives both the DigestMethod URI and the computed value, for the
    	   	// OCSP digest and for every CRL digest, so the URI always matches how the value was
    	   	// made.
    	   	final AlgoritmoHash algoritmo =
    	   		this.contextoXML.getAlgoritmoHash();

    		/* OCSP */

    		final RespostaOCSP respostaOCSP =
    			this.contextoAssinador.getRespostaOCSP();

    		// Without an OCSP response, OCSPRefs is never set; with one, exactly one OCSPRef is
    		// added.
    		if(respostaOCSP != null)
    		{
	    		/* OCSPRefs */
	    		final OCSPRefsType ocspRefs =
	    			this.fabrica.createOCSPRefsType();

	    		final OCSPResp ocspResp =
	    			respostaOCSP.getOcspResp();

	    		{
	    			final OCSPRefType  
	    			    ocspRef = this.fabrica.createOCSPRefType();

	    			/* OCSPIdentifier */
	    			final OCSPIdentifierType ocspIdentifier =
	    				this.fabrica.createOCSPIdentifierType();

	    			final ResponderIDType responderID =
	    				this.fabrica.createResponderIDType();

	    			// If the response carries the signer entity's key, the responder is identified
	    			// ByKey, using the Base64 key hash from the basic response's ResponderID.
	    			// Otherwise it is identified ByName, using the responder certificate's
	    			// subject.
	    			if(respostaOCSP.getChaveEntidadeSignatario() != null)
	    			{
	    				responderID.setByKey
	    				(
	    					new String
	    					(
	    						Base64.encode
	    						(
	    							respostaOCSP.getBasicOCSPResp().
	    							getResponderId().toASN1Object().getKeyHash()
	    						)
	    					)
	    				);
	    			}
	    			else
	    			{
	    				// getName() gives the distinguished name in RFC 2253 form, for example
	    				// CN=Responder,O=Example,C=BR.
	    				responderID.setByName
	    				(
	    					respostaOCSP.
	    					getSignatario().
	    					getX509Certificate().
	    					getSubjectX500Principal().
	    					getName()
	    				);
	    			}

	    			ocspIdentifier.setResponderID(responderID);

	    			// A new GregorianCalendar uses the default time zone, so printDateTime writes
	    			// the signing instant as an xsd:dateTime with that zone's offset.
	    			GregorianCalendar calendar = new GregorianCalendar();

	    			calendar.setTime
	    			(
	    				respostaOCSP.getDataDaAssinatura()
	    			);

	    			ocspIdentifier.setProducedAt
	    			(
	    			    DatatypeConverter.printDateTime(calendar)
	    			);


	    			ocspRef.setOCSPIdentifier(ocspIdentifier);

	    			/* DigestAlgAndValue */
	    			final DigestAlgAndValueType digestAlgAndValue =
	    				this.fabrica.createDigestAlgAndValueType();

	    			final DigestMethodType digestMethod =
	    				this.fabrica.createDigestMethodType();

	    			digestMethod.setAlgorithm(algoritmo.getUriXml());
	    			digestAlgAndValue.setDigestMethod(digestMethod);

	    			// The digest covers the whole encoded OCSPResp, not only the basic response
	    			// inside it.
	    			digestAlgAndValue.setDigestValue
	    			(
	    				new String
	    				(
	    					Base64.encode
	    					(
	    						X509Util.calcularHash
	    						(
	    							algoritmo,
	    							ocspResp.getEncoded()
	    						)
	    					)
	    				)
	    			);

	    			ocspRef.setDigestAlgAndValue(digestAlgAndValue);
	    			ocspRefs.getOCSPRef().add(ocspRef);

	    			completeRevocationRefs.setOCSPRefs(ocspRefs);
	    		}
    		}

    		/* CRLs */
	    	final CRLRefsType crlRefs =
	    		this.fabrica.createCRLRefsType();
	    	
	    	// A null list fails inside the try and comes out as ExcecaoXML. An empty list adds no
	    	// CRLRef and leaves CRLRefs unset, because setCRLRefs runs only inside this loop.
	    	for(final X509LCR x509LCR : listaLcr)
	    	{
	    		final X509CRL x509Crl = x509LCR.getX509crl();

	    		/* CRLRef */
	    		final CRLRefType crlRef =
	    			this.fabrica.createCRLRefType();

	    		/* CRLIdentifier */
	    		final CRLIdentifierType crlIdentifier =
	    			this.fabrica.createCRLIdentifierType();

	    		crlIdentifier.setIssuer
	    		(
	    		    x509Crl.getIssuerX500Principal().getName()
	    		);

	    		crlIdentifier.setNumber
	    		(
	    		    x509LCR.getNumeroLCR()
	    		);

	    		GregorianCalendar calendar = new GregorianCalendar();

	    		// IssueTime is the CRL's thisUpdate, formatted the same way as ProducedAt.
	    		calendar.setTime(x509Crl.getThisUpdate());

	    		crlIdentifier.setIssueTime
	    		(
	    			DatatypeConverter.printDateTime(calendar)
	    		);

	    		crlRef.setCRLIdentifier(crlIdentifier);

	    		/* DigestAlgAndValue */
	    		final DigestAlgAndValueType digestAlgAndValue =
	    			this.fabrica.createDigestAlgAndValueType();

	    		final DigestMethodType digestMethod =
	    			this.fabrica.createDigestMethodType();

	    		digestMethod.setAlgorithm(algoritmo.getUriXml());
	    		digestAlgAndValue.setDigestMethod(digestMethod);

	    		digestAlgAndValue.setDigestValue
	    		(
	    			new String
	    			(
	    				Base64.encode
	    				(
	    					X509Util.calcularHash
	    					(
	    						algoritmo,
	    						x509Crl.getEncoded()
	    					)
	    				)
	    			)
	    		);

	    		crlRef.setDigestAlgAndValue(digestAlgAndValue);
	    		crlRefs.getCRLRef().add(crlRef);

	    		// Each pass sets the same crlRefs object again, so the property ends up with one
	    		// CRLRef per CRL, in list order.
	    		completeRevocationRefs.setCRLRefs(crlRefs);
	    	}
    	}
    	catch(Exception ex)
    	{
    		// Every failure in the try, whether from OCSP or CRL handling, is wrapped under this
    		// one message key with the cause kept.
    		throw new ExcecaoXML
    		(
    			"excecao.signer.xades.decodificacao.lcr", ex
    		);
    	}
    }
}
