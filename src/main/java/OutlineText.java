/*
 * Draws text with a drop shadow, a four-way outline and the main colour on top, and reports the
 * extra room this needs. The outline copies sit strokeWidth away up, down, left and right of the
 * main text at (x + strokeWidth, y + strokeWidth), and the shadow sits a further shadowOffset down
 * and right.
 */
import javax.microedition.lcdui.Graphics;

final class OutlineText extends TextStyle {
    private int strokeColor;
    private int strokeWidth;
    private int shadowColor;
    private int shadowOffset;

    public OutlineText(int width, int shadowOffset) {
        super(-1);
        this.strokeColor = -7077888;
        // A width of zero or less becomes 1, so the outline is at least one pixel.
        this.strokeWidth = width > 0 ? width : 1;
        this.shadowColor = -225761;
        this.shadowOffset = shadowOffset;
    }
    /**
     * One stroke width on each side of the text.
     */
    protected final int extraWidth() {
        return strokeWidth + strokeWidth;
    }
    protected final int extraHeight() {
        return strokeWidth + strokeWidth;
    }
    public final void layout(Bounds bounds) {
        bounds.originX -= strokeWidth;
        bounds.originY -= strokeWidth;
        bounds.extentX += strokeWidth;
        bounds.extentY += strokeWidth;
    }
    
    public final void drawString(String text, int x, int y, Graphics g) {
        g.setColor(shadowColor);
        g.drawString(text, x + strokeWidth + shadowOffset, y + strokeWidth + shadowOffset, Graphics.TOP | Graphics.LEFT);
        g.setColor(strokeColor);
        g.drawString(text, x + strokeWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + strokeWidth, y + strokeWidth + strokeWidth, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + strokeWidth - strokeWidth, y + strokeWidth, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + strokeWidth + strokeWidth, y + strokeWidth, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x + strokeWidth, y + strokeWidth, Graphics.TOP | Graphics.LEFT);
    }
}
