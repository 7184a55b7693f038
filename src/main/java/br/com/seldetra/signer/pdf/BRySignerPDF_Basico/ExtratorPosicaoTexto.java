package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Extrator da posioX e posioY dentro de uma pgina PDF.
 */
public final class ExtratorPosicaoTexto extends PDFTextStripper {
    /**
     * Only the first occurrence in the document is used. If the text is never found, both
     * positions keep their default of 10.
     */
    private boolean procurandoTexto = true;
    private boolean textoEncontrado = false;
    private final String textoBusca;
    public float posicaoY = 10;
    public float posicaoX = 10;
    private final float deslocamento;

    /**
     * Construtor da classe.
     *
     * @param deslocamento
     *          o deslocamento vertical somado a posicaoY encontrada
     * @param busca
     *          o rotulo que posiciona o campo de Assinatura
     * @throws IOException
     *          lanado caso ocorra alguma falha ao montar o objeto <code>PDFTextStripper</code>
     */
    public ExtratorPosicaoTexto(final int deslocamento, final String busca) throws IOException {
        this.textoBusca = busca;
        this.deslocamento = deslocamento;
    } // constructor

    /**
     * Sobrescrita do mtodo original de PDFTextStripper que define o valor padro para o atributo boolean procurandoTexto.
     *
     * @param pdPage
     *          pgina atual
     */
    @Override
    protected final void startPage(final PDPage pdPage) throws IOException {
        // Reset at every page and line, so a match can start on any line until the first one is
        // found.
        procurandoTexto = true;
        super.startPage(pdPage);
    } // startPage

    /**
     * Sobrescrita do mtodo original de PDFTextStripper que define o valor padro para o atributo boolean procurandoTexto.
     */
    @Override
    protected final void writeLineSeparator() throws IOException {
        procurandoTexto = true;
        super.writeLineSeparator();
    } // writeLineSeparator

    /**
     * Fornece informaes a respeito de cada texto detectado durante a anlise de uma pgina de um arquivo PDF, deste
     * modo possivel encontrar o posicionamento do texto de assinatura.
     *
     * @param string
     *          o texto atual
     * @param text
     *          detalhes do texto atual
     */
    @Override
    protected final void writeString(final String string, final List<TextPosition> text) throws IOException {

        if (!textoEncontrado && procurandoTexto && string.contains(textoBusca)) {
            // The index in the string is used as an index into the position list, so the position
            // is that of the first character of the match. Example: EndY 700 with deslocamento 20
            // gives posicaoY 720.
            final TextPosition stringPosition = text.get(string.indexOf(textoBusca));
            posicaoY = stringPosition.getEndY() + deslocamento;
            posicaoX = stringPosition.getEndX();

            procurandoTexto = false;
            textoEncontrado = true;
        } // if

    } // writeString

    /**
     * Sobrescrita do metodo original de PDFTextStripper que processa cada pgina enquanto o texto no for encontrado.
     *
     * @param pdPage
     *          pgina atual
     */
    @Override
    public final void processPage(final PDPage pdPage) throws IOException {
        // Once the text is found, the remaining pages are not parsed.
        if (!textoEncontrado) super.processPage(pdPage); // tenta encontrar o texto
    }

    private float getPosicaoY() {
        return posicaoY;
    }

    private float getPosicaoX() {
        return posicaoX;
    }
}
