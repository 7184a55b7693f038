/*
 * Adds a commitment type indication to the signed data object properties when the signing context
 * names one. It writes straight into the QualifyingProperties of the SignatureType it was given,
 * creating the SignedDataObjectProperties container on first use, and does not set atributo. With
 * no commitment type configured it does nothing.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CommitmentTypeIndicationType;
import br.com.seldetra.signer.xml.schema.IdentifierType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.ObjectIdentifierType;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.SignedDataObjectPropertiesType;

public class CommitmentTypeGenerator extends GeracaoAtributo{

    
    /**
     * Unlike the unsigned-property generators, this one needs the real signature, because it edits
     * its signed properties in place.
     */
    public CommitmentTypeGenerator(ContextoAssinaturaXML contextoXML,
                                    ContextoAssinador contextoAssinador,
                                    ObjectFactory fabrica,
                                    SignatureType assinatura,
                                    int posicao,
                                    NodeTriple nodeTriple,
                                    IdGenerator idGenerator){
        super(contextoXML, contextoAssinador, fabrica, assinatura, posicao,
        		nodeTriple, idGenerator);
        
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
        TipoCompromisso compromisso = contextoXML.getTipoCompromisso();
        if(compromisso != null){
            CommitmentTypeIndicationType commitmentTypeIndication = fabrica.createCommitmentTypeIndicationType();
            // An empty AllSignedDataObjects marks the commitment as covering every signed data
            // object rather than listing references.
            commitmentTypeIndication.setAllSignedDataObjects(fabrica.createAnyType());
            
            ObjectIdentifierType objectIdentifierType = fabrica.createObjectIdentifierType();
            IdentifierType identifierType = fabrica.createIdentifierType();
            // The identifier is the URI that the commitment enum carries.
            identifierType.setValue(compromisso.getUri());
            objectIdentifierType.setIdentifier(identifierType);
            commitmentTypeIndication.setCommitmentTypeId(objectIdentifierType);
            
            // The first content of the signature's first Object must already be a
            // QualifyingProperties with SignedProperties, or this cast or lookup fails.
            SignedDataObjectPropertiesType signedDataObjectProperties = ((QualifyingPropertiesType) assinatura.getObject().get(0).getContent().get(0)).getSignedProperties().getSignedDataObjectProperties();
            if(signedDataObjectProperties == null){
                // The container is created once and attached, so DataObjectFormatGenerator and
                // this generator add to the same SignedDataObjectProperties whichever runs first.
                signedDataObjectProperties = fabrica.createSignedDataObjectPropertiesType();
                ((QualifyingPropertiesType) assinatura.getObject().get(0).getContent().get(0)).getSignedProperties().setSignedDataObjectProperties(signedDataObjectProperties);
            }
            // Entries are appended, so calling this twice on the same signature adds a second
            // indication.
            signedDataObjectProperties.getCommitmentTypeIndication().add(commitmentTypeIndication);
        }
    }
}
