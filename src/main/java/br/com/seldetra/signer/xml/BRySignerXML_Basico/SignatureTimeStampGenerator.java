/*
 * Produces the SignatureTimeStamp property by reusing the time-stamping flow of
 * AbstractTimeStampGenerator. This class supplies only two things: the decision whether to stamp,
 * and the digest that gets stamped. computeDigest hashes the canonical form of the node held in
 * nodoSignatureValue, using the context's hash algorithm and canonicalizer. It is reached only
 * through super.gerarAtributo when stamping is chosen.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

/**
 * Classe responsável por gerar o atributo SignatureTimeStamp.
 */
public class SignatureTimeStampGenerator extends AbstractTimeStampGenerator
{
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public SignatureTimeStampGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public SignatureTimeStampGenerator
    (
    	final ContextoAssinaturaXML contextoXML,
    	final ContextoAssinador contextoAssinador,
    	final ObjectFactory fabrica,
    	final NodeTriple nodeTriple,
    	final IdGenerator idGenerator
    )
    {
    	super(contextoXML, contextoAssinador,
    	      fabrica, nodeTriple, idGenerator);

    	id = SignatureQNames.SIGNATURE_TIME_STAMP;
    }

    @Override
    public void gerarAtributo() throws ExcecaoXML
    {
    	final PoliticaAssinatura politica =
    		this.contextoXML.getPoliticaAssinatura();

    	// This reduces to: a complete signature, or a XADES policy whose signer context allows
    	// stamping. For example, not complete, XADES and podeCarimbar false gives false, so no
    	// time stamp is made.
    	boolean carimbarXAdES =
    		 (this.contextoXML.isGerarAssinaturaCompleta() ||
    		  (!(this.contextoXML.isGerarAssinaturaCompleta()) &&
    		    (politica.getPadrao() == Padrao.XADES) &&
    		     this.contextoAssinador.isPodeCarimbar()));

    	// carimbarXAdES is already true whenever the signature is complete, so this test gives the
    	// same result as carimbarXAdES alone.
    	if(this.contextoXML.isGerarAssinaturaCompleta() || carimbarXAdES)
    	{
    		super.gerarAtributo();
    	}
    }
    
    /**
     * Marked final so subclasses cannot change which bytes are stamped.
     */
    @Override 
    protected final byte[] computeDigest() throws ExcecaoXML
    {
    	try
    	{
    		final AlgoritmoHash algoritmo =
    			this.contextoXML.getAlgoritmoHash();

    		// The stamped digest is over the canonicalized SignedInfo node, using the configured
    		// canonicalizer. nodoSignatureValue must already be set when this runs.
    		return X509Util.calcularHash
    		(
    		      algoritmo,
    		      XmlCanonicalizer.canonicalizeNode
    		      (
    		    	  this.nodoSignatureValue,
    		    	  this.contextoXML.getCanonicalizador()
    		      )
    		);
    	}
    	catch(Exception ex)
    	{
    		// A failure in canonicalization or hashing is wrapped under this key with the cause
    		// kept.
    		throw new ExcecaoXML
    		(
    		    "excecao.signer.xades.finalizar.carimbo.signatureTimeStampToken",
    			 ex
    		);
    	}
    }
}
