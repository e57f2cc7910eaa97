/*
 * Chooses the system font whose height is nearest a requested pixel size and draws strings with
 * it, either directly or through a TextStyle that sets its own colour and may add extra width and
 * height. The font table is static and built once, with rows by size and columns by style.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer extends GameBase {
    /**
     * Rows are small, medium and large system fonts. The column is the style's fontStyle, so it
     * must be 0 to 3: plain, italic, bold, and bold italic.
     */
    private static Font[][] fonts = new Font[][]{
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL)},
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM)},
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE)}};
    /**
     * When null, text draws with plain fonts in the graphics object's current colour.
     */
    TextStyle style;
    Font font;
    /**
     * Font height plus any extra height from the style.
     */
    int height;

    /**
     * Requests size 16 with no style, so the plain column is used.
     */
    public TextRenderer() {
        this.selectFont(16);
    }

    public TextRenderer(int size, TextStyle style) {
        this.style = style;
        this.selectFont(size);
    }

    // picks the font size whose height is closest to the requested one
    private void selectFont(int size) {
        int styleIndex = 0;
        if (this.style != null) {
            styleIndex = this.style.fontStyle;
        }

        int smallDiff = size - fonts[0][styleIndex].getHeight();
        int mediumDiff = size - fonts[1][styleIndex].getHeight();
        int largeDiff = size - fonts[2][styleIndex].getHeight();
        smallDiff = Math.abs(smallDiff);
        mediumDiff = Math.abs(mediumDiff);
        largeDiff = Math.abs(largeDiff);
        int sizeIndex = 0;
        // Medium wins only when strictly closer than small, and large only when strictly closer
        // than medium. If small beats medium, large is never tried. For example, heights 13, 16
        // and 20 with a request of 25 give differences 12, 9 and 5, so large is chosen.
        if (smallDiff > mediumDiff) {
            if (mediumDiff > largeDiff) {
                sizeIndex = 2;
            } else {
                sizeIndex = 1;
            }
        }

        this.font = fonts[sizeIndex][styleIndex];
        this.height = this.font.getHeight();
        if (this.style != null) {
            this.height += this.style.extraHeight();
        }
    }

    public final int stringWidth(Text text) {
        int width = this.font.stringWidth(text.getValue());
        if (this.style != null) {
            width += this.style.extraWidth();
        }

        return width;
    }

    /**
     * A style draws in its own colour, so the canvas is told its colour may have changed; unstyled
     * text uses the current colour, anchored top-left.
     */
    public final void drawString(String text, int x, int y, Graphics graphics) {
        if (this.style != null) {
            this.style.drawString(text, x, y, graphics);
            canvas.colorDirty = true;
        } else {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
