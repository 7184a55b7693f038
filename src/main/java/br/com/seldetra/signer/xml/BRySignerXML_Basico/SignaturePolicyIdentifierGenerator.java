/*
 * Fills SignaturePolicyIdentifier in the signed properties of the signature tree, using the
 * context's signature policy, which is cast to PoliticaAssinaturaXAdES. The property carries three
 * things: the policy hash, computed with the signature's hash algorithm; the policy OID written as
 * a URN; and the policy URL as an SPURI qualifier. This generator writes straight into assinatura,
 * so the tree must already hold a QualifyingPropertiesType as the first content of its first
 * Object, with signed signature properties present. For the ADRB profile it also drops the
 * unsigned properties.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.AnyType;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.IdentifierType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.ObjectIdentifierType;
import br.com.seldetra.signer.xml.schema.QualifierType;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SigPolicyQualifiersListType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.util.encoders.Base64;

/**
 * Classe responsável por gerar o atributo
 * SignaturePolicyidentifier.
 */
public class SignaturePolicyIdentifierGenerator extends GeracaoAtributo
{
    public SignaturePolicyIdentifierGenerator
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
    	final SignaturePolicyIdentifierType spi =
    		this.fabrica.createSignaturePolicyIdentifierType();

    	final SignaturePolicyIdType spiType =
    		this.fabrica.createSignaturePolicyIdType();

    	// If the configured policy is of another kind, this cast throws ClassCastException, not
    	// ExcecaoXML.
    	final PoliticaAssinaturaXAdES politica =
    		(PoliticaAssinaturaXAdES)this.contextoXML.getPoliticaAssinatura();
    		
    	final DigestAlgAndValueType digAndValue =
    		this.fabrica.createDigestAlgAndValueType();

    	final DigestMethodType digestMethodType =
    		this.fabrica.createDigestMethodType();

    	final AlgoritmoHash algoritmo =
    		this.contextoXML.getAlgoritmoHash();

    	digestMethodType.setAlgorithm
		(
			algoritmo.getUriXml()
	    );

    	digAndValue.setDigestMethod(digestMethodType);
    	
    	// The policy hash is requested for the same algorithm whose URI is written in the
    	// DigestMethod.
    	digAndValue.setDigestValue
		(
			new String
			(
				Base64.encode
				(
					politica.getHashCalculadoPolitica(algoritmo)
	    		)
			)
	    );

    	spiType.setSigPolicyHash(digAndValue);

    	final ObjectIdentifierType objIdType =
    		this.fabrica.createObjectIdentifierType();

    	final IdentifierType identifierType =
    		this.fabrica.createIdentifierType();
    	    	
    	// For example, OID 1.2.3 becomes urn:oid:1.2.3, and the OID_AS_URN qualifier marks the
    	// value as an OID in URN form.
    	identifierType.setValue("urn:oid:" + politica.getOid());
    	identifierType.setQualifier(QualifierType.OID_AS_URN);

    	objIdType.setIdentifier(identifierType);

    	spiType.setSigPolicyId(objIdType);

    	final String urlPolitica =
    		politica.getUrlPolitica();

    	// This check runs before anything is attached, so a missing URL throws and leaves the
    	// signature tree unchanged.
    	if(urlPolitica == null)
    	{
    		throw new ExcecaoXML
    		("excecao.signer.xades.url.sigPolicyId.ausente");
    	}

    	final SigPolicyQualifiersListType sigPolicyQualifiersListType =
    		fabrica.createSigPolicyQualifiersListType();

    	final AnyType anyType =
    		fabrica.createAnyType();

    	// The URL goes in as a single SPURI element inside the one qualifier this method adds.
    	anyType.getContent().add
    	(
    		fabrica.createSPURI(urlPolitica)
    	);

    	sigPolicyQualifiersListType.getSigPolicyQualifier().add(anyType);
    	spiType.setSigPolicyQualifiers(sigPolicyQualifiersListType);
    	
    	spi.setSignaturePolicyId(spiType);
    	
    	((QualifyingPropertiesType)
    	  this.assinatura.getObject().get(0).
    		getContent().get(0)).
    		getSignedProperties().
    		getSignedSignatureProperties().
    		setSignaturePolicyIdentifier(spi);

    	// For the ADRB profile the whole UnsignedProperties element is set to null, so any
    	// unsigned properties already in the tree are discarded.
    	if(politica.getPerfil() == Perfil.ADRB)
    	{
        	((QualifyingPropertiesType)
        	  this.assinatura.getObject().get(0).
        		getContent().get(0)).
        		setUnsignedProperties(null);
    	}
    }
}
