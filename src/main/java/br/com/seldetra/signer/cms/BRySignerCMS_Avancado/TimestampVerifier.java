/*
 * Verifies the timestamp tokens carried in one signer attribute, chosen by the OID each subclass
 * returns, and records an alert when the first token does not verify. The constructor builds a
 * VerificacaoCarimbos helper from the status, policy, chain/CRL repository, context, OID and the
 * signer's counterSignature, then picks the alert key for that OID. execute() has the helper turn
 * getAttributes() into a list of StatusCarimbo and replaces each entry with the helper's verdict,
 * using the subclass's calculateHash. The results stay in the shared carimbos list for subclasses
 * to read.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCarimbos;

import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public abstract class TimestampVerifier extends AbstractAttributeVerifier {
    
    /**
     * Message key of the alert added in execute; set once in the constructor from the attribute
     * OID.
     */
    private String AlertaDescricaoCarimbo;
    
    protected List<StatusCarimbo> carimbos;

    private final VerificacaoCarimbos verificacaoCarimbos;
    
    public TimestampVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica,
            GerenciadorDeCadeiaELCR repositorio,
            ContextoVerificacao contextoVerificacao) {

        super(aStatusAssinatura, aSignature, aSigner, aPolitica);

        verificacaoCarimbos = new VerificacaoCarimbos(status, aPolitica,
                repositorio, contextoVerificacao, getAttributeOid(), aSigner.counterSignature);

        // getAttributeOid() is called here, during construction, so a subclass must return its OID
        // without relying on its own instance fields, which are not yet assigned.
        definirAlertaPorOid(getAttributeOid());
    }

    protected abstract String getAttributeOid();

    protected abstract List<Object> getAttributes();

    protected abstract byte[] calculateHash(StatusCarimbo carimbo);

    @Override
    public final void execute() {
        carimbos = verificacaoCarimbos.inicializarStatus(getAttributes());
        // Walks from the last entry to the first and replaces each status in place with the
        // verified one; the hash is computed by the subclass from the unverified entry.
        for (int i = carimbos.size() - 1; i >= 0; i--) {
            carimbos.set(i,
                verificacaoCarimbos.verificarCarimbo(carimbos.get(i),
                    calculateHash(carimbos.get(i))));
        }

        if (!carimbos.isEmpty()) {
            // Only the entry at index 0 decides the alert; failures in later entries add nothing
            // here.
            if (carimbos.get(0).getStatusVerificacao() != StatusVerificacaoEnum.VALIDO) {
                // Skips adding when the key is already among the status alerts, so this alert
                // appears at most once per status.
                if (status.getRetornoAlertas().getListaDeChaves().contains(AlertaDescricaoCarimbo)) {
                    return;
                }

                addStatus(AlertaDescricaoCarimbo, status,
                    null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
            }
        }
    }

    private void definirAlertaPorOid(String oid) {
        if (oid.equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId())) {
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.signatureTimeStampToken";
        }
        else if (oid.equals(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId())) {
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.escTimeStamp";
        }
        else {
            // Any OID other than the signature and ESC timestamp OIDs falls through to the archive
            // timestamp key.
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.archiveTimestamp";
        }
    }
}
