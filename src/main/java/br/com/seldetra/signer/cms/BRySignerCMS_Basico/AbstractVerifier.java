/*
 * Base class for the CMS verifiers. It holds the status being filled, the signature builder, the
 * signer wrapper and the policy, and each subclass runs its one check in verificar. Findings are
 * recorded through addMensagem, which may change the overall verification status and files a
 * localized message as info, alert or error.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public abstract class AbstractVerifier {
    
    protected StatusAssinaturaAbstract status;
    
    protected CmsSignatureBuilder signature;
    
    protected SignerInfoWrapper context;

    protected PoliticaAssinatura politica;
    
    public AbstractVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica) {
        status = aStatusAssinatura;
        signature = aSignature;
        context = aSigner;
        politica = aPolitica;
    }

    /**
     * Executa a verificação específica da classe.
     */
    public abstract void verificar() throws Exception;
    
    /**
     * Sets the new status first when one is given, then builds the text from CmsMessages with the
     * parameters and routes the entry. No status goes to infos, VALIDO_COM_ALERTA goes to alerts,
     * and any other status goes to errors. The exception is attached after the entry is already in
     * its list.
     */
    protected static void addMensagem(String chaveMensagemErro, StatusAbstract aStatusAssinatura,
            Exception aException, StatusVerificacaoEnum novoStatus, Object... parametros) {
        
        if (novoStatus != null) {
            aStatusAssinatura.setStatusVerificacao(novoStatus);
        }

        ChaveDescricao chaveDescricao = new ChaveDescricao(chaveMensagemErro,
            CmsMessages.getCmsMessages().getString(chaveMensagemErro, parametros), parametros);
        
        if (novoStatus == null) {
            aStatusAssinatura.getListaInfos().add(chaveDescricao);
        }
        else if (novoStatus == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
            aStatusAssinatura.getListaAlertas().add(chaveDescricao);
        }
        else {
            aStatusAssinatura.getListaErros().add(chaveDescricao);
        }

        if (aException != null) {
            chaveDescricao.setExcecao(aException);
        }
    }

    /**
     * Looks the text up with parameters when an array is passed, otherwise by key alone.
     */
    private static ChaveDescricao criarDescricao(String chaveMensagemErro, Object... parametros) {
        if (parametros != null) {
            return new ChaveDescricao(chaveMensagemErro,
                CmsMessages.getCmsMessages().getString(chaveMensagemErro, parametros), parametros);
        }

        return new ChaveDescricao(chaveMensagemErro,
            CmsMessages.getCmsMessages().getString(chaveMensagemErro));
    }
}
