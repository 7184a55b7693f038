/*
 * Splits text into lines that fit a width in a PDFBox font, and can lower the font size until the
 * lines also fit a height. A width is the font's glyph width in thousandths of an em times
 * fontSize, which makes fontSize shared state: wrapLines reads it and lowers it, and the caller
 * reads the final value from the public field.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

public final class TextWrapper {

    private final String text;
    private final PDFont font;
    private final float width;
    public final float height;
    /**
     * Zero asks wrapText to fit the text; wrapLines lowers this value while it retries.
     */
    public float fontSize;

    public TextWrapper(float width, float height, PDFont font, float fontSize, String text) {
        this.text = text;
        this.font = font;
        this.width = width;
        this.height =  height;
        this.fontSize = fontSize;
    }

    /**
     * A zero size starts from the box height truncated to an int and fits both the height and the
     * words; height 30.7, for example, starts at 30. Any other size wraps once at that size.
     */
    private List<String> wrapText() throws IOException {
        List<String> lines = new ArrayList<>();
        List<String> wrappedLines;
        if (fontSize == 0) {
            fontSize = (int) height;
            wrappedLines = wrapLines(true, true);
        }else{
            wrappedLines = wrapLines(false, false);
        }

        return wrappedLines;
    }

    /**
     * Paragraphs split on newlines and fill lines greedily. The test width adds a space, but the
     * kept line does not, because splitWords leaves each delimiter on its word. A failed check
     * discards all lines, lowers fontSize by 0.2 and retries. With both flags false, it returns
     * after one pass; if the size reaches zero, the list comes back empty.
     */
    public final List<String> wrapLines(boolean verifyHeight, boolean verifyWords) throws IOException {
        List<String> lines = new ArrayList<String>();
        String[] paragraphs = text.split("\\n");
        while (fontSize > 0) {
            for (String paragraph : paragraphs) {
                List<String> words = splitWords(paragraph);
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < words.size(); i++) {
                    String word = words.get(i);
                    String testLine = line + " " + word;
                    float testLineSize = (font.getStringWidth(testLine) / 1000) * fontSize;
                    if (testLineSize > this.width) {
                        lines.add(line.toString());
                        line = new StringBuilder();
                    }
                    line.append(word);
                }
                lines.add(line.toString());
            }
            // With a bounding box 1000 units high and fontSize 10, each line is 10 high. Three
            // lines give 30 + 11 = 41, which exceeds a height of 40, so the next pass uses 9.8.
            if ((verifyHeight && (lines.size() * lineHeight()) + (fontSize + 1) > this.height) || (verifyWords && hasOverlongWord(lines))) {
                lines.clear();
                fontSize -= 0.2F;
            } else {
                break;
            }
        }
        return lines;
    }

    /**
     * Each delimiter stays at the end of the word it closes, and the last piece is always added:
     * "a, b" gives "a,", " " and "b", and an empty paragraph gives one empty word.
     */
    private static List<String> splitWords(String paragraph) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < paragraph.length(); i++) {
            char c = paragraph.charAt(i);
            word.append(c);
            if (c == ' ' || c == ',' || c == ';' || c == '=') {
                words.add(word.toString());
                word = new StringBuilder();
            }
        }
        words.add(word.toString());
        return words;
    }
    private float lineHeight() {
        return font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
    }
    /**
     * A line can be wider than the box only when a single word is, because a word that would
     * overflow a line starts a new one.
     */
    private boolean hasOverlongWord(List<String> lines) throws IOException {
        for (String line : lines) {
            float lineSize = (font.getStringWidth(line) / 1000) * fontSize;
            if (lineSize > this.width) {
                return true;
            }
        }
        return false;
    }
    private float getWidth() {
        return this.width;
    }
    private String getText() {
        return this.text;
    }
    private PDFont getFont() {
        return this.font;
    }
    private float getFontSize() {
        return this.fontSize;
    }
}
