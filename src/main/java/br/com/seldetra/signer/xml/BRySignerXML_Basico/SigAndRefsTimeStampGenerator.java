/*
 * Produces the XAdES SigAndRefsTimeStamp for complete signatures by hashing canonicalized nodes
 * and letting the base class stamp the digest. The digest covers the node held in
 * nodoSignatureValue first. It then covers, in document order, the SignatureTimeStamp,
 * CompleteCertificateRefs and CompleteRevocationRefs children of the unsigned properties, so those
 * must already be in the tree when this runs.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SigAndRefsTimeStampGenerator extends AbstractTimeStampGenerator{
    
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public SigAndRefsTimeStampGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        // Drops the signature and position and delegates, so both constructor forms behave the
        // same.
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public SigAndRefsTimeStampGenerator(ContextoAssinaturaXML contextoXML,
                                        ContextoAssinador contextoAssinador,
                                        ObjectFactory fabrica,
                                        NodeTriple nodeTriple,                                        
                                        IdGenerator idGenerator){
        super(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
        
        // Fixes the element name so the stamp is emitted as SigAndRefsTimeStamp.
        id = SignatureQNames.SIG_AND_REFS_TIME_STAMP;                    
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML{
        // Basic signatures get no such stamp, and no time-stamp request is made for them.
        if(!contextoXML.isGerarAssinaturaCompleta()){
            return;
        }

        super.gerarAtributo();
    }

    @Override
    protected final byte[] computeDigest() throws ExcecaoXML {
        // This is the same canonicalizer whose URI the base class declares, so a verifier can
        // repeat the hash.
        TipoCanonicalizador canonicalizador = contextoXML.getCanonicalizador();
        
        try {
            // The BouncyCastle provider is requested by name, so it must be registered; otherwise
            // the resulting GeneralSecurityException surfaces as ExcecaoXML.
            MessageDigest messageDigest = MessageDigest.getInstance(contextoXML.getAlgoritmoHashString(), "BC");
            
            messageDigest.update(
            		XmlCanonicalizer.canonicalizeNode(nodoSignatureValue, canonicalizador));
            
            // The first child of nodoNaoAssinados must be the element whose children are the
            // unsigned properties scanned below.
            NodeList unsignedNodes = nodoNaoAssinados.getFirstChild().getChildNodes();
            
            // The digest is over the concatenation in document order, so reordering these unsigned
            // properties changes the stamped value.
            for (int i = 0; i < unsignedNodes.getLength(); i++) {
                Node node = unsignedNodes.item(i);
                // Text and other non-element children have a null local name and fail every
                // comparison, so only the three listed properties are hashed.
                String nodeName = node.getLocalName();
                
                if ("SignatureTimeStamp".equals(nodeName) ||
                        "CompleteCertificateRefs".equals(nodeName) ||
                        "CompleteRevocationRefs".equals(nodeName)) {
                    
                    messageDigest.update(
                    		XmlCanonicalizer.canonicalizeNode(node, canonicalizador));
                }
            }
            
            // digest also resets the MessageDigest, but a new instance is created on each call
            // anyway.
            return messageDigest.digest();
        } catch (GeneralSecurityException e) {
            throw new ExcecaoXML(e);
        }
    }
    
}
