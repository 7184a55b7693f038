package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * Responsvel pelo calculo do hash de acordo com algoritmo de hash utilizado.
 */
public final class CalculoHashAssinatura implements SignatureInterface {
    private final AlgoritmoHash algoritmo;
    /**
     * Null until sign has run; the caller reads the hash from here after PDFBox has passed the
     * signed content.
     */
    public byte[] hashBytes;

    /**
     * Construtor da Classe que ir realizar o clculo do hash de acordo com o algoritmo de hash definido no atributo do objeto.
     *
     */
    public CalculoHashAssinatura(final AlgoritmoHash algoritmo) {
        this.algoritmo = algoritmo;
    }

    /**
     * @return Retorna os bytes do hash.
     */
    private byte[] getHashBytes() {
        return hashBytes;
    }

    /**
     * Calcula o hash do conteudo recebido e o guarda em hashBytes.
     *
     * @param conteudo o conteudo a ser resumido
     * @return um array vazio
     * @throws IOException
     *          lancado caso ocorra falha no calculo do hash
     */
    @Override
    public final byte[] sign(final InputStream conteudo) throws IOException {
        try {
            this.hashBytes = X509Util.calcularHash(algoritmo, conteudo);
        } catch (final ExcecaoX509UtilCalcularHash excecao) {
            throw new IOException(excecao);
        }
        return new byte[0];
    }
}
