/*
 * Builds a XAdES time-stamp property from a digest that each subclass computes. gerarAtributo asks
 * the subclass for the digest bytes and has the signing context produce a time stamp over them. It
 * then wraps the encoded token as Base64 inside an XAdESTimeStampType, together with the
 * canonicalization method URI. The three setters fill the node fields that subclasses read in
 * computeDigest, so they must be called before gerarAtributo or gerarConteudo. Each sequential id
 * consumes the shared IdGenerator's time-stamp counter.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CanonicalizationMethodType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.XAdESTimeStampType;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Node;

public abstract class AbstractTimeStampGenerator extends GeracaoCarimbo{
    protected XmlCanonicalizer canonicalizer = new XmlCanonicalizer();
    
    public AbstractTimeStampGenerator(ContextoAssinaturaXML contextoXML,
                                        ContextoAssinador contextoAssinador,
                                        ObjectFactory fabrica,
                                        NodeTriple nodeTriple,                                        
                                        IdGenerator idGenerator){
        // The signature and position are passed as null and 0, so nothing here can touch a
        // SignatureType; the nodes to hash arrive later through the setters.
        super(contextoXML, contextoAssinador, fabrica, null, 0, nodeTriple, idGenerator);
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML{
        // The digest is taken outside the try, so an ExcecaoXML from computeDigest propagates as
        // is, while failures while stamping or building the element are wrapped below.
        byte[] dados = computeDigest();
        
        try{
            byte[] carimboBytes = contextoAssinador.gerarCarimbo(contextoXML, dados).getEncoded();
            
            atributo = fabrica.createXAdESTimeStampType();
            atributo.setQName(id);
            
            CanonicalizationMethodType canonicalizationMethod = fabrica.createCanonicalizationMethodType();
            // Names the same canonicalizer that the subclasses apply in
            // computeDigest, so the declared method matches the stamped bytes.
            canonicalizationMethod.setAlgorithm(contextoXML.getCanonicalizador().getUriAlgoritmo());
            
            EncapsulatedPKIDataType carimboViaFabrica = fabrica.createEncapsulatedPKIDataType();
            String carimboBase64 = DatatypeConverter.printBase64Binary(carimboBytes);
            carimboViaFabrica.setValue(formataBase64String(carimboBase64));
            
            // Sequential id when the generator is configured for it, random id otherwise
            carimboViaFabrica.setId(geradorId.isSignatureIdFormat ? geradorId.hasSuffix ?
                    new StringBuilder()
                        .append("CarimboTempo-")
                        .append(geradorId.signCounter)
                        .append("-")
                        .append(geradorId.batch)
                        .append("-")
                        .append(geradorId.timestampCounter++)
                        .toString() :
                    new StringBuilder()
                        .append("CarimboTempo-")
                        .append(geradorId.signCounter)
                        .append("-")
                        .append(geradorId.timestampCounter++)
                        .toString() :
                    new StringBuilder()
                        .append("CarimboTempo-")
                        .append(Math.random()*IdGenerator.MAX_RANDOM)
                        .toString());
            ((XAdESTimeStampType)atributo).setCanonicalizationMethod(canonicalizationMethod);
            ((XAdESTimeStampType)atributo).getEncapsulatedTimeStampOrXMLTimeStamp().add(carimboViaFabrica);

        }catch(Exception ex){
            // Any failure, including from the time-stamp request, is reported under this single
            // message key with the cause attached.
            throw new ExcecaoXML("excecao.signer.xades.carimbo",ex);
        }
    }
    
    /**
     * Subclasses return the raw digest that is sent for stamping, built from the nodes set through
     * the setters.
     */
    protected abstract byte[] computeDigest() throws ExcecaoXML;

    @Override
    protected byte[] gerarConteudo() throws ExcecaoXML {
        // The digest is recomputed on every call rather than cached, so the nodes must not change
        // between this and gerarAtributo.
        return computeDigest();
    }

    public final void setSignatureNode(Node signatureNode) {
        this.nodoAssinatura = signatureNode;
    }

    public final void setSignedInfoNode(Node signedInfoNode) {
        // Subclasses canonicalize the nodoSignatureValue field first when hashing, so the node
        // passed here is the first input to the stamp digest.
        this.nodoSignatureValue = signedInfoNode;
    }

    public final void setPropertiesNode(Node propertiesNode) {
        this.nodoNaoAssinados = propertiesNode;
    }
    
    
}
