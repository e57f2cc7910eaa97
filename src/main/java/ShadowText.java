/*
 * Draws text with a one-colour outline: four copies in shadowColor offset by outlineWidth up,
 * down, left and right of the main text at (x + outlineWidth, y + outlineWidth), then the main
 * text in the inherited colour on top.
 */
import javax.microedition.lcdui.Graphics;

final class ShadowText extends TextStyle {
    private int shadowColor;
    private int outlineWidth;

    public ShadowText(int mainColor, int shadowColor, int outlineWidth) {
        super(mainColor);
        this.shadowColor = shadowColor;
        // Values of zero or less become 1, so the outline never vanishes.
        this.outlineWidth = outlineWidth > 0 ? outlineWidth : 1;
    }

    /**
     * One outline width on each side of the text.
     */
    protected final int extraWidth() {
        return outlineWidth + outlineWidth;
    }

    protected final int extraHeight() {
        return outlineWidth + outlineWidth;
    }

    public final void layout(Bounds bounds) {
        bounds.originX -= outlineWidth;
        bounds.originY -= outlineWidth;
        bounds.extentX += outlineWidth;
        bounds.extentY += outlineWidth;
    }

    public final void drawString(String text, int x, int y, Graphics g) {
        g.setColor(shadowColor);
        g.drawString(text, x + outlineWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + outlineWidth, y + outlineWidth + outlineWidth, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + outlineWidth - outlineWidth, y + outlineWidth, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + outlineWidth + outlineWidth, y + outlineWidth, Graphics.TOP | Graphics.LEFT);
        g.setColor(this.color);
        g.drawString(text, x + outlineWidth, y + outlineWidth, Graphics.TOP | Graphics.LEFT);
    }
}
