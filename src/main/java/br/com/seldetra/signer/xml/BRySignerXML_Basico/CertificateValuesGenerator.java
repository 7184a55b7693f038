/*
 * Builds the XAdES CertificateValues property by embedding every certificate of the signer's chain
 * as Base64 DER. It is produced only for complete signatures and reads the chain from the signing
 * context at generation time. A null or empty chain is an error.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertificateValuesType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class CertificateValuesGenerator extends GeracaoAtributo{
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public CertificateValuesGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        // Drops the signature and position and delegates, so both constructor forms behave the
        // same.
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public CertificateValuesGenerator(ContextoAssinaturaXML contextoXML,
                                        ContextoAssinador contextoAssinador,
                                        ObjectFactory fabrica,
                                        NodeTriple nodeTriple,
                                        IdGenerator idGenerator){
        super(contextoXML, contextoAssinador, fabrica, null, 0,
        		nodeTriple, idGenerator);
        
        // Fixes the element name so the property is emitted as CertificateValues.
        id = SignatureQNames.CERTIFICATE_VALUES;
    }
    
    @Override
    public void gerarAtributo()throws ExcecaoXML{
        // Basic signatures skip this property entirely, leaving atributo untouched.
        if(!contextoXML.isGerarAssinaturaCompleta()){
            return;
        }
        
        List<X509Certificado> certificados = contextoAssinador.getCadeia();
        // A null chain and an empty chain both end in the same exception below.
        if(certificados != null && !certificados.isEmpty()){
            atributo = fabrica.createCertificateValuesType();
            // Certificates are embedded in the order the context returns the chain.
            for(X509Certificado c : certificados){
                try {
                    EncapsulatedPKIDataType certificadoTipo = fabrica.createEncapsulatedPKIDataType();
                    // The encoding is declared as DER because the value is the Base64 of
                    // getEncoded.
                    certificadoTipo.setEncoding("http://uri.etsi.org/01903/v1.2.2#DER");
                    
                    String certificadoBase64 = DatatypeConverter.printBase64Binary(c.getEncoded());
                    certificadoTipo.setValue(formataBase64String(certificadoBase64));
                    ((CertificateValuesType)atributo).getEncapsulatedX509CertificateOrOtherCertificate().add(certificadoTipo);
                }catch(Exception ex){
                    // atributo has already been replaced, so after this failure it still holds the
                    // certificates added before the failing one.
                    throw new ExcecaoXML("excecao.signer.xades.decodificacao.certificado",ex);
                }
            }   
        }else{
            throw new ExcecaoXML("excecao.signer.xades.lista.nula_vazia.certificados"); 
        }
    }
}
