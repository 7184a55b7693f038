/*
 * Template for timestamp checks: subclasses name the attribute OID, supply the tokens and compute
 * the hash each token must cover, while VerificacaoCarimbos does the actual token verification.
 * verificar wraps the tokens in statuses and verifies each with its computed hash. It raises one
 * alert when the first token is not valid.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCarimbos;

import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public abstract class TimestampVerifier extends BaseVerification {

  protected List<StatusCarimbo> carimbos;
  private String chaveAlerta;
  private final VerificacaoCarimbos verificacaoCarimbos;


  public TimestampVerifier(
      StatusAssinaturaAbstract status,
      ContainerCMS context,
      AssinaturaCMS dados,
      PoliticaAssinatura politica,
      GerenciadorDeCadeiaELCR gerenciadorCadeia,
      ContextoVerificacao contexto) {
    super(status, context, dados, politica);
    // getOidCarimbo runs here, during construction, so subclass implementations must not read
    // their own fields.
    this.verificacaoCarimbos =
        new VerificacaoCarimbos(
            status, politica, gerenciadorCadeia, contexto, this.getOidCarimbo(), dados.countersigned);
    this.definirChaveAlerta(this.getOidCarimbo());
  }

  @Override
  public final void verificar() {
    carimbos = verificacaoCarimbos.inicializarStatus(this.getCarimbos());
    // Tokens are verified from last to first, and each status is replaced in place with the
    // verified one.
    for (int i = carimbos.size() - 1; i >= 0; i--) {
      carimbos.set(
          i,
          verificacaoCarimbos.verificarCarimbo(carimbos.get(i), this.calcularHashCarimbo(carimbos.get(i))));
    }
    // Only the token at index 0 decides the alert, and the check for the key among the return
    // alerts prevents adding it twice.
    if (!carimbos.isEmpty()
        && carimbos.get(0).getStatusVerificacao() != StatusVerificacaoEnum.VALIDO
        && !status.getRetornoAlertas().getListaDeChaves().contains(chaveAlerta))
      adicionarMensagem(
          chaveAlerta, status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
  }

  /**
   * Any OID other than signatureTimeStampToken and escTimeStamp gets the archiveTimestamp key.
   */
  private void definirChaveAlerta(String oid){
      if (oid.equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()))
          this.chaveAlerta = "alerta.assinatura.carimbo.signatureTimeStampToken";
      else if (oid.equals(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId())) 
        this.chaveAlerta = "alerta.assinatura.carimbo.escTimeStamp";
      else
        this.chaveAlerta = "alerta.assinatura.carimbo.archiveTimestamp";
  }

  protected abstract String getOidCarimbo();

  protected abstract List<Object> getCarimbos();

  protected abstract byte[] calcularHashCarimbo(StatusCarimbo carimbo);


}
