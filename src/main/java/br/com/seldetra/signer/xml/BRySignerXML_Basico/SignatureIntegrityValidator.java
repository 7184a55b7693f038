/*
 * Checks that an XML signature is intact by verifying SignatureValue against the SignedInfo
 * element. executarVerificacao first records the algorithm named by the SignatureMethod URI on the
 * status. It then finds SignedInfo among the children of the original signature node and
 * canonicalizes it with the CanonicalizationMethod URI. Finally it verifies the bytes with the
 * signer certificate's public key through a JCA Signature from the "BC" provider. Failures are
 * recorded through adicionarStatus as a message key plus a StatusVerificacaoEnum rather than
 * thrown.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Node;

public final class SignatureIntegrityValidator extends BaseVerifier {

    private final XmlCanonicalizer canonicalHelper = new XmlCanonicalizer();

    public SignatureIntegrityValidator(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {

        // This must run before getSignatureAlgorithmName, which reads the algorithm back from
        // statusAssinatura to choose the JCA name.
        statusAssinatura.setAlgoritmoAssinatura(AlgoritmoAssinatura.getAlgoritmoDoURI(dados.signature.getSignedInfo().getSignatureMethod().getAlgorithm()));

        // Percorre os filhos ate o SignedInfo; se nao houver, fica nulo.
        Node signedInfo = dados.signature.getNodoOriginal().getFirstChild();
        Node proximo = signedInfo.getNextSibling();

        // The walk stops at the first node whose local name equals SignedInfo in any case, or at
        // the last sibling. getLocalName is null for nodes such as whitespace text, and
        // equalsIgnoreCase(null) is false, so those nodes are passed over. For example, with
        // children text, SignedInfo, SignatureValue, it stops on the second node.
        while (!"SignedInfo".equalsIgnoreCase(signedInfo.getLocalName()) && proximo != null) {
            signedInfo = proximo;
            proximo = proximo.getNextSibling();
        }
        // The loop also ends when siblings run out, so this recheck separates a real match from
        // the last child.
        if (!"SignedInfo".equalsIgnoreCase(signedInfo.getLocalName())) {
            signedInfo = null;
        }

        if (signedInfo != null) {
            X509Certificado certificado;
            // If there is no signer certificate, the method returns without recording any status
            // for this check.
            if ((certificado = dados.getSignerCertificate()) == null) {
                return;
            }
            try {

                final Signature sig = Signature.getInstance(this.getSignatureAlgorithmName(), "BC");
                sig.initVerify(certificado.getX509Certificate().getPublicKey());
                // The canonical bytes of the SignedInfo node, rather than the parsed object, are
                // what the XML-DSig signature covers.
                sig.update(XmlCanonicalizer.canonicalizeNode(signedInfo, TipoCanonicalizador.fromUriAlgoritmo(dados.signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm())));
                // Surrounding whitespace in the element text is trimmed before base64 decoding.
                final byte[] signatureValue = DatatypeConverter.parseBase64Binary(dados.signature.getSignatureValue().getValue().trim());
                // A signature that does not verify without any exception is reported as not
                // intact.
                if (!sig.verify(signatureValue)) {
                	adicionarStatus("erro.assinatura.invalida.nao.integra", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                }

            } catch (final InvalidKeyException e) {
                // The catches split two cases: errors in setting up verification (key, algorithm,
                // provider) give INVALIDO, while signature or XML processing errors give
                // INVALIDO_NAO_INTEGRO.
                adicionarStatus("erro.assinatura.invalida.parametro.verificacao.certificado", statusAssinatura, e, StatusVerificacaoEnum.INVALIDO);
            } catch (final NoSuchAlgorithmException e) {
            	adicionarStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", statusAssinatura, e, StatusVerificacaoEnum.INVALIDO);
            } catch (final NoSuchProviderException e) {
            	adicionarStatus("erro.assinatura.invalida.parametro.verificacao.provider", statusAssinatura, e, StatusVerificacaoEnum.INVALIDO);
            } catch (final SignatureException e) {
                adicionarStatus("erro.assinatura.invalida.nao.integra", statusAssinatura, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            } catch (final ExcecaoXML e) {
                adicionarStatus("erro.assinatura.invalida.nao.integra", statusAssinatura, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
        } else {
        	adicionarStatus("erro.assinatura.invalida.sem.atributos.assinados", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
        }
    }

    
    /**
     * Maps the AlgoritmoAssinatura stored on the status to the JCA name used with the "BC"
     * provider. For example, SHA256_WITH_RSA_ENCRYPTION gives "SHA256withRSA" and
     * SHA256_WITH_ECDSA_ENCRYPTION gives "SHA256withCVC-ECDSA". Any other value returns null.
     */
    private String getSignatureAlgorithmName() {

        final AlgoritmoAssinatura algoritmoAssinatura = this.statusAssinatura.getAlgoritmoAssinatura();
               
        switch (algoritmoAssinatura) {
        
        	case SHA1_WITH_RSA_ENCRYPTION:
        		return "SHA1withRSA";
        	case SHA256_WITH_RSA_ENCRYPTION:
        		return "SHA256withRSA";
        	case SHA384_WITH_RSA_ENCRYPTION:
        		return "SHA384withRSA"; 
        	case SHA512_WITH_RSA_ENCRYPTION:
        		return "SHA512withRSA"; 
        	case SHA224_WITH_RSA_ENCRYPTION:
        		return "SHA224withRSA"; 
        	case SHA1_WITH_ECDSA_ENCRYPTION:
        		return "SHA1withCVC-ECDSA";
        	case SHA256_WITH_ECDSA_ENCRYPTION:
        		return "SHA256withCVC-ECDSA";
        	case SHA384_WITH_ECDSA_ENCRYPTION:
        		return "SHA384withCVC-ECDSA"; 
        	case SHA512_WITH_ECDSA_ENCRYPTION:
        		return "SHA512withCVC-ECDSA";
        	case SHA224_WITH_ECDSA_ENCRYPTION:
        		return "SHA224withCVC-ECDSA";
        	default:
            	return null;
        }
        
    }

    /**
     * Does the same sibling walk as executarVerificacao but skips the final recheck, so when no
     * child is named SignedInfo it returns the last child.
     */
    private Node findSignedInfoNode() {
    	
        Node signedInfo = dados.signature.getNodoOriginal().getFirstChild();
        Node proximo = signedInfo.getNextSibling();

        while (!"SignedInfo".equalsIgnoreCase(signedInfo.getLocalName()) && proximo != null) {
            signedInfo = proximo;
            proximo = proximo.getNextSibling();
        }

        return signedInfo;
    }
}
