package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * Checks the SignaturePolicyIdentifier hash, and only for PBAD profiles.
 */
public final class ValidadorSigPolicyId extends BaseVerifier
{
    /**
     * When true, a present identifier raises an alert but the hash checks still run.
     */
    public boolean naoPermitido;
    
    public ValidadorSigPolicyId(StatusAssinaturaAbstract statusAssinatura, SignatureDocument documento, XAdESSignature dados,
                                PoliticaAssinatura politica)
    {
        super(statusAssinatura, documento, dados, politica);
    }
    
    
    
    private void setNaoPermitido(boolean naoPermitido)
    {
        this.naoPermitido = naoPermitido;
    }
    
    
    
    @Override
    public final void executarVerificacao() 
    { 
        // Obtém o identificador da política de assinatura
        SignaturePolicyIdentifierType identificador = dados.getSignaturePolicyIdentifier();

        // Não valida se não for perfil PBAD
        // Não validará se signature policy ser optional
        if (!politica.getPerfil().isPBAD())                         return;

        // With naoPermitido set and no identifier there is nothing to check. Otherwise the
        // identifier is dereferenced below and must be non-null.
        if (naoPermitido && identificador == null)               return;
        
        // É proibido a versão de assinatura otional utilizar o campo com signature policy ID preenchido
        if (naoPermitido)
            adicionarStatus("alerta.assinatura.atributo.nao.permitido.presente.contra.sigPolicyID", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        
        final DigestAlgAndValueType signaturePolicyHash = identificador.getSignaturePolicyId().getSigPolicyHash();
        final AlgoritmoHash         algoritmoDoURI      = AlgoritmoHash.getAlgoritmoDoURI(signaturePolicyHash.getDigestMethod().getAlgorithm());
        final byte[]                hashAssinado        = DatatypeConverter.parseBase64Binary(identificador.getSignaturePolicyId().getSigPolicyHash().getDigestValue());
        
        // Verifica se o tamanho dos hashs está nos padrões
        final boolean               sha1TamanhoDiferente    = algoritmoDoURI == AlgoritmoHash.SHA1     && hashAssinado.length != 20;
        // Expected digest sizes are 20, 32 and 64 bytes (160, 256 and 512 bits). Other algorithms
        // skip the length check.
        final boolean               sha256TamanhoDiferente  = algoritmoDoURI == AlgoritmoHash.SHA256   && hashAssinado.length != 32;
        final boolean               sha512TamanhoDiferente  = algoritmoDoURI == AlgoritmoHash.SHA512   && hashAssinado.length != 64;
        
        if (sha1TamanhoDiferente || sha256TamanhoDiferente || sha512TamanhoDiferente)
            adicionarStatus("alerta.assinatura.atributo.sigPolicyId.hash.nao.confere", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, algoritmoDoURI, hashAssinado.length);
                    
        // Compara o hash assinado com o hash calculado da política
        byte[] hashCalculadoPolitica = politica.getHashCalculadoPolitica(algoritmoDoURI);
        // A mismatch with the computed hash alerts when the policy's stored hash is absent or also
        // differs. A null computed hash means the policy has no hash for this algorithm.
        if (hashCalculadoPolitica != null && !Arrays.equals(hashCalculadoPolitica, hashAssinado)) {
            if (!Arrays.equals(politica.getHashPoltica(), hashAssinado))
                adicionarStatus("alerta.assinatura.atributo.sigPolicyId.hash.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }
        else if (hashCalculadoPolitica == null)
            adicionarStatus("alerta.assinatura.atributo.sigPolicyId.algoritmo.hash.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
    }
    
}
