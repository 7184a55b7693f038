/*
 * Gives PDF verification steps a shared base: each reads data from a DSS dictionary and records
 * its outcome on a status object. The constructor sets chainManager and an empty cache and then
 * calls loadData. That call runs before any subclass field initialiser or constructor body, so
 * loadData may rely only on the fields set here. verificar has to run before addMessage, because
 * addMessage writes into the status that verificar stores.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;

public abstract class AbstractVerification {
    /**
     * Keyed by PDF object number; each subclass decides what kind of object an entry holds.
     */
    protected final Map<Long, Object> cache;
    protected final GerenciadorDeCadeiaELCR chainManager;
    protected PoliticaAssinaturaPDF settings;
    protected StatusAbstract status;
    private final MensagensPdf messages = (MensagensPdf) MensagensPdf.getInstancia();
    protected Date verificationDate;
    protected boolean ok;
    protected boolean concluido;

    public AbstractVerification(GerenciadorDeCadeiaELCR chainManager, COSDictionary dss) {
        this.chainManager = chainManager;
        this.cache = new HashMap<>();
        this.loadData(dss);
    }

    protected abstract void loadData(COSDictionary dss);

    public void verificar(StatusAbstract status, COSDictionary dss) {
        this.status = status;
    }

    /**
     * A null status adds an info entry and leaves the verification state as it was.
     * VALIDO_COM_ALERTA goes to the alerts and any other value goes to the errors. Each non-null
     * value is also passed to setStatusVerificacao, so a later message can change the state set by
     * an earlier one.
     */
    protected final void addMessage(String messageKey, StatusVerificacaoEnum verificationStatus, Object... args) {
        if (verificationStatus != null) {
            this.status.setStatusVerificacao(verificationStatus);
        }
        ChaveDescricao description = new ChaveDescricao(messageKey, this.messages.getString(messageKey, args));
        if (verificationStatus == null) {
            this.status.getListaInfos().add(description);
        } else if (verificationStatus == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
            this.status.getListaAlertas().add(description);
        } else {
            this.status.getListaErros().add(description);
        }
    }

    private ChaveDescricao buildDescription(String messageKey, Object... args) {
        return args != null ? new ChaveDescricao(messageKey, this.messages.getString(messageKey, args)) : new ChaveDescricao(messageKey, this.messages.getString(messageKey));
    }

    public final void setSettings(PoliticaAssinaturaPDF settings) {
        this.settings = settings;
    }

    public final void setVerificationDate(Date verificationDate) {
        this.verificationDate = verificationDate;
    }

    public final boolean isOk() {
        return this.ok;
    }

    public final boolean isConcluido() {
        return this.concluido;
    }

    private Map<Long, Object> getCache() {
        return this.cache;
    }
}
