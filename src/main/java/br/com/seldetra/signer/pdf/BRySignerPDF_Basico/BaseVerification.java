/*
 * Shared base for the per-attribute checks run against one CMS signature. Each subclass receives
 * the same status, container, signature data and policy, implements verificar, and reports what it
 * finds through adicionarMensagem. Findings accumulate on the status object, so several verifiers
 * can write into one status in turn.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/** Superclasse abrangendo campos essenciais para verificacao. */
public abstract class BaseVerification {

  /**
   * Status that collects infos, alerts and errors; subclasses pass it, or a timestamp's own
   * status, to adicionarMensagem.
   */
  protected StatusAssinaturaAbstract status;
  protected ContainerCMS context;
  protected AssinaturaCMS dados;
  protected PoliticaAssinatura politica;


  /**
   * Construtor da superclasse.
   *
   * @param status {@link StatusAssinaturaAbstract} 
   * @param context {@link ContainerCMS} 
   * @param dados {@link AssinaturaCMS} 
   * @param politica {@link PoliticaAssinatura} 
   */
  public BaseVerification(
        final StatusAssinaturaAbstract status,
        final ContainerCMS context,
        final AssinaturaCMS dados,
        final PoliticaAssinatura politica){

      this.status = status;
      this.context = context;
      this.dados = dados;
      this.politica = politica;
  }
  
  /** @throws Exception quando necessario no metodo de verificacao. */
  public abstract void verificar() throws Exception;


  /**
   * Looks up the text for chaveErro in the CMS message bundle with parametros and files the entry
   * by tipo. A null tipo goes to infos without touching the verification status. VALIDO_COM_ALERTA
   * goes to alerts, and every other value goes to errors. Any non-null tipo is also set on the
   * status first.
   */
  protected static void adicionarMensagem(
      String chaveErro,
      StatusAbstract status,
      Exception excecao,
      StatusVerificacaoEnum tipo,
      Object... parametros) {

    if (tipo != null) {
      status.setStatusVerificacao(tipo);
    }
    ChaveDescricao chaveDescricao =
        new ChaveDescricao(chaveErro, MensagensCms.getCmsMessages().getString(chaveErro, parametros), parametros);
    if (tipo == null) status.getListaInfos().add(chaveDescricao);
    else if (tipo == StatusVerificacaoEnum.VALIDO_COM_ALERTA)
      status.getListaAlertas().add(chaveDescricao);
    else status.getListaErros().add(chaveDescricao);
    // The exception is attached after the entry is already in its list; since the list holds the
    // same object, the stored entry still carries it.
    if (excecao != null) {
      chaveDescricao.setExcecao(excecao);
    }
  }

  private static ChaveDescricao criarDescricao(String chave, Object... parametros) {
    return parametros != null
        ? new ChaveDescricao(chave, MensagensCms.getCmsMessages().getString(chave, parametros), parametros)
        : new ChaveDescricao(chave, MensagensCms.getCmsMessages().getString(chave));
  }



}
