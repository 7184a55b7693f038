/*
 * Builds the XAdES RevocationValues property, which embeds the revocation data itself rather than
 * references to it. The context's OCSP response, if any, goes into OCSPValues, and each CRL in the
 * context's list goes into CRLValues. Each value is the object's DER encoding in Base64, passed
 * through the inherited formataBase64String and tagged with the DER encoding URI. Like the
 * references generator, it only fills the inherited atributo and does nothing unless a complete
 * signature is requested.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CRLValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.OCSPValuesType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.RevocationValuesType;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Classe responsável por gerar o atributo revocationValues
 * (Valores de revogação).
 */
public class RevocationValuesGenerator extends GeracaoAtributo
{
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public RevocationValuesGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public RevocationValuesGenerator
	(
	    final ContextoAssinaturaXML contextoXML,
	    final ContextoAssinador contextoAssinador,
	    final ObjectFactory fabrica,
	    final NodeTriple nodeTriple,
	    final IdGenerator idGenerator
	)
    {
    	// A null signature and position 0 are passed because only atributo is filled here.
    	super(contextoXML, contextoAssinador,
    	      fabrica, null, 0, nodeTriple, idGenerator);
    	    
    	 id = SignatureQNames.REVOCATION_VALUES;
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML
    {
    	if(!contextoXML.isGerarAssinaturaCompleta())
    	{
    		return;
    	}

    	final List
    	    <X509LCR> listaLcr = this.contextoAssinador.getLCRs();
    	
    	final RevocationValuesType revocationValues =
    		fabrica.createRevocationValuesType();

    	// atributo points at the object before it is filled, so a failure below leaves it partly
    	// built while ExcecaoXML is thrown.
    	this.atributo = revocationValues;

    	try
    	{
        	final RespostaOCSP
        	    respostaOCSP = this.contextoAssinador.getRespostaOCSP();

        	/* OCSP */
        	if(respostaOCSP != null)
        	{
        		final OCSPValuesType ocspValues =
	        		fabrica.createOCSPValuesType();

	        	{
		        	final EncapsulatedPKIDataType encapsuledPKIDataType =
		        		fabrica.createEncapsulatedPKIDataType();

		        	encapsuledPKIDataType.setEncoding
		        	(
					    "http://uri.etsi.org/01903/v1.2.2#DER"
		        	);

		        	// The stored value is the whole encoded OCSP response: printBase64Binary
		        	// output, then formataBase64String.
		        	encapsuledPKIDataType.setValue
		        	(
		        		this.formataBase64String
		        		(
		        	        DatatypeConverter.printBase64Binary
		        	        (
		        		         respostaOCSP.getOcspResp().getEncoded()
		        	        )
		        	    )
		        	);

		        	ocspValues.getEncapsulatedOCSPValue().add(encapsuledPKIDataType);

		            revocationValues.setOCSPValues(ocspValues);
	        	}
        	}

        	/* LCR */
        	final CRLValuesType crlValues =
        		fabrica.createCRLValuesType();

        	// A null list fails inside the try and comes out as ExcecaoXML; an empty list leaves
        	// crlValues with no entries.
        	for(final X509LCR x509Lcr : listaLcr)
        	{
        		final EncapsulatedPKIDataType encapsuledPKIDataType =
        			fabrica.createEncapsulatedPKIDataType();

        		encapsuledPKIDataType.setEncoding
        		(
    				"http://uri.etsi.org/01903/v1.2.2#DER"
    			);

        		encapsuledPKIDataType.setValue
        		(
            		this.formataBase64String
            		(
            			DatatypeConverter.printBase64Binary
            			(
            		    	x509Lcr.getX509crl().getEncoded()
            			)
        		    )
        		);

        		crlValues.getEncapsulatedCRLValue().add(encapsuledPKIDataType);
        	}

        	// CRLValues is set even when no CRL was added, whereas OCSPValues is set only when a
        	// response exists.
        	revocationValues.setCRLValues(crlValues);
    	}
    	catch(Exception ex)
    	{
    		 // Failures from both the OCSP and the CRL steps share this message key, with the
    		 // cause attached.
    		 throw new ExcecaoXML
    		 (
    		    "excecao.signer.xades.decodificacao.lcr", ex
    		 );
    	}
    }
}
