/*
 * Checks the certificate values carried with a CMS signer against the signing certificate and
 * builds the signer's chain from them, recording every finding through addStatus on the shared
 * status. execute walks the carried certificates from the signing certificate, linking each one
 * for which isEmitido holds, then classifies the result as invalid, incomplete or excessive; in
 * PAdES signatures their mere presence yields an alert. When the carried values fall short,
 * carregarCadeia asks the GerenciadorDeCadeiaELCR for the chain instead.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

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

public final class CertificateCollector extends AbstractAttributeVerifier {

    /**
     * Armazena os certificados da cadeia.
     */
    public List<X509Certificado> certificadosCadeia;

    /**
     * Objeto que gerencia os certificados da cadeia e ELCRs.
     */
    private final GerenciadorDeCadeiaELCR gerenciadorCadeia;
    
    /**
     * The chain list starts empty; repositorio is used only by carregarCadeia when the carried
     * certificates cannot supply a chain.
     */
    public CertificateCollector(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica,
            GerenciadorDeCadeiaELCR repositorio) {
        super(aStatusAssinatura, aSignature, aSigner, aPolitica);
        
        certificadosCadeia = new ArrayList<>();
        gerenciadorCadeia = repositorio;
    }

    private List<X509Certificado> getCertificadosCadeia() {
        return this.certificadosCadeia;
    }

    @Override
    public final void execute() {
        // Starts at -1, so -1 after the walk means no carried certificate linked and the last
        // certificate failed the self check; each link and a passing self check add one.
        int quantidadeCertificados = -1;
        boolean isCertificadoAssinado = false;
        List listaCertValues = this.signerData.getCertificates();

        if (listaCertValues.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_certValues.getId())
                && politica.getPadrao() != Padrao.PADES) {
            addStatus("erro.assinatura.atributo.obrigatorio.ausente.certValues", this.status,
                null, StatusVerificacaoEnum.INVALIDO);
        }

        if (!listaCertValues.isEmpty() && politica.getPadrao() == Padrao.PADES) {
            addStatus("alerta.assinatura.atributo.nao.permitido.presente.certValues", this.status,
                null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
            return;
        }

        X509Certificado certificadoAtual = this.signerData.certificate;

        if (certificadoAtual != null && politica.getPadrao() != Padrao.PADES) {
            int quantidadeCertificadosOriginal = listaCertValues.size();
            int quantidadeAtual = listaCertValues.size();
            X509Certificado certificadoTemp = null;
            
            // After each match the current certificate advances, the match leaves the list and i
            // becomes -1 so the scan restarts at index 0, letting certificates come in any order;
            // the loop ends after a full pass with no match.
            for (int i = 0; i < quantidadeAtual; i++) {
                certificadoTemp = (X509Certificado) listaCertValues.get(i);
                
                if (certificadoAtual.isEmitido(certificadoTemp)) {
                    quantidadeCertificados++;
                    this.certificadosCadeia.add(certificadoTemp);
                    certificadoAtual = certificadoTemp;
                    listaCertValues.remove(i);
                    i = -1;
                    quantidadeAtual--;
                }
            }

            // A last certificate passing isEmitido against itself closes the chain. Example: three
            // carried certificates that all link, with the last passing the self check, give
            // -1+3+1 = 3, so no alert; if only two link, the count is 2, below 3, and the excess
            // alert is added.
            if (certificadoAtual.isEmitido(certificadoAtual)) {
                quantidadeCertificados++;
                isCertificadoAssinado = true;
            }

            // Both failures fetch the chain from the repository and return, so the excess check is
            // skipped.
            if (quantidadeCertificados == -1 && quantidadeCertificadosOriginal != 0) {
                addStatus("erro.assinatura.atributo.obrigatorio.invalido.certValues", this.status,
                    null, StatusVerificacaoEnum.INVALIDO);
                carregarCadeia();
                return;
            }

            if (isCertificadoAssinado == false && quantidadeCertificadosOriginal > 0) {
                addStatus("erro.assinatura.atributo.obrigatorio.incompleto.certValues", this.status,
                    null, StatusVerificacaoEnum.INVALIDO);
                carregarCadeia();
                return;
            }

            if (quantidadeCertificados >= 0 && quantidadeCertificados < quantidadeCertificadosOriginal) {
                addStatus("alerta.assinatura.atributo.obrigatorio.excesso.certValues", this.status,
                    null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
            }

            if (quantidadeCertificadosOriginal == 0 && !isCertificadoAssinado) {
                carregarCadeia();
            }
        }
    }

    /**
     * Info statuses are added only for CAdES signatures whose policy profile is PBAD, casting the
     * status to StatusAssinaturaAvancado. On success the repository chain replaces
     * certificadosCadeia entirely; on any exception the list keeps what the walk collected and
     * nothing is rethrown.
     */
    private void carregarCadeia() {
        boolean certValuesExtras = false;

        if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES) {
            if (((StatusAssinaturaAvancado) this.status).getStatusPoliticaAssinatura().
                    getPerfil().isPBAD()) {
                certValuesExtras = true;
            }
        }

        try {
            this.certificadosCadeia = this.gerenciadorCadeia.getCadeia(this.signerData.certificate);

            if (certValuesExtras) {
                addStatus("info.assinatura.certValues.externos", this.status,
                    null, null);
            }
        } catch (Exception e) {
            if (certValuesExtras) {
                addStatus("info.assinatura.certValues.externos.erro", this.status,
                    null, null);
            }
        }
    }
}
