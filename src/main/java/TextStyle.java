import javax.microedition.lcdui.Graphics;

/**
 * Plain coloured text with no extra size. Subclasses can add width or height through extraWidth
 * and extraHeight.
 */
class TextStyle extends GameBase {
    int fontStyle;
    int color;

    public TextStyle(int color) {
        this.color = color;
        // Selects column 0 of the TextRenderer font table.
        this.fontStyle = 0;
    }

    /**
     * Return extra width of this style
     * @return int
     */
    protected int extraWidth() {
        return 0;
    }

    /**
     * Return extra height of this style
     * @return int
     */
    protected int extraHeight() {
        return 0;
    }

    public void layout(Bounds bounds) {
    }

    public void drawString(String text, int x, int y, Graphics graphics) {
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
