package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Matches certificateRefs to certificados by hash. certificados starts empty, and while empty only
 * the presence checks run.
 */
public final class CertificateRefsVerifier extends AbstractAttributeVerifier {

    private static final Logger LOGGER = Logger.getLogger(CertificateRefsVerifier.class.getName());

    /**
     * Armazena os certificados da cadeia.
     */
    public List<X509Certificado> certificados;

    public CertificateRefsVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica) {
        
        super(aStatusAssinatura, aSignature, aSigner, aPolitica);
        this.certificados = new ArrayList<>();
    }
    
    private void setCertificados(List<X509Certificado> certificados) {
        // The list is copied, so the removals in verificar do not touch the caller's list.
        this.certificados = new ArrayList<>(certificados);
    }

    @Override
    public final void execute() {
        List<CertificateReference> listaCertificateRefs = this.signerData.getCertificateRefs();

        // Verifica se o atributo é obrigatório e não foi adicionado.
        if (listaCertificateRefs.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_certificateRefs.getId())) {
            addStatus("erro.assinatura.atributo.obrigatorio.ausente.certificateRefs", this.status,
                null, StatusVerificacaoEnum.INVALIDO);
        }

        // Em PAdES o atributo não é permitido: apenas alerta.
        if (!listaCertificateRefs.isEmpty() && politica.getPadrao() == Padrao.PADES) {
            addStatus("alerta.assinatura.atributo.nao.permitido.presente.certificateRefs", this.status,
                null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
            return;
        }

        // se não houver ambos (certificados e certificateRefs), não há validação a ser feita.
        if (certificados.isEmpty() || listaCertificateRefs.isEmpty()) {
            return;
        }
        
        // Kept to tell whether any reference matched at all.
        int quantidadeOriginalCertificados = certificados.size();
        X509Certificado certificadoTemp = null;

        // Matched entries are removed from both lists. i-- keeps the index on the next reference,
        // and each reference consumes at most one certificate.
        for (int i = 0; i < listaCertificateRefs.size(); i++) {
            // Obtem a referência de certificado
            CertificateReference certificateRef = listaCertificateRefs.get(i);

            try {
                // Obtem o issuerName do CertificateReferences
                X500Principal issuerName = certificateRef.getIssuerPrincipal();

                // Verifica a existencia do certificado na lista.
                for (int j = 0; j < certificados.size(); j++) {
                    certificadoTemp = certificados.get(j);
                    // Verifica hash do certificado
                    byte[] hash = certificadoTemp.getHashCertificado(certificateRef.getHashAlgorithm());

                    // The hash alone decides the match. A different serial number or issuer only
                    // raises an alert.
                    if (Arrays.equals(certificateRef.certHash, hash)) {
                        // Verifica o numero de serie
                        if (certificateRef.getSerialNumber() != null) {
                            java.math.BigInteger nserie = certificadoTemp.getNumeroSerial();
                            
                            if (!certificateRef.getSerialNumber().equals(nserie)) {
                                addStatus("alerta.assinatura.atributo.certificateRefs.numero.serial.diferente", this.status,
                                    null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                            }
                        }

                        // Verifica o emissor desse certificado
                        if (issuerName != null) {
                            X500Principal issuerPrincipal = certificadoTemp.getX509Certificate().getIssuerX500Principal();

                            if (!issuerName.equals(issuerPrincipal)) {
                                addStatus("alerta.assinatura.atributo.certificateRefs.emissor.diferente", this.status,
                                    null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                            }
                        }

                        listaCertificateRefs.remove(i);
                        certificados.remove(j);
                        i--;

                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Falha ao processar referencia de certificado em certificateRefs", e);
            }
        }

        // Verifica se foram validados todos os certificados de certificateRef.
        // Considera inválida a assinatura se a lista não alterar.
        if (certificados.size() == quantidadeOriginalCertificados) {
            addStatus("erro.assinatura.atributo.obrigatorio.invalido.certificateRefs", this.status,
                null, StatusVerificacaoEnum.INVALIDO);
            return;
        }

        // Verifica se a lista de informes foi validada completamente. Se a lista não ficar vazia, ocorre incompletude da lista.
        if (!certificados.isEmpty()) {
            addStatus("erro.assinatura.atributo.obrigatorio.incompleto.certificateRefs", this.status,
                null, StatusVerificacaoEnum.INVALIDO);
            return;
        }

        // Verifica se a lista tem certificados em excesso.
        if (!listaCertificateRefs.isEmpty() && certificados.size() != quantidadeOriginalCertificados) {
            addStatus("alerta.assinatura.atributo.obrigatorio.excesso.certificateRefs", this.status,
                null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }
    }
}
