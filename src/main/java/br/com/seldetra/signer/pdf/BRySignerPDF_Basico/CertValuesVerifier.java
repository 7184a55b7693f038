/*
 * Checks the certValues certificates carried by the signature. It first reports when they are
 * required but absent, or present under PAdES. It then walks the issuer chain from the signer
 * certificate through the candidates, filling certificados. When the carried chain does not
 * resolve, or no candidates were carried and the last certificate is not self-issued,
 * carregarCadeiaExterna replaces certificados with the chain from GerenciadorDeCadeiaELCR.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CertValuesVerifier extends BaseVerification {

  /**
   * Chain built from the candidates, signer's issuer first, or the externally loaded chain when
   * the carried one does not resolve.
   */
  public List<X509Certificado> certificados = new ArrayList<>();
  /**
   * Used only by carregarCadeiaExterna, when the carried certificates cannot supply a chain.
   */
  private final GerenciadorDeCadeiaELCR gerenciadorCadeia;


  public CertValuesVerifier(
      final StatusAssinaturaAbstract status,
      final ContainerCMS context,
      final AssinaturaCMS dados,
      final PoliticaAssinatura politica,
      final GerenciadorDeCadeiaELCR gerenciadorCadeia) {
    super(status, context, dados, politica);
    this.gerenciadorCadeia = gerenciadorCadeia;
  }

	private List<X509Certificado> getCertificados() {
		return this.certificados;
	}

  @Override
  public final void verificar(){
      List<X509Certificado> candidates= dados.getCertificates();
      if(candidates.isEmpty() && this.politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_certValues.getId()) 
              && this.politica.getPadrao() != Padrao.PADES)
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.certValues",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);

      // Under PAdES, carried certValues only raise an alert, and no chain walk happens.
      if(!candidates.isEmpty() && this.politica.getPadrao() == Padrao.PADES) {
          adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.certValues",
                            this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
          return;
      }

      X509Certificado certTemporario= dados.certificate;
      if(certTemporario == null || this.politica.getPadrao() == Padrao.PADES) return;

      int indice= -1, nCandidates= candidates.size(), nCandidatesOrigem= candidates.size(),
          ultimaVerificacao= 0;

      // Pular para o ultimo emitente
      for(int j= 0; j < nCandidates; j++){
          X509Certificado emitente = candidates.get(j);
          if(certTemporario.isEmitido(emitente)){
              indice++;
              this.certificados.add(emitente);
              certTemporario= emitente;
              // Removing the match and setting j to -1 restarts the scan at 0 for the new current
              // certificate, since its issuer may sit earlier in the list.
              candidates.remove(j);
              // a busca deve ser reiniciada apos remocao
              j= -1;
              nCandidates--;
          }
      }
      if(certTemporario.isEmitido(certTemporario)) {
          indice++;
          ultimaVerificacao= 1;
      }
      // No candidate linked to the signer certificate at all.
      if(indice == -1 && nCandidatesOrigem != 0) {
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.invalido.certValues",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
          carregarCadeiaExterna();
          return;
      } 
      else if(ultimaVerificacao == 0 && nCandidatesOrigem > 0) {
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.incompleto.certValues", 
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
          carregarCadeiaExterna();
          return;
      } 
      else if(indice >= 0 && indice < nCandidatesOrigem)
          adicionarMensagem("alerta.assinatura.atributo.obrigatorio.excesso.certValues",
                            this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
      // No candidates were carried and the walk did not end at a self-issued certificate, so the
      // external chain is loaded without any error.
      if(nCandidatesOrigem == 0 && ultimaVerificacao == 0) carregarCadeiaExterna();
  }
  
  private void carregarCadeiaExterna() {
      // The && short-circuits, so the cast to StatusAssinaturaAvancado only runs for CAdES
      // statuses; info messages are added only for the PBAD profile.
      boolean notificar= this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES 
                         && ((StatusAssinaturaAvancado)this.status).getStatusPoliticaAssinatura().getPerfil().isPBAD();
      try {
          // If getCadeia throws, certificados keeps whatever the chain walk collected.
          this.certificados= this.gerenciadorCadeia.getCadeia(this.dados.certificate);
          if(notificar) adicionarMensagem("info.assinatura.certValues.externos", status,
                                          null, null);
      } catch(Exception e) {
          if(notificar) adicionarMensagem("info.assinatura.certValues.externos.erro", status,
                                          null, null);
      }
  }

}
