package br.com.seldetra.signer.base.BRySignerBase;

import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.x509.certificado.X509Certificado;

/**
 * Classe de contexto de assinatura especializada em criar carimbos de tempo.
 */
final class ContextoAssinaturaCarimbo extends ContextoAssinaturaAbstract {

    /**
     * Prefixo do contexto de carimbo.
     */
    private static final String PREFIXO_CARIMBO = "bry-carimbo-";

    /**
     * Objeto para geração de carimbo a ser utilizado.
     */
    private GeradorCarimboCMS geradorCarimbo;

    /**
     * Cria um contexto de assinatura do tipo ContextoAssinaturaCarimbo.
     *
     * @param certificado Certificado que estará associado a este contexto.
     * @param perfilPolitica Perfil ao qual a assinatura estará atrelada.
     */
    ContextoAssinaturaCarimbo(final X509Certificado certificado, final Perfil perfilPolitica) {
        // Only the certificate and profile are set here. GeradorCarimboCMS.montarAssinatura sets
        // policy, hash algorithm, revocation type and completeness afterwards.
        super(certificado, perfilPolitica);

    }

    /**
     * Recupera o prefixo do contexto de carimbo.
     *
     * @return Prefixo do contexto de carimbo.
     */
    @Override
    public final String getPrefixo() {
        // This always returns the same fixed prefix, identical to the string declared in
        // GeradorCarimboCMS.
        return ContextoAssinaturaCarimbo.PREFIXO_CARIMBO;
    }

}
