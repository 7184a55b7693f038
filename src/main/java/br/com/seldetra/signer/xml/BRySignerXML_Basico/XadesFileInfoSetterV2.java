package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class XadesFileInfoSetterV2 extends BaseVerifier {

    public XadesFileInfoSetterV2(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {
        // Only applies to XADES policies. The cast requires the status to be a
        // StatusAssinaturaAvancado; the value comes from getSignerRoleV2.
        if (politica.getPadrao() == Padrao.XADES) {
            ((StatusAssinaturaAvancado) statusAssinatura).setInformacaoArquivo(dados.getSignerRoleV2());
        }
    }
}
