package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Verifica um determinado atributo de acrescimo da assinatura
 */
public abstract class AbstractAttributeVerifier{
    /**
     * Estrutura de dados da assinature
     */
    protected CmsSignatureBuilder signatureData;
    
    /**
     * Estrutura do signatario
     */
    protected SignerInfoWrapper signerData;
    
    /**
     * Resultado da validação
     */
    protected StatusAssinaturaAbstract status;

    /**
     * Politica da validação
     */
    protected PoliticaAssinatura politica;

    /**
     * Construtor
     * 
     * @param status StatusAssinatura
     * @param content CmsSignatureBuilder
     * @param signerData SignerInfoWrapper
     * @param policy Politica
     */
    public AbstractAttributeVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder content, SignerInfoWrapper signerData, PoliticaAssinatura policy){
        this.status = status;
        this.signatureData = content;
        this.signerData = signerData;
        this.politica = policy;
    }

    /**
     * Executa a validação
     * 
     * @throws Exception Exception
     */
    public abstract void execute() throws Exception;

    /**
     * Adiciona um novo 'status' baseado em CHAVE de mensagem.
     * 
     * @param key String
     * @param statusAbstract StatusAbstract
     * @param excecao Exception
     * @param status StatusVerificacaoEnum
     * @param args Object[]
     */
    protected static void addStatus(String key, StatusAbstract statusAbstract, Exception excecao, StatusVerificacaoEnum status, Object... args){
        // A non-null status overwrites the current verification status; null leaves it unchanged.
        if (status != null){
            statusAbstract.setStatusVerificacao(status);
        }
        ChaveDescricao description = new ChaveDescricao(key, CmsMessages.createMessages().getString(key, args), args);
        // Null goes to infos, VALIDO_COM_ALERTA goes to alerts, and any other value goes to
        // errors.
        if (status == null){
            statusAbstract.getListaInfos().add(description);
        }else if (status == StatusVerificacaoEnum.VALIDO_COM_ALERTA){
            statusAbstract.getListaAlertas().add(description);
        }else{
            statusAbstract.getListaErros().add(description);
        }
        if (excecao != null){
            // The exception is set after the description joins the list; the same object is stored
            // there, so the exception is still seen.
            description.setExcecao(excecao);
        }
    }

    /**
     * Cria um novo status baseado em chave de mensagem
     * 
     * @param chave String
     * @param args Object[]
     * @return ChaveDescricao
     */
    private static ChaveDescricao createDescription(String chave, Object... args){
        // With null args, the message is formatted without arguments, and an empty array is
        // stored.
        if (args == null){
            return new ChaveDescricao(chave, CmsMessages.createMessages().getString(chave), new Object[0]);
        }
        return new ChaveDescricao(chave, CmsMessages.createMessages().getString(chave, args), args);
    }
}
