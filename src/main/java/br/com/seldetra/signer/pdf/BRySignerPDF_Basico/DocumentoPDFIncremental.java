package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Responsvel por carregar um documento no pdfbox.
 */
public final class DocumentoPDFIncremental {

    public final PDDocument documento;
    public final File arquivoTemporario;
    public OutputStream saida;

    /**
     * Construtor da classe.
     *
     * @throws IOException
     */
    public DocumentoPDFIncremental(final FileHandlerOutputStream arquivoPDF) throws ExcecaoPDF, IOException {
        final MemoryUsageSetting memoryOption = MemoryUsageSetting.setupTempFileOnly();
        // Scratch buffers of the parser go to the project temporary directory instead of the JVM
        // default.
        memoryOption.setTempDir(new File(UteisIO.getDiretorioTemporario()));

        try {
            if (arquivoPDF.isInMemory()) this.documento = PDDocument.load(arquivoPDF.getData());
            else this.documento = PDDocument.load(arquivoPDF.getFile(), memoryOption);
        } catch (final InvalidPasswordException invalidPasswordException) {
            throw new ExcecaoPDF("excecao.signer.pdf.documento.protegido", invalidPasswordException);
        } catch (final Exception excecao) {
            // The null-message check must come first, because the checks below call methods on the
            // message.
            if (excecao.getMessage() == null) throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento", excecao);
            if ("Error: End-of-File, expected line".equals(excecao.getMessage())) throw new ExcecaoPDF("excecao.signer.pdf.estrutura.documento.nao.pdf", excecao);
            if (excecao.getMessage().contains("Error: Expected a long type at offset"))
                throw new ExcecaoPDF("excecao.signer.pdf.estrutura.documento.corrompido", excecao);
            if (excecao.getCause() != null && excecao.getCause().getMessage() != null
                    && excecao.getCause().getMessage().contains("incomplete literal/length tree"))
                throw new ExcecaoPDF("excecao.signer.pdf.estrutura.documento", excecao);
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento", excecao);
        } // catch

        // The original bytes are copied into a new temporary file. saida stays open after the
        // copy, so the signed increment can be written after them.
        this.arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
        this.saida = new FileOutputStream(arquivoTemporario);

        final InputStream bais = arquivoPDF.getInputStream();
        IOUtils.copyLarge(bais, saida);
        bais.close();
        this.saida = saidaIncremental(saida, arquivoTemporario.length());
    } // constructor

    /**
     * O saveIncremental do pdfbox 2 grava o documento original inteiro seguido da atualizacao; sobre um arquivo que
     * ja contem o original, apenas a atualizacao deve ser acrescentada. Esta saida descarta os primeiros
     * {@code tamanhoOriginal} bytes escritos.
     */
    public static OutputStream saidaIncremental(final OutputStream destino, final long tamanhoOriginal) {
        return new java.io.FilterOutputStream(destino) {
            private long descartar = tamanhoOriginal;

            @Override
            public void write(final int b) throws IOException {
                if (descartar > 0) descartar--;
                else out.write(b);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                final int pular = (int) Math.min(descartar, len);
                descartar -= pular;
                if (len > pular) out.write(b, off + pular, len - pular);
            }
        };
    }

    public DocumentoPDFIncremental(final File arquivoComAssinatura) throws ExcecaoPDF, IOException {
        final MemoryUsageSetting memoryOption = MemoryUsageSetting.setupTempFileOnly();
        memoryOption.setTempDir(new File(UteisIO.getDiretorioTemporario()));

        try {
            // A file that is already signed is loaded for extension. saida stays null and
            // arquivoTemporario is the given file itself, not a copy.
            this.documento = PDDocument.load(arquivoComAssinatura, memoryOption);
        } catch (final InvalidPasswordException ipe) {
            // Unlike the other constructor, a password error here maps to the generic
            // initialization key.
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento", ipe);
        } catch (final IOException e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.documento", e);
        } // catch

        this.arquivoTemporario = arquivoComAssinatura;
    } // constructor

    /**
     * Recupera o PDDocument resultante da instanciao do mesmo.
     *
     * @return O documento
     */
    private PDDocument getDocumento() {
        return documento;
    }

    /**
     * Recupera o arquivo temporrio do documento carregado.
     *
     * @return O arquivo temporario criado para o documento
     */
    private File getArquivoTemporario() {
        return arquivoTemporario;
    }

    /**
     * Recupera a sada para escrita do conteudo assinado.
     *
     * @return A sada
     */
    private OutputStream getSaida() {
        return saida;
    }

    /**
     * Fecha o documento e o arquivo temporrio.
     */
    public final void fechar() {
        // Fechando o Arquivo Temporrio
        try {
            // The output is closed before the document. Each failure is ignored so that the other
            // close still runs, and the temporary file is not deleted.
            saida.close();
        } catch (final Exception e) {
            // Ignore
        }
        // Fechando o Documento
        try {
            documento.close();
        } catch (final IOException e) {
            // Ignore
        } // catch
    } // fechar
} // class
