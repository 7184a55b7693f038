package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import br.com.seldetra.signer.pdf.util.RotacaoTexto;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.util.Matrix;

public final class VisibleSignatureRenderer {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static void drawWrappedText(PDPageContentStream contentStream, String text,
            float contentWidth, float contentHeight, float margin,
            ConfiguracaoImagem configuracaoImagem,
            int rotacaoPaginaGraus) throws IOException {

        ConfiguracaoTexto configuracaoTexto = configuracaoImagem.getConfiguracaoTexto();
        boolean posicaoBordaVertical = PosicaoBorda.BORDA_DIREITA == configuracaoImagem.getPosicaoBorda()
                || PosicaoBorda.BORDA_ESQUERDA == configuracaoImagem.getPosicaoBorda();
        boolean possuirRotacaoTexto = configuracaoTexto != null && configuracaoTexto.getRotacaoTexto() != null;

        // The rotation applied below stays inside this saved state, so later drawing on the same
        // stream is not rotated.
        contentStream.saveGraphicsState();

        float largura = contentWidth;
        float altura = contentHeight;

        // Width and height are swapped whenever the text will end up turned a quarter turn
        // relative to the page, so wrapping measures lines against the edge they will actually run
        // along.
        if ((posicaoBordaVertical && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))
                || (!posicaoBordaVertical && !possuirRotacaoTexto && (rotacaoPaginaGraus == 90 || rotacaoPaginaGraus == 270))
                || (possuirRotacaoTexto && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))) {
            largura = contentHeight;
            altura = contentWidth;
        }

        applyTextRotation(contentStream, rotacaoPaginaGraus, posicaoBordaVertical,
                configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS, largura, altura,
                contentHeight, margin, configuracaoTexto.getRotacaoTexto());

        PDType1Font fonte = configuracaoTexto.getFamiliaFonte().getFamiliaFonte();

        List<String> lines;

        TextWrapper textWrapper;

        textWrapper = new TextWrapper(largura, altura, fonte, configuracaoTexto.getTamanhoFonte(), text);

        // Dynamic font size mode
        if (textWrapper.fontSize == 0) {
            // Start from the available height as the font size
            textWrapper.fontSize = (int) textWrapper.height;
            lines = textWrapper.wrapLines(true, true);
        } else {
            // When using a fixed font size, simply wrap the text using the specified font
            // size
            lines = textWrapper.wrapLines(false, false);
        }
        // Adjust leading to obtain a 1 pt spacing between lines
        final float leading = textWrapper.fontSize + 1F;

        contentStream.beginText();
        contentStream.setFont(fonte, textWrapper.fontSize);
        contentStream.setNonStrokingColor(Color.BLACK);
        // Places the first baseline one font size below the top of the box. For altura 60 and font
        // size 12, it sits at y = 48, indented by margin.
        contentStream.newLineAtOffset(margin, altura - textWrapper.fontSize);

        contentStream.setLeading(leading);

        // Every line but the last is followed by a line break, so no empty line trails the text.
        // An empty list draws nothing.
        int i = 0;
        while (i < lines.size() - 1) {
            contentStream.showText(lines.get(i));
            contentStream.newLine();
            i++;
        }
        if (!lines.isEmpty())
            contentStream.showText(lines.get(lines.size() - 1));

        contentStream.endText();

        contentStream.restoreGraphicsState();

    }

    /**
     * Moves the text origin so that wrapped lines laid out in an unrotated largura × altura box
     * land inside the signature area for the page rotation. getRotateInstance(theta, tx, ty)
     * rotates and then translates. For example, 90° with (altura, 0) maps a point (x, y) to
     * (altura - y, x), so the box occupies x in [0, altura] and y in [0, largura].
     */
    private static void applyTextRotation(PDPageContentStream contentStream, int rotacaoPaginaGraus,
            boolean isPosicaoBordaVertical, boolean possuirRotacaoHorario,
            float largura, float altura, float contentHeight,
            float margin, RotacaoTexto rotacaoTexto) throws IOException {
        // Only 0, 90, 180 and 270 are handled; any other angle leaves the coordinate system
        // untouched.
        switch (rotacaoPaginaGraus) {
            case 90:
            case 270:
                if (isPosicaoBordaVertical) {
                    if (!possuirRotacaoHorario && rotacaoPaginaGraus == 90
                            || possuirRotacaoHorario && rotacaoPaginaGraus == 270)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin * 2f, altura));
                } else if (null != rotacaoTexto) {
                    if ((rotacaoPaginaGraus == 270 && rotacaoTexto == RotacaoTexto.HORARIO_90_GRAUS)
                            || rotacaoPaginaGraus == 90 && rotacaoTexto == RotacaoTexto.ANTI_HORARIO_90_GRAUS)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin,
                                altura + margin));
                    else
                        contentStream.transform(Matrix.getTranslateInstance(-margin, margin));
                } else {
                    if (rotacaoPaginaGraus == 90)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura, 0F));
                    else
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), 0F, largura + margin * 2f));
                }
                break;
            case 0:
            case 180:
                if (isPosicaoBordaVertical) {
                    if ((possuirRotacaoHorario && rotacaoPaginaGraus == 0)
                            || (!possuirRotacaoHorario && rotacaoPaginaGraus == 180))
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), 0F, contentHeight + margin * 2f));
                    else
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura, 0F));
                } else {
                    if (null != rotacaoTexto) {
                        if ((rotacaoPaginaGraus == 180 && rotacaoTexto == RotacaoTexto.HORARIO_90_GRAUS)
                                || (rotacaoPaginaGraus == 0 && rotacaoTexto == RotacaoTexto.ANTI_HORARIO_90_GRAUS))
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), altura + margin,
                                    -margin));
                        else
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), margin,
                                    contentHeight + margin));
                    } else {
                        if (rotacaoPaginaGraus == 180)
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), largura + margin * 2f,
                                    altura));
                    }
                }
                break;
        }

    }

    private static void drawImage(PDPageContentStream contentStream, PDImageXObject imagem, float width,
            float contentHeight, float margin, ConfiguracaoImagem configuracaoImagem, int rotacaoPaginaGraus)
            throws IOException, ExcecaoPDF {
        contentStream.saveGraphicsState();
        float scale = 0, dx = 0, dy = 0;

        // Parâmetros para caso o conteudo da imagem deva ser escalado para a rotação indicada
        float largura_imagem = 0;
        float altura_imagem = 0;

        boolean isPosicaoBordaVertical = PosicaoBorda.BORDA_DIREITA == configuracaoImagem.getPosicaoBorda()
                || PosicaoBorda.BORDA_ESQUERDA == configuracaoImagem.getPosicaoBorda();

        // Uses the image's height as its width when the image will be turned a quarter turn, so
        // the fit below is computed in the rotated orientation.
        if ((isPosicaoBordaVertical && (rotacaoPaginaGraus == 0 || rotacaoPaginaGraus == 180))
                || ((rotacaoPaginaGraus == 90 || rotacaoPaginaGraus == 270) && isPosicaoBordaVertical == false)) {
            largura_imagem = imagem.getHeight();
            altura_imagem = imagem.getWidth();
        } else {
            largura_imagem = imagem.getWidth();
            altura_imagem = imagem.getHeight();
        }
        // Uniform scale that fits the whole image while keeping its aspect ratio. For a 200 × 100
        // area and a 400 × 100 image, scale is min(0.5, 1.0) = 0.5, so dx = 0 and dy = (100 - 50)
        // / 2 = 25.
        scale = Math.min(width / largura_imagem, contentHeight / altura_imagem);
        dx = centerOffset(largura_imagem, scale, width);
        dy = centerOffset(altura_imagem, scale, contentHeight);

        boolean possuirRotacaoHorario = configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.HORARIO_90_GRAUS ? true
                : false;

        // On a drawing failure the content stream is closed before the error is rethrown, and
        // restoreGraphicsState is skipped.
        try {

            switch (rotacaoPaginaGraus) {
                case 0:
                case 180:
                    if (isPosicaoBordaVertical == true) {
                        if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 180)
                                || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 0)) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy + margin));
                        } else {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin));
                        }
                        contentStream.transform(Matrix.getScaleInstance(scale, scale));
                    } else {
                        if (rotacaoPaginaGraus == 180)
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2f,
                                    contentHeight));
                        // A single matrix scales and then shifts by dx + margin and dy, in
                        // unscaled page units.
                        contentStream.transform(new Matrix(scale, 0, 0, scale, dx + margin, dy));
                    }
                    break;
                case 90:
                case 270:
                    if (isPosicaoBordaVertical == true) {
                        if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 90)
                                || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 270)) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), dx + margin, dy));
                        } else {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), width - dx + margin, contentHeight - dy));
                        }
                        contentStream.transform(Matrix.getScaleInstance(scale, scale));
                    } else {
                        if (rotacaoPaginaGraus == 90) {
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy));
                        } else {
                            contentStream.transform(
                                    Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin * 2f));
                        }
                        contentStream.transform(new Matrix(scale, 0, 0, scale, margin, 0));
                    }
                    break;
            }

            // The image is drawn at its pixel size; the transforms above supply the final size and
            // placement.
            contentStream.drawImage(imagem, 0, 0, imagem.getWidth(), imagem.getHeight());
            contentStream.restoreGraphicsState();
        } catch (IOException e) {
            contentStream.close();
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);
        }
    }

    /**
     * Applies the same rotation, scaling and centring offsets as the switch in drawImage for each
     * page angle. The two must change together or the results will differ.
     */
    private static void applyImageRotation(PDPageContentStream contentStream, int rotacaoPaginaGraus,
            boolean isPosicaoBordaVertical, boolean possuirRotacaoHorario, float scale, float dx, float dy,
            float margin, float contentHeight, float width) throws IOException {
        switch (rotacaoPaginaGraus) {
            case 0:
            case 180:
                if (isPosicaoBordaVertical == true) {
                    if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 180)
                            || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 0)) {
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy + margin));
                    } else {
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin));
                    }

                    contentStream.transform(Matrix.getScaleInstance(scale, scale));
                } else {
                    if (rotacaoPaginaGraus == 180)
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(180), width + margin * 2f, contentHeight));

                    contentStream.transform(new Matrix(scale, 0, 0, scale, dx + margin, dy));
                }
                break;
            case 90:
            case 270:
                if (isPosicaoBordaVertical == true) {
                    if ((possuirRotacaoHorario == true && rotacaoPaginaGraus == 90)
                            || (possuirRotacaoHorario == false && rotacaoPaginaGraus == 270)) {
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), dx + margin, dy));
                    } else {
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(180), width - dx + margin, contentHeight - dy));
                    }
                    contentStream.transform(Matrix.getScaleInstance(scale, scale));
                } else {
                    if (rotacaoPaginaGraus == 90)
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), width - dx, dy));
                    else
                        contentStream.transform(
                                Matrix.getRotateInstance(Math.toRadians(-90), dx, contentHeight - dy + margin * 2f));

                    contentStream.transform(new Matrix(scale, 0, 0, scale, margin, 0));
                }
                break;
            // Angles other than multiples of 90 get no transform, so the image is drawn at the
            // origin unscaled.
            default:
                break;
        }
    }

    /**
     * Offset that centres a scaled object in its container. Object 80, scale 0.5 and container 100
     * give (100 - 40) / 2 = 30.
     */
    private static float centerOffset(float objectSize, float scale, float containerSize) {
        return (containerSize - objectSize * scale) / 2F;
    }

    /**
     * Reads the rectangle of the field's first widget only. Any failure, such as no AcroForm, no
     * such field or no widgets, yields null instead of an exception.
     */
    private static PDRectangle getFieldRectangle(PDDocument document, String fieldName) {
        try {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            PDField field = acroForm.getField(fieldName);
            PDAnnotationWidget widget = (PDAnnotationWidget) field.getWidgets().get(0);
            return widget.getRectangle();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a 1-based page number for the field's first widget, or defaultPage if any lookup
     * throws. If the page is not found in the page tree, indexOf gives -1 and 0 is returned.
     */
    private static int getFieldPageNumber(PDDocument document, String fieldName, int defaultPage) {
        try {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            PDField field = acroForm.getField(fieldName);
            PDAnnotationWidget widget = (PDAnnotationWidget) field.getWidgets().get(0);
            PDPage page = widget.getPage();
            int index = document.getDocumentCatalog().getPages().indexOf(page);
            return index + 1;
        } catch (Exception e) {
            return defaultPage;
        }
    }

    /**
     * Draws the configured image on one page or on all pages, then returns a new handler holding
     * the result. The handler passed in is closed and its file deleted, so callers must use only
     * the returned one.
     */
    private FileHandlerOutputStream stampPdf(FileHandlerOutputStream fileHandler,
            ConfiguracaoImagem configuracaoImagem) throws ExcecaoPDF {
        try {
            InputStream pdfInputStream = fileHandler.getInputStream();
            // Buffers the document in temporary files instead of the heap, so large PDFs do not
            // have to fit in memory.
            PDDocument document = PDDocument.load(pdfInputStream, MemoryUsageSetting.setupTempFileOnly());
            File pdfSalvo = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");

            if (configuracaoImagem.getPaginaImagem() == PaginaImagem.TODAS) {
                for (PDPage page : document.getPages()) {
                    drawImageOnPage(configuracaoImagem, document, page);
                }
            } else {
                int targetPageNumber = obterPaginaImagem(configuracaoImagem, document.getNumberOfPages());
                // obterPaginaImagem's result is used as a 1-based page number.
                PDPage page = document.getPages().get(targetPageNumber - 1);
                drawImageOnPage(configuracaoImagem, document, page);
            }

            // The output is saved to a separate temporary file before the source is closed,
            // because the document still reads from the source stream until it is closed.
            document.save(pdfSalvo);
            document.close();
            pdfInputStream.close();
            fileHandler.closeQuietly();

            // The original backing file is removed once its content has been saved elsewhere. If
            // deletion fails, it is left for removal at JVM exit.
            if (fileHandler.getFile().exists()) {
                if (!fileHandler.getFile().delete()) {
                    fileHandler.getFile().deleteOnExit();
                }
            }

            // The saved PDF is copied into a fresh handler so the temporary file can be deleted
            // before returning.
            InputStream tempStream = new TempFileInputStream(pdfSalvo);
            FileHandlerOutputStream novoFileHandler = new FileHandlerOutputStream("bry-pdf-");
            IOUtils.copyLarge(tempStream, novoFileHandler);
            tempStream.close();
            if (!pdfSalvo.delete()) {
                pdfSalvo.deleteOnExit();
            }
            tempStream.close();

            return novoFileHandler;
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", e);
        }
    }
}
