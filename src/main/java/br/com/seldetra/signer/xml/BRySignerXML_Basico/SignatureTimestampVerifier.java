/*
 * Verifies XAdES SignatureTimeStamp elements by giving the base TimestampVerifier three things:
 * the element's local name, the timestamps read from the signature data, and the bytes each
 * timestamp must cover. Those bytes are the digest of the signature's ds:SignatureValue child. The
 * child is first canonicalized with the algorithm named in SignedInfo's CanonicalizationMethod. It
 * is then hashed with the algorithm stated in the timestamp's TSTInfo.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SignatureTimestampVerifier extends TimestampVerifier
{
    public SignatureTimestampVerifier(StatusAssinaturaAbstract statusAssinatura, SignatureDocument documento,
                                         XAdESSignature dados, PoliticaAssinatura politica,
                                         GerenciadorDeCadeiaELCR gerenciadorCadeia, ContextoVerificacao contexto)
    {
        super(statusAssinatura, documento, dados, politica, gerenciadorCadeia, contexto);
    }
    
    
    
    @Override
    protected final String getNomeElemento()
    {
        return SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart();
    }

    @Override
    protected final List<Object> getCarimbos()
    {
        return dados.getSignatureTimeStamps();
    }

    @Override
    protected final byte[] obterBytesCarimbo(StatusCarimbo carimbo)
    {
        // A status whose timestamp is null yields null without recording any status.
        if (carimbo.getCarimbo() != null) {
            Node nodo = null;
            byte[] bytesConteudo = null;
            
            try {
                // Recuperar ds:SignatureValue para calcular o hashTSTInfo
                NodeList childNodes = dados.signature.getNodoOriginal().getChildNodes();
                
                // Only the local name is compared, so the first direct child named SignatureValue
                // is used whatever its namespace.
                for (int i = 0; i < childNodes.getLength(); i++)  {
                    if (SignatureQNames.SIGNATURE_VALUE.getLocalPart().equals(childNodes.item(i).getLocalName())) {
                        nodo = childNodes.item(i);
                        break;
                    }
                }
                
                if (nodo != null) {
                    // Calcula o hash do ds:SignatureValue canonicalizado
                    bytesConteudo = X509Util.calcularHash(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash(), 
                                                          XmlCanonicalizer.canonicalizeNode(nodo, TipoCanonicalizador.fromUriAlgoritmo(dados.signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm())));
                } else {
                    // With no SignatureValue child there is nothing to hash, so the timestamp is
                    // marked invalid and no bytes are returned.
                    adicionarStatus("erro.carimbo.assinatura.atributos", carimbo, null, StatusVerificacaoEnum.INVALIDO);
                    return null;
                }
            } catch (Exception e) {
                // Any failure in lookup, canonicalization or hashing leaves bytesConteudo null, so
                // null is returned after the status is recorded.
                adicionarStatus("erro.carimbo.calcular.hash.conteudo", carimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
            
            return bytesConteudo;
        }
        
        return null;
    }
    
}
