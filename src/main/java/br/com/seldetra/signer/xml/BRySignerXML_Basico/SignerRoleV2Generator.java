/*
 * Adds a SignerRoleV2 with exactly one claimed role to the signed signature properties, taking the
 * role text from the context's information for this generator's position. It follows the same
 * steps as SignerRoleGenerator but builds SignerRoleV2Type and calls setSignerRoleV2. A null entry
 * adds nothing. Otherwise the first content of the tree's first Object must be a
 * QualifyingPropertiesType, and any SignerRoleV2 already there is replaced.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.AnyType;
import br.com.seldetra.signer.xml.schema.ClaimedRolesListType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.SignerRoleV2Type;

/**
 * Classe responsável por gerar o atributo
 * SignerRoleV2.
 */
public class SignerRoleV2Generator extends GeracaoAtributo
{
    public SignerRoleV2Generator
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
    	// posicao selects the entry to read; when it is null, the method ends without touching
    	// assinatura.
    	final String informacao =
    		this.contextoXML.getInformacao(posicao);
    	
    	if(informacao != null)
        {
        	final SignerRoleV2Type roleType =
        		this.fabrica.createSignerRoleV2Type();

        	/* ClaimedRoles */
	    	final ClaimedRolesListType rolesListType =
	    		this.fabrica.createClaimedRolesListType();

	    	/* AnyType */
	    	final AnyType anyType =
	    		this.fabrica.createAnyType();

	    	// The role string becomes the text content of the AnyType, so the claimed role carries
	    	// plain text, not a nested element.
	    	anyType.getContent().add(informacao);
	    	// Only one ClaimedRole is added to the list.
	    	rolesListType.getClaimedRole().add(anyType);
	    	roleType.setClaimedRoles(rolesListType);

	    	((QualifyingPropertiesType)
	       	  this.assinatura.getObject().get(0).getContent().get(0)).
	       		getSignedProperties().
	       		getSignedSignatureProperties().
	       		setSignerRoleV2(roleType);
        }
    }    
}
