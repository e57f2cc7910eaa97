/**
 * A text panel on a menu screen: the text wrapped inside area and, unless menuMode is set, a
 * button below it whose press is action 8, with text 45 as its caption.
 */
final class DialogBox extends Widget {
    /**
     * When true, the panel is text only: update never marks it dirty and paint draws no button.
     */
    boolean menuMode;
    private Text text;
    private TextRenderer textFont;
    private TextRenderer buttonFont;
    private int[] iconIds;
    private int[] transforms;
    private Bounds button;

    /**
     * Registers the button as the input area of action 8 on gameView. The button's height is that
     * of iconIds[0].
     */
    public DialogBox(Text text, TextRenderer textFont, TextRenderer buttonFont, Bounds area, int[] iconIds, int[] transforms, int padding, InputListener listener) {
        super(14);
        this.text = text;
        this.textFont = textFont;
        this.buttonFont = buttonFont;
        this.iconIds = iconIds;
        this.transforms = transforms;
        bounds = area;
        // The button spans twice this width: from half the width to the left of centre out to the
        // same distance on the right. With a half width of 240 and a sprite 60 wide, it covers 180
        // to 300.
        int width = canvas.getSpriteWidth(iconIds[0]);
        int top = area.extentY + padding;
        button = new Bounds(canvas.halfLogicalWidth - width, top, canvas.halfLogicalWidth + width, top + canvas.getSpriteHeight(iconIds[0]));
        gameView.addActions(new int[]{8}, new Bounds[]{button});
        dirty = true;
    }

    public final void update() {
        // Marks the panel dirty when bit 0 of action8History differs from the history shifted
        // right by one. For a two-bit history, 01 and 10 cause a repaint while 00 and 11 do not.
        if (!menuMode && (gameView.action8History & 1) != (gameView.action8History >> 1)) {
            dirty = true;
        }
    }

    public final void refresh() {
        dirty = true;
    }

    public final void paint() {
        // Nothing is redrawn until update or refresh sets dirty again, so paint costs nothing on
        // frames where the button did not change.
        if (!dirty) {
            return;
        }
        canvas.setTextStyle(textFont);
        Text[] lines = canvas.wrapText(text, bounds.extentX - bounds.originX);
        canvas.drawTextLines(lines, canvas.halfLogicalWidth, bounds.originY, 17, 0, lines.length);
        if (!menuMode) {
            // The low bit picks the images for both halves. When it is 0 the halves show iconIds 0
            // and 2, and when it is 1 they show iconIds 1 and 3, each with the transform at the
            // same index.
            int pressed = gameView.action8History & 1;
            canvas.drawSpriteTransformed(iconIds[pressed], button.originX, button.originY, 20, transforms[pressed]);
            canvas.drawSpriteTransformed(iconIds[2 + pressed], canvas.halfLogicalWidth, button.originY, 20, transforms[2 + pressed]);
            canvas.setTextStyle(buttonFont);
            // The caption is centred between the button's top and bottom edges.
            canvas.drawTextAligned(gameView.getText(45), canvas.halfLogicalWidth, (button.originY + button.extentY) >> 1, 3);
        }
        dirty = false;
    }
}
