package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCarimbos;

import java.util.List;

/**
 * Base for timestamp verifiers. Subclasses supply the attribute OID, the tokens, and the hash each
 * token must cover.
 */
public abstract class TimestampVerifier extends AbstractVerifier {
    
    private String AlertaDescricaoCarimbo;
    
    protected List<StatusCarimbo> listarStatusCarimbosVerificados;

    private final VerificacaoCarimbos verificacaoCarimbos;
    
    public TimestampVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            CmsSignerInfo aSigner,
            PoliticaAssinatura aPolitica,
            GerenciadorDeCadeiaELCR repositorio,
            ContextoVerificacao contextoVerificacao) {

        super(aStatusAssinatura, aSignature, aSigner, aPolitica);

        // getOid() runs inside the constructor, before subclass fields are set. It must return a
        // value that does not depend on those fields.
        verificacaoCarimbos = new VerificacaoCarimbos(statusAssinatura, aPolitica,
                repositorio, contextoVerificacao, getOid(), aSigner.counterSignature);

        definirAlertaPorOid(getOid());
    }

    protected abstract String getOid();

    protected abstract List<Object> getTimestamps();

    protected abstract byte[] calcularHash(StatusCarimbo carimbo);

    @Override
    public final void verificar() {
        listarStatusCarimbosVerificados = verificacaoCarimbos.inicializarStatus(getTimestamps());
        // Tokens are checked from last to first. Each entry is replaced in place by its result, so
        // the list order stays the same.
        for (int i = listarStatusCarimbosVerificados.size() - 1; i >= 0; i--) {
            listarStatusCarimbosVerificados.set(i,
                verificacaoCarimbos.verificarCarimbo(listarStatusCarimbosVerificados.get(i),
                    calcularHash(listarStatusCarimbosVerificados.get(i))));
        }

        // Only the first entry's status can raise the alert. An empty list adds nothing.
        if (!listarStatusCarimbosVerificados.isEmpty()) {
            if (listarStatusCarimbosVerificados.get(0).getStatusVerificacao() != StatusVerificacaoEnum.VALIDO) {
                // The alert key is added at most once per signature status, even when several
                // verifiers share it.
                if (statusAssinatura.getRetornoAlertas().getListaDeChaves().contains(AlertaDescricaoCarimbo)) {
                    return;
                }

                addMensagem(AlertaDescricaoCarimbo, statusAssinatura,
                    null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
            }
        }
    }

    /**
     * Any OID other than the two listed falls back to the archive timestamp alert key.
     */
    private void definirAlertaPorOid(String oid) {
        if (oid.equals("1.2.840.113549.1.9.16.2.14")) {
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.signatureTimeStampToken";
        }
        else if (oid.equals("1.2.840.113549.1.9.16.2.25")) {
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.escTimeStamp";
        }
        else {
            AlertaDescricaoCarimbo = "alerta.assinatura.carimbo.archiveTimestamp";
        }
    }
}
