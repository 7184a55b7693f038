/*
 * Matches the certificateRefs references of the signature against the certificates in
 * certificados. Each reference whose hash equals a certificate's hash consumes that certificate,
 * with alerts when the serial number or issuer disagree. The leftovers decide the result: no match
 * is invalid, unmatched certificates are incomplete, and unmatched references only raise an excess
 * alert. certificados must be filled before verificar, otherwise the check stops after the
 * presence tests.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CertificateRefsVerifier extends BaseVerification {

  public List<X509Certificado> certificados = new ArrayList<>();
  

  public CertificateRefsVerifier(
      final StatusAssinaturaAbstract status,
      final ContainerCMS context,
      final AssinaturaCMS dados,
      final PoliticaAssinatura politica) {
    super(status, context, dados, politica);
  }

	private void setCertificados(List<X509Certificado> certificados) {
		this.certificados = new ArrayList<>(certificados);
	}

  @Override
  public final void verificar() {
    List<CertificateReference> references= dados.getCertificateRefs();
      if(references.isEmpty()
          && this.politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId()))
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.certificateRefs",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);

      if(!references.isEmpty() && this.politica.getPadrao() == Padrao.PADES){
          adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.certificateRefs",
                            this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
          return;
      }

      // With no certificates or no references there is nothing to pair; inicial records the
      // starting count so the code can tell whether anything matched.
      if(this.certificados.isEmpty() || references.isEmpty()) return;
      int inicial= this.certificados.size();
      for(int i= 0; i < references.size(); i++){
          CertificateReference reference= references.get(i);
          X509Certificado candidato;
          // Validar emissor
          try{
              // An IOException here or while hashing skips the rest of this reference, leaving it
              // unmatched.
              X500Principal emissor = reference.getIssuerPrincipal();
              // Validar certificado
              for(int j= 0; j < this.certificados.size(); j++) {
                  candidato = this.certificados.get(j);
                  // The certificate is hashed with the algorithm each reference names, so
                  // references using different algorithms can each match.
                  byte[] hashOrigem= candidato.getHashCertificado(reference.getHashAlgorithm());
                  if(!Arrays.equals(reference.certHash, hashOrigem)) continue;
                  if(reference.getSerialNumber() != null 
                          && !reference.getSerialNumber().equals(candidato.getNumeroSerial()))
                      adicionarMensagem("alerta.assinatura.atributo.certificateRefs.numero.serial.diferente", 
                                        this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                  if(emissor != null && !emissor.equals(candidato.getX509Certificate().getIssuerX500Principal()))
                      adicionarMensagem("alerta.assinatura.atributo.certificateRefs.emissor.diferente", 
                                        this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                  // remover referencia e certificado ja correspondidos
                  references.remove(i);
                  // Both sides are removed so neither can match again, and i-- keeps the loop on
                  // the reference that shifted into slot i.
                  this.certificados.remove(j);
                  i--;
                  break;
              }
          } catch(IOException e){ /* referencia ilegivel: ignorada */ }
      }
      // No certificate was consumed by any reference.
      if(certificados.size() == inicial){
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.invalido.certificateRefs", 
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
          return;
      }
      if(!this.certificados.isEmpty()){
          adicionarMensagem("erro.assinatura.atributo.obrigatorio.incompleto.certificateRefs", 
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
          return;
      }
      // Example: 3 certificates and 4 references with 3 matches leave certificados empty and one
      // reference, which gives only the excess alert.
      if(!references.isEmpty() && this.certificados.size() != inicial)
          adicionarMensagem("alerta.assinatura.atributo.obrigatorio.excesso.certificateRefs", 
                            this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
  }

}
