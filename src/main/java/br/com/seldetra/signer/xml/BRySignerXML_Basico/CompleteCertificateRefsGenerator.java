/*
 * Builds the XAdES CompleteCertificateRefs property for complete signatures. It first walks the
 * chain from the signer certificate up to a self-signed root, rejecting the chain otherwise. It
 * then records, for each chain certificate, its digest under the configured hash algorithm plus
 * its issuer name and serial number. The chain and the hash algorithm both come from the contexts
 * at generation time.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CertIDListType;
import br.com.seldetra.signer.xml.schema.CertIDType;
import br.com.seldetra.signer.xml.schema.CompleteCertificateRefsType;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class CompleteCertificateRefsGenerator extends GeracaoAtributo{

    
    // Form looked up by reflection with the signed generators; signature and position are unused here.
    public CompleteCertificateRefsGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
            SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
        // Drops the signature and position and delegates, so both constructor forms behave the
        // same.
        this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
    }

    public CompleteCertificateRefsGenerator(ContextoAssinaturaXML contextoXML,
                                        ContextoAssinador contextoAssinador,
                                        ObjectFactory fabrica,
                                        NodeTriple nodeTriple,
                                        IdGenerator idGenerator){
        super(contextoXML, contextoAssinador, fabrica, null, 0,
        		nodeTriple, idGenerator);
        
        // Fixes the element name so the property is emitted as CompleteCertificateRefs.
        id = SignatureQNames.COMPLETE_CERTIFICATE_REFS;
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
            // Basic signatures skip this property and leave atributo untouched.
            if(!contextoXML.isGerarAssinaturaCompleta()){
                return;
            }
        
        X509Certificado certificado = contextoXML.getCertificado();
        List<X509Certificado> certificadosCadeia = contextoAssinador.getCadeia();
        // An empty chain is an error before any walking, since no issuer could be found.
        if(certificadosCadeia.isEmpty()){
            throw new ExcecaoXML("excecao.signer.xades.lista.nula_vazia.certificados");
        }
        // A single forward pass climbs one issuer per match, so a leaf-to-root order such as
        // [intermediate, root] reaches the root, while [root, intermediate] stops at the
        // intermediate and fails below.
        for(int i = 0; i < certificadosCadeia.size();i++){
            X509Certificado cert = certificadosCadeia.get(i);
            if( cert .getChaveDeEntidade() != null && cert .getChaveDeEntidade().equals(certificado.getChaveDaAutoridade())){
                certificado = cert;
            }
        }
        
        // The walk must end on a self-signed certificate whose authority key, when present, equals
        // its own entity key; otherwise no reference is built.
        if((certificado.getChaveDaAutoridade() != null && !certificado.getChaveDaAutoridade().equals(certificado.getChaveDeEntidade()))
                    || !certificado.isAutoAssinado()){
            throw new ExcecaoXML("excecao.signer.xades.inicializar.cadeia.invalida");
        }
        
        atributo = fabrica.createCompleteCertificateRefsType();
        
        CertIDListType certListType = fabrica.createCertIDListType();
        
        // References are built from the full chain list in its given order, not only from the
        // certificates visited by the walk.
        for(X509Certificado cert : certificadosCadeia){
            try{
            	
                CertIDType certIDType = fabrica.createCertIDType();
                
                DigestAlgAndValueType digestType = fabrica.createDigestAlgAndValueType();
                DigestMethodType digestMethodType = fabrica.createDigestMethodType();
                // The DigestMethod URI and the digest below come from the same configured
                // algorithm, so they always agree.
                digestMethodType.setAlgorithm(contextoXML.getAlgoritmoHash().getUriXml());
                digestType.setDigestMethod(digestMethodType);
                byte[] digestCalculado = X509Util.calcularHash(contextoXML.getAlgoritmoHash(), cert.getEncoded());
                // BouncyCastle Base64 returns ASCII bytes, turned into the text of DigestValue
                // here.
                String digestBase64 = new String(Base64.encode(digestCalculado));
                
                digestType.setDigestValue(digestBase64);
                certIDType.setCertDigest(digestType);
              
                X509IssuerSerialType issuerType = fabrica.createX509IssuerSerialType();
                issuerType.setX509IssuerName(cert.getEmissorDN());
                issuerType.setX509SerialNumber(cert.getNumeroSerial());
                certIDType.setIssuerSerial(issuerType);
                certListType.getCert().add(certIDType);
                
            }catch(Exception ex){
                // Any digest or encoding failure aborts the whole property with this message key.
                throw new ExcecaoXML("excecao.signer.xades.decodificacao.certificado",ex);
            }
        }
        ((CompleteCertificateRefsType)atributo).setCertRefs(certListType);
    } 
}
