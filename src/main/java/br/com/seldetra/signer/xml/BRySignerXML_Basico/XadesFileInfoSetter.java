/*
 * For XAdES policies only, stores the signer role taken from the signature data as the file
 * information on an advanced status.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class XadesFileInfoSetter extends BaseVerifier {

    public XadesFileInfoSetter(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {
        // For any other standard nothing is set. For XAdES the cast needs statusAssinatura to be a
        // StatusAssinaturaAvancado, or it throws ClassCastException.
        if (politica.getPadrao() == Padrao.XADES) {
            ((StatusAssinaturaAvancado) statusAssinatura).setInformacaoArquivo(dados.getSignerRole());
        }
    }
}
