package br.com.seldetra.signer.cms.verificacao;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.cms.verificacao.framework.VerificadorFramework;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.util.List;

/**
 * Classe que implementa a verificação de arquivos assinados nos formatos CADES.
 *
 */
public class Verificador extends VerificadorAbstract {
    
    /** Construtor padrão da classe */
    public Verificador(){
        // Every constructor sets padrao to CADES, so all verifications here follow that format.
        this.verificadorFramework = new VerificadorFramework();
        this.verificadorCadeia = new VerificadorCadeia();
        this.padrao = Padrao.CADES;
    }
    
    /**
     * Construtor Verificador que recebe os gerenciadores de LCR e certificados para serem usados na verificação.
     *
     * @param csCerts  gerenciador de certificados
     * @param csLCRS   gerenciador de LCRs
     */
    public Verificador(EstrategiaDeCacheAbstract<String, X509Certificado> csCerts,
            EstrategiaDeCacheAbstract<String, X509LCR> csLCRS) {
        // The argument order differs on purpose: VerificadorFramework takes certificates then
        // LCRs, while VerificadorCadeia takes LCRs then certificates.
        this.verificadorFramework = new VerificadorFramework(csCerts, csLCRS);
        this.verificadorCadeia = new VerificadorCadeia(csLCRS, csCerts);
        this.padrao = Padrao.CADES;
    }
    
    /**
     * Construtor para utilização do gerenciador de cadeia de certificação.
     *
     * @param gerenciadorCadeiaCertificacao gerenciador da cadeia de certificação
     * @param csLCRS gerenciador de LCRs
     */
    public Verificador(GerenciadorCadeiaCertificacao gerenciadorCadeiaCertificacao,
            EstrategiaDeCacheAbstract<String, X509LCR> csLCRS){
        // The same chain manager and LCR cache back both the signature framework and the chain
        // checker, so the two see consistent data.
        this.verificadorFramework = new VerificadorFramework(gerenciadorCadeiaCertificacao, csLCRS);
        this.verificadorCadeia = new VerificadorCadeia(csLCRS, gerenciadorCadeiaCertificacao);
        this.padrao = Padrao.CADES;
    }
    
    /**
     * Método simplificado para verificação de uma assinatura em um arquivo completo.
     *
     * @param assinatura	Um {@link FileHandlerOutputStream} contendo a assinatura.
     * @return	Um {@link StatusVerificacao} com o resultado da verificação.
     * @see #verificarAssinaturaDetached(FileHandlerOutputStream, FileHandlerOutputStream) para verificação detached.
     */
    @Override
    public StatusVerificacao verificarAssinatura(FileHandlerOutputStream assinatura) {
        // All three entry points pass their status through tratarErrosLPA before returning it, so
        // every verification path gets the same post-processing.
        StatusVerificacao sv = super.verificarAssinatura(assinatura);
        tratarErrosLPA(sv);
        return sv;
    }
    
    /**
     * Método para verificação de uma assinatura em um arquivo omitido.
     *
     * Deve ser usado quando a assinatura do arquivo "detached" (sem conteúdo).
     *
     * @param assinatura 	Um {@link FileHandlerOutputStream} contendo a assinatura.
     * @param conteudo  	Um {@link FileHandlerOutputStream} contendo o conteúdo do arquivo omitido
     * @return 		Um {@link StatusVerificacao} com o resultado da verificação.
     * @see #verificarAssinatura(FileHandlerOutputStream)
     */
    public StatusVerificacao verificarAssinaturaDetached(FileHandlerOutputStream assinatura, FileHandlerOutputStream conteudo) {
        // The cast holds because every constructor here assigns a VerificadorFramework. Setting a
        // different framework type would make this throw ClassCastException.
        StatusVerificacao sv = ((VerificadorFramework) this.verificadorFramework).verificarAssinaturaDetached(assinatura, conteudo);
        tratarErrosLPA(sv);
        return sv;
    }
    
    /**
     * Método para verificação de uma assinatura em um arquivo omitido.
     *
     * Deve ser usado quando a assinatura do arquivo "detached" (sem conteúdo).
     *
     * @param assinatura 	Um {@link FileHandlerOutputStream} contendo a assinatura.
     * @param hashes  	Uma lista contendo os hashes
     * @return 		Um {@link StatusVerificacao} com o resultado da verificação.
     * @see #verificarAssinatura(FileHandlerOutputStream)
     */
    public StatusVerificacao verificarAssinaturaHash(FileHandlerOutputStream assinatura, List<byte[]> hashes) {
        // The hash list is forwarded unchanged. Its order and algorithm must match what the
        // framework expects for the signed content.
        StatusVerificacao sv = ((VerificadorFramework) this.verificadorFramework).verificarAssinaturaHash(assinatura, hashes);
        tratarErrosLPA(sv);
        return sv;
    }
}
