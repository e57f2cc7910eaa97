/*
 * Renders sprites, filled rectangles, lines and text for a game onto either the view's screen
 * Graphics or a mutable slot image, placing a fixed 360x640 logical area at the center of the
 * canvas and filling the margins around it. Images live in numbered slots; a slot holds its own
 * image or maps to one cell of a two-frame sheet, which the draw methods cut out by clipping or
 * with drawRegion. initLayout must run first: it waits for the view to show, computes the margins
 * and binds the screen through beginFrame. Draw calls share cached clip, color and font state,
 * re-applied when marked dirty, and set a static flag that flushIfDirty uses to flush the screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteCanvas extends GameBase {
    /**
     * Font style used only by drawMessage, separate from the style chosen through setTextStyle.
     */
    private TextRenderer defaultStyle = new TextRenderer();
    /**
     * Canvas size in the logical orientation: equal to the view size when orientations match,
     * swapped otherwise (see onSizeChanged).
     */
    int canvasWidth;
    private int canvasHeight;
    private int reportedWidth;
    private int reportedHeight;
    /**
     * True when the view's landscape or portrait shape equals that of the logical area; a square
     * view counts as portrait.
     */
    public boolean orientationMatches;
    /**
     * Set to 2 on each orientation match in onSizeChanged; a mismatch leaves it unchanged.
     */
    public int orientationState;
    /**
     * Margins between the canvas edges and the centered logical area, computed once in initLayout;
     * offsetLeft and offsetTop are also the screen translation. They go negative when the canvas
     * is smaller than the logical area.
     */
    int offsetTop;
    private int offsetBottom;
    int offsetLeft;
    private int offsetRight;
    /**
     * True when any margin is nonzero; together with clipping it makes applyClip confine screen
     * drawing to the logical area.
     */
    boolean hasOffsets;
    /**
     * Stays false until initLayout has computed the margins, so acquireGraphics does not translate
     * with unset offsets.
     */
    private boolean canvasReady;
    public int designWidth;
    public int designHeight;
    /**
     * Field initializers run in order, so with these values halfLogicalWidth is 180,
     * halfLogicalHeight 320 and logicalLandscape false.
     */
    public int logicalWidth = 360;
    public int logicalHeight = 640;
    public int cellSize = 16;
    public int halfLogicalWidth = this.logicalWidth >> 1;
    public int halfLogicalHeight = logicalHeight >> 1;
    private boolean logicalLandscape = this.logicalWidth > logicalHeight;
    public double scale;
    private double scaleX;
    private double scaleY;
    /**
     * Fraction used by scaleWidth; the constructor's 1/1 makes it return its input.
     */
    public int ratioNumerator;
    public int ratioDenominator;
    /**
     * Integer forms of the axis ratios, so scaleX(int) and scaleY(int) can multiply before
     * dividing without going through doubles.
     */
    private int xNumerator;
    private int xDenominator;
    private int yNumerator;
    private int yDenominator;
    public boolean fullScreen;
    /**
     * Sizes of the slot arrays and of the sheet arrays, fixed in the constructor.
     */
    private int imageCapacity;
    private int spriteCapacity;
    /**
     * Screen Graphics cached by acquireGraphics; stays null until the canvas is ready and the view
     * returns one.
     */
    private Graphics screenGraphics;
    /**
     * Graphics that drawing goes to: the screen after beginFrame, or a slot image after
     * beginImageTarget. Methods that use it return without effect while it is null.
     */
    Graphics drawTarget;
    /**
     * True for screen drawing, where it turns on the margin clip and makes each draw request a
     * flush; false for image targets.
     */
    private boolean clipping;
    private int targetWidth;
    private int targetHeight;
    /**
     * Last color passed to setColor, kept with its high byte so applyColor can re-send it after
     * other code changed the Graphics color.
     */
    private int colorValue;
    protected boolean colorDirty;
    /**
     * Slot drawn as a background tile by fillArea; -1 means a plain color fill.
     */
    public int tileImage;
    /**
     * Static so flushIfDirty can read it without an instance; set by draws while clipping is on,
     * by drawMessage and by drawLetterbox, and cleared after a flush.
     */
    private static boolean repaintNeeded;
    public TextRenderer currentStyle;
    /**
     * Set whenever the target changes or drawMessage changed the font, so setTextStyle and
     * drawText send the font again.
     */
    private boolean fontDirty;
    /**
     * Cached clip in both corner and size form; draw methods narrow the Graphics clip for a moment
     * and restore it from these values.
     */
    private int clipX;
    private int clipY;
    private int clipRight;
    private int clipBottom;
    private int clipWidth;
    private int clipHeight;
    /**
     * Indexed by slot. A slot holds its own image with cached size, or spriteIndex gives a sheet
     * number and spriteOffsetX/Y the cell's place in that sheet; -1 in spriteIndex means no sheet.
     */
    Image[] images;
    private int[] imageWidths;
    private int[] imageHeights;
    private int[] spriteIndex;
    private int[] spriteOffsetX;
    private int[] spriteOffsetY;
    /**
     * Next sheet number to hand out; grows by one per newly mapped sheet and never shrinks, even
     * after releaseImage.
     */
    private int sheetCount;
    private Image[] sheets;
    private int[] sheetCellWidths;
    private int[] sheetCellHeights;

    /**
     * Until this is called xDenominator is 0, so scaleX(int) throws ArithmeticException from the
     * integer division.
     */
    final void setScaleX(int numerator, int denominator) {
        this.scaleX = (double) numerator / denominator;
        this.xNumerator = numerator;
        this.xDenominator = denominator;
    }

    /**
     * scaleLength uses the double form, scaleY(int) the integer fraction.
     */
    final void setScaleY(int numerator, int denominator) {
        this.scaleY = (double) numerator / denominator;
        yNumerator = numerator;
        this.yDenominator = denominator;
    }

    /**
     * Every slot starts empty and unmapped; the screen Graphics is bound later by initLayout.
     */
    public SpriteCanvas() {
        scale = 1.0;
        ratioNumerator = 1;
        ratioDenominator = 1;
        imageCapacity = 1000;
        spriteCapacity = 100;
        screenGraphics = null;
        drawTarget = null;
        tileImage = -1;
        currentStyle = null;
        images = new Image[imageCapacity];
        imageWidths = new int[imageCapacity];
        imageHeights = new int[imageCapacity];
        spriteIndex = new int[imageCapacity];
        spriteOffsetX = new int[imageCapacity];
        spriteOffsetY = new int[imageCapacity];
        sheetCount = 0;
        sheets = new Image[spriteCapacity];
        sheetCellWidths = new int[spriteCapacity];
        sheetCellHeights = new int[spriteCapacity];
        for (int index = 0; index < spriteIndex.length; index++) {
            spriteIndex[index] = -1;
        }
    }

    /**
     * Blocks, polling every 20 ms, until the view is shown so its size is real, then centers the
     * logical area. Example: a 480x800 canvas gives offsetTop (800 - 640) >> 1 = 80, offsetBottom
     * 80, offsetLeft 60 and offsetRight 60; an odd gap of 161 gives 80 above and 81 below.
     */
    protected final void initLayout() {
        designWidth = 480;
        designHeight = 800;
        fullScreen = true;
        while (!gameView.isShown()) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
        }
        // canvasReady is still false here, so onSizeChanged only records the size and pauses or
        // resumes without touching graphics.
        onSizeChanged(gameView.getWidth(), gameView.getHeight());
        // Subtraction binds tighter than the shift, so the whole gap is halved; for a negative gap
        // the arithmetic shift rounds down, e.g. -5 gives -3 and the bottom gets -2.
        offsetTop = canvasHeight - logicalHeight >> 1;
        offsetBottom = canvasHeight - logicalHeight - offsetTop;
        offsetLeft = canvasWidth - logicalWidth >> 1;
        offsetRight = canvasWidth - logicalWidth - offsetLeft;
        hasOffsets = offsetTop != 0 | offsetBottom != 0 | offsetLeft != 0 | offsetRight != 0;
        // Set before beginFrame so acquireGraphics, called from it, fetches and translates the
        // screen Graphics.
        this.canvasReady = true;
        beginFrame();
    }

    /**
     * Translates by the difference from the current translation, so the result is exactly
     * (offsetLeft, offsetTop) however often it runs and logical (0, 0) lands at the top-left of
     * the centered area. While canvasReady is false it returns the cached value, possibly null.
     */
    protected final Graphics acquireGraphics() {
        if (canvasReady) {
            screenGraphics = gameView.getGraphics();
            if (screenGraphics != null) {
                screenGraphics.translate(offsetLeft - screenGraphics.getTranslateX(), offsetTop - screenGraphics.getTranslateY());
            }
        }
        return screenGraphics;
    }

    /**
     * Resets translation and clip to the whole view, fills it, and wraps the text to three
     * quarters of the view width, e.g. 360 pixels on a 480-wide view.
     */
    protected final void drawMessage(Text message) {
        Graphics graphics = this.drawTarget;
        if (graphics != null) {
            int width = gameView.getWidth();
            int height = gameView.getHeight();
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, width, height);
            graphics.setColor(3162208);
            graphics.fillRect(0, 0, width, height);
            Text[] lines = message.wrapLines(width * 6 >> 3, defaultStyle);
            graphics.setFont(defaultStyle.font);
            int lineHeight = defaultStyle.height + 2;
            int centerX = width >> 1;
            // Centers the block vertically: 3 lines of 20 pixels (style height plus 2) on an
            // 800-high view start at (800 - 60) >> 1 = 370.
            int y = height - lines.length * lineHeight >> 1;
            int index = 0;
            // Each line is drawn with a black outline, then in white on top.
            while (index < lines.length) {
                String line = lines[index].getValue();
                graphics.setColor(0);
                graphics.drawString(line, centerX + 2, y, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(line, centerX - 2, y, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(line, centerX, y + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(line, centerX, y - 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.drawString(line, centerX, y, Graphics.HCENTER | Graphics.TOP);
                index++;
                y += lineHeight;
            }
            // Font, color, translation and clip were all changed above, so the logical translation
            // and cached clip are restored and font and color are marked for reapplying.
            repaintNeeded = true;
            graphics.translate(offsetLeft - graphics.getTranslateX(), offsetTop - graphics.getTranslateY());
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            fontDirty = true;
            colorDirty = true;
        }
    }

    /**
     * A null target is ignored and the previous one stays. The new target's clip is cached and its
     * font and color are treated as unknown.
     */
    protected final void setTarget(Graphics target) {
        if (target != null) {
            this.drawTarget = target;
            clipX = this.drawTarget.getClipX();
            clipY = this.drawTarget.getClipY();
            clipWidth = this.drawTarget.getClipWidth();
            clipHeight = this.drawTarget.getClipHeight();
            clipRight = clipX + clipWidth;
            clipBottom = clipY + clipHeight;
            fontDirty = true;
            colorDirty = true;
        }
    }

    /**
     * Multiplies before dividing to keep precision, e.g. with 3/4 a value of 10 gives 30 / 4 = 7;
     * large values can overflow int.
     */
    public final int scaleWidth(int value) {
        return value * ratioNumerator / ratioDenominator;
    }

    public final int scaleX(int value) {
        return value * xNumerator / xDenominator;
    }

    public final int scaleY(int value) {
        return value * yNumerator / yDenominator;
    }

    public final double scaleLength(double value) {
        return value * scaleY;
    }

    /**
     * Precondition: the slot holds an image or is mapped to a sheet; an empty unmapped slot reads
     * index -1 from the sheet arrays and throws.
     */
    public final void drawSprite(int index, int x, int y) {
        if (drawTarget != null) {
            applyClip();
            if (images[index] != null) {
                drawTarget.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // The whole sheet is drawn shifted by the cell's offset under a one-cell clip.
                // Example: slot index + 1 of a 64x32 sheet drawn at (100, 50) clips to (100, 50,
                // 32, 32) and draws the sheet at (68, 50).
                int sheet = spriteIndex[index];
                drawTarget.clipRect(x, y, sheetCellWidths[sheet], sheetCellHeights[sheet]);
                drawTarget.drawImage(sheets[sheet], x - spriteOffsetX[index], y - spriteOffsetY[index], Graphics.TOP | Graphics.LEFT);
                drawTarget.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Here only screen drawing, with clipping true, requests a flush; drawing into a slot
            // image does not.
            repaintNeeded |= clipping;
        }
    }

    /**
     * clipRect intersects with the current clip, keeping screen drawing out of the margins; the
     * cached clip fields are not changed.
     */
    private void applyClip() {
        if (clipping && hasOffsets && drawTarget != null) {
            drawTarget.clipRect(0, 0, logicalWidth, logicalHeight);
        }
    }

    public final void drawSpriteAligned(int index, int x, int y, int anchor) {
        if (drawTarget != null) {
            applyClip();
            if (images[index] != null) {
                drawTarget.drawImage(images[index], x, y, anchor);
            } else {
                int sheet = spriteIndex[index];
                int cellWidth = sheetCellWidths[sheet];
                int cellHeight = sheetCellHeights[sheet];
                // Cases are sums of Graphics anchor constants and fall through: 3
                // (HCENTER|VCENTER) moves x by half the cell width and then, via 6, y by half the
                // height; 40 (RIGHT|BOTTOM) moves x by the width then y via 36. A 32x32 cell
                // anchored 3 at (100, 100) starts at (84, 84). Other anchors are taken as
                // top-left.
                switch (anchor) {
                    case 3:
                        x -= cellWidth >> 1;
                    case 6:
                        y -= cellHeight >> 1;
                        break;
                    case 17:
                        x -= cellWidth >> 1;
                        break;
                    case 24:
                        x -= cellWidth;
                        break;
                    case 40:
                        x -= cellWidth;
                    case 36:
                        y -= cellHeight;
                        break;
                    default:
                        break;
                }
                drawTarget.clipRect(x, y, cellWidth, cellHeight);
                drawTarget.drawImage(sheets[sheet], x - spriteOffsetX[index], y - spriteOffsetY[index], Graphics.TOP | Graphics.LEFT);
                drawTarget.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            repaintNeeded |= clipping;
        }
    }

    /**
     * Transform 0 is the identity and takes the clipping path. Otherwise drawRegion cuts the cell
     * out of the sheet directly and applies the anchor to the transformed region, so no cell clip
     * is needed.
     */
    public final void drawSpriteTransformed(int index, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            drawSpriteAligned(index, x, y, anchor);
            return;
        }
        if (drawTarget != null) {
            applyClip();
            if (images[index] != null) {
                drawTarget.drawRegion(images[index], 0, 0, imageWidths[index], imageHeights[index], transform, x, y, anchor);
            } else {
                int sheet = spriteIndex[index];
                drawTarget.drawRegion(sheets[sheet], spriteOffsetX[index], spriteOffsetY[index], sheetCellWidths[sheet], sheetCellHeights[sheet], transform, x, y, anchor);
            }
            repaintNeeded |= clipping;
        }
    }

    /**
     * The source region always starts at y 0 of a standalone image; a sheet-mapped slot draws
     * nothing here but still requests a flush.
     */
    public final void drawImageRegion(int index, int srcX, int srcWidth, int srcHeight, int transform, int x, int y, int anchor) {
        if (drawTarget != null) {
            applyClip();
            if (images[index] != null) {
                drawTarget.drawRegion(images[index], srcX, 0, srcWidth, srcHeight, transform, x, y, anchor);
            }
            repaintNeeded |= clipping;
        }
    }

    /**
     * A mapped slot reports its cell size; otherwise the cached image size, which is 0 for a slot
     * never loaded.
     */
    public final int getSpriteWidth(int index) {
        if (spriteIndex[index] >= 0) {
            return sheetCellWidths[spriteIndex[index]];
        }
        return imageWidths[index];
    }

    public final int getSpriteHeight(int index) {
        if (spriteIndex[index] >= 0) {
            return sheetCellHeights[spriteIndex[index]];
        }
        return imageHeights[index];
    }

    /**
     * Binds the screen as target with the margin clip on and the clip reset to the logical area;
     * while no screen Graphics can be had, nothing changes.
     */
    public final void beginFrame() {
        if (screenGraphics == null) {
            acquireGraphics();
        }
        if (screenGraphics != null) {
            clipping = true;
            targetWidth = logicalWidth;
            targetHeight = logicalHeight;
            setTarget(screenGraphics);
            resetClipToTarget();
        }
    }

    /**
     * Returns false for an empty slot and for any exception, such as getGraphics refusing an
     * immutable image, leaving the previous target in place; images from createImage qualify.
     */
    public final boolean beginImageTarget(int index) {
        try {
            if (images[index] == null) {
                return false;
            }
            Graphics graphics = images[index].getGraphics();
            clipping = false;
            targetWidth = images[index].getWidth();
            targetHeight = images[index].getHeight();
            setTarget(graphics);
            resetClipToTarget();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void applyColor() {
        if (colorDirty) {
            setColor(colorValue);
        }
    }

    /**
     * Without a target the call is dropped and colorValue is not updated.
     */
    public final void setColor(int color) {
        if (drawTarget != null) {
            drawTarget.setColor(color & 0xffffff);
            colorValue = color;
            colorDirty = false;
        }
    }

    /**
     * Takes two corners, not a size: (10, 20, 50, 60) fills a 40x40 rectangle at (10, 20); a zero
     * or negative extent fills nothing.
     */
    public final void fillRect(int x1, int y1, int x2, int y2) {
        if (drawTarget != null) {
            applyClip();
            applyColor();
            drawTarget.fillRect(x1, y1, x2 - x1, y2 - y1);
            repaintNeeded |= clipping;
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        if (drawTarget != null) {
            applyClip();
            applyColor();
            drawTarget.drawLine(x1, y1, x2, y2);
            repaintNeeded |= clipping;
        }
    }

    public final void clearTileImage() {
        tileImage = -1;
    }

    /**
     * Fills rather than outlines, taking extentX and extentY as the far corner.
     */
    public final void drawRect(Bounds rect) {
        fillArea(rect.originX, rect.originY, rect.extentX, rect.extentY);
    }

    /**
     * The area clip stays on while the tile is drawn, so only the part of the column inside it
     * appears; afterwards the cached clip is restored.
     */
    public final void fillArea(int x1, int y1, int x2, int y2) {
        if (drawTarget != null) {
            drawTarget.clipRect(x1, y1, x2 - x1, y2 - y1);
            if (tileImage >= 0) {
                // Tiles one column at x 0 down to the logical height; the tile slot's height must
                // be above 0 or this loop never ends.
                int spriteHeight = getSpriteHeight(tileImage);
                for (int y = 0; y < logicalHeight; y += spriteHeight) {
                    drawSprite(tileImage, 0, y);
                }
            } else {
                fillRect(x1, y1, x2, y2);
            }
            drawTarget.setClip(clipX, clipY, clipWidth, clipHeight);
            repaintNeeded |= clipping;
        }
    }

    public final void fillScreen() {
        fillArea(0, 0, logicalWidth, logicalHeight);
    }

    /**
     * Works on a fresh view Graphics in canvas coordinates, filling each positive margin, then
     * restores the logical translation. The Graphics color changed, so colorDirty makes the next
     * draw set it again.
     */
    protected final void drawLetterbox() {
        if (offsetLeft > 0 || offsetRight > 0 || offsetTop > 0 || offsetBottom > 0) {
            Graphics target = gameView.getGraphics();
            target.translate(-target.getTranslateX(), -target.getTranslateY());
            target.setClip(0, 0, canvasWidth, canvasHeight);
            target.setColor(-16777216);
            if (offsetLeft > 0) {
                target.fillRect(0, 0, offsetLeft, canvasHeight);
            }
            if (offsetRight > 0) {
                target.fillRect(canvasWidth - offsetRight, 0, offsetRight, canvasHeight);
            }
            if (offsetTop > 0) {
                target.fillRect(0, 0, canvasWidth, offsetTop);
            }
            if (offsetBottom > 0) {
                target.fillRect(0, canvasHeight - offsetBottom, canvasWidth, offsetBottom);
            }
            target.translate(offsetLeft - target.getTranslateX(), offsetTop - target.getTranslateY());
            colorDirty = true;
            repaintNeeded = true;
        }
    }

    /**
     * While the view is hidden the flag stays set, so the first call after it is shown again
     * flushes.
     */
    public static void flushIfDirty() {
        if (repaintNeeded && gameView.isShown()) {
            gameView.flushGraphics();
            repaintNeeded = false;
        }
    }

    /**
     * Ignored without a target, so the style is not even recorded. The font is sent only on a
     * style change or after fontDirty was set.
     */
    public final void setTextStyle(TextRenderer style) {
        if (drawTarget != null) {
            if (this.currentStyle != style) {
                this.currentStyle = style;
                fontDirty = true;
            }
            if (fontDirty) {
                drawTarget.setFont(this.currentStyle.font);
                fontDirty = false;
            }
        }
    }

    /**
     * Delegates to currentStyle, which must have been set through setTextStyle first.
     */
    public final int measureText(Text text) {
        return currentStyle.stringWidth(text);
    }

    public final Text[] wrapText(Text text, int width) {
        return text.wrap(width, currentStyle);
    }

    /**
     * Takes corners; the cached values become the clip each draw method restores after narrowing
     * it.
     */
    public final void setClipRect(int x1, int y1, int x2, int y2) {
        if (drawTarget != null) {
            clipX = x1;
            clipY = y1;
            clipRight = x2;
            clipBottom = y2;
            clipWidth = x2 - x1;
            clipHeight = y2 - y1;
            drawTarget.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void resetClipToTarget() {
        setClipRect(0, 0, targetWidth, targetHeight);
    }

    /**
     * Does nothing for null text or with no style. It sends the font while fontDirty is set but
     * leaves the flag set.
     */
    public final void drawText(Text text, int x, int y) {
        if (drawTarget != null && text != null && currentStyle != null) {
            applyClip();
            if (fontDirty) {
                drawTarget.setFont(currentStyle.font);
            }
            currentStyle.drawString(text.getValue(), x, y, drawTarget);
            repaintNeeded |= clipping;
        }
    }

    /**
     * Turns the anchor into a top-left position, falling through like drawSpriteAligned: 3 shifts
     * y by half the line height and then, via 17, x by half the width; 10 shifts x by the width
     * then y via 6. Text 100 wide and 20 high anchored 3 at (180, 320) starts at (130, 310).
     */
    public final void drawTextAligned(Text text, int x, int y, int anchor) {
        switch (anchor) {
            case 3:
                y -= currentStyle.height >> 1;
            case 17:
                x -= currentStyle.stringWidth(text) >> 1;
                break;
            case 10:
                x -= currentStyle.stringWidth(text);
            case 6:
                y -= currentStyle.height >> 1;
                break;
            case 40:
                y -= currentStyle.height;
            case 24:
                x -= currentStyle.stringWidth(text);
                break;
            case 33:
                x -= currentStyle.stringWidth(text) >> 1;
            case 36:
                y -= currentStyle.height;
                break;
            default:
                break;
        }
        drawText(text, x, y);
    }

    /**
     * count works as an exclusive end index, capped at lines.length; lines from start are drawn
     * one line height apart.
     */
    public final void drawTextLines(Text[] lines, int x, int y, int anchor, int start, int count) {
        int end = count > lines.length ? lines.length : count;
        switch (anchor) {
            case 3:
            case 6:
            case 10:
                // The shift binds after the subtraction, so the block moves up by half its line
                // count rounded down. Three 20-high lines anchored 6 at y 300 start at 280, giving
                // centers 280, 300 and 320.
                y -= currentStyle.height * (end - start >> 1);
                break;
            case 33:
            case 36:
            case 40:
                y -= currentStyle.height * (end - start);
                break;
            default:
                break;
        }
        while (start < end) {
            drawTextAligned(lines[start], x, y, anchor);
            start++;
            y += currentStyle.height;
        }
    }

    /**
     * Only IOException triggers a retry; after three failures a generic Exception is raised, and
     * rethrow passes every Throwable on without wrapping.
     */
    private static Image loadImage(int resId) {
        try {
            String path = ImageNames.getImagePath(resId);
            Image image = null;
            // Retry a few times, collecting garbage after each failed load.
            for (int attempt = 0; attempt < 3 && image == null; attempt++) {
                try {
                    image = Image.createImage(path);
                } catch (IOException e) {
                    System.gc();
                }
            }
            if (image == null) {
                throw new Exception();
            }
            return image;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Only standalone images count; a slot mapped to a sheet returns false.
     */
    public final boolean hasImage(int index) {
        return images[index] != null;
    }

    /**
     * An already filled slot is kept and reported as loaded; on failure the slot stays empty and
     * false is returned.
     */
    public final boolean loadImageSlot(int index, int resId) {
        try {
            if (images[index] == null) {
                images[index] = loadImage(resId);
                imageWidths[index] = images[index].getWidth();
                imageHeights[index] = images[index].getHeight();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The sheet holds two frames side by side, mapped to slots index and index + 1.
    public final boolean loadSpriteSheet(int index, int resId) {
        try {
            int sheet;
            // A released sheet is reloaded under the same number; only an unmapped slot takes a
            // new number, once its image has loaded. For example, a 64x32 sheet gives 32x32
            // cells, with slot index at x offset 0 and index + 1 at x offset 32.
            if ((sheet = spriteIndex[index]) < 0) {
                sheet = sheetCount;
            } else if (sheets[sheet] != null) {
                return true;
            }
            // A failed load throws here, before sheetCount or any mapping changes, so the catch
            // returns false with state unchanged.
            sheets[sheet] = loadImage(resId);
            if (sheet == sheetCount) {
                sheetCount++;
            }
            sheetCellWidths[sheet] = sheets[sheet].getWidth() / 2;
            sheetCellHeights[sheet] = sheets[sheet].getHeight();
            for (int part = 0; part < 2; part++) {
                int frame = index + part;
                spriteIndex[frame] = sheet;
                spriteOffsetX[frame] = sheetCellWidths[sheet] * part;
                spriteOffsetY[frame] = 0;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The sheet holds two frames stacked vertically, mapped to slots 5 and 6.
    public final boolean loadDefaultSheet() {
        try {
            int sheet;
            if ((sheet = spriteIndex[5]) < 0) {
                sheet = sheetCount;
            } else if (sheets[sheet] != null) {
                return true;
            }
            sheets[sheet] = loadImage(2130706544);
            if (sheet == sheetCount) {
                sheetCount++;
            }
            // Unlike loadSpriteSheet, cells are full width and half height: a 40x80 sheet gives
            // 40x40 cells, with slot 6 at y offset 40.
            sheetCellWidths[sheet] = sheets[sheet].getWidth();
            sheetCellHeights[sheet] = sheets[sheet].getHeight() / 2;
            for (int part = 0; part < 2; part++) {
                int frame = part + 5;
                spriteIndex[frame] = sheet;
                spriteOffsetX[frame] = 0;
                spriteOffsetY[frame] = sheetCellHeights[sheet] * part;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives the slot a blank mutable image that beginImageTarget can draw into, and unmaps it from
     * any sheet without releasing the sheet. A non-positive size makes Image.createImage throw, so
     * false is returned.
     */
    public final boolean createImage(int index, int width, int height) {
        try {
            images[index] = Image.createImage(width, height);
            imageWidths[index] = width;
            imageHeights[index] = height;
            spriteIndex[index] = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the slot's image and, if mapped, the sheet image shared with its sibling slot. The
     * mapping and sheet number stay, so the sheet loaders reload into the same number.
     */
    public final void releaseImage(int index) {
        images[index] = null;
        int sheet;
        if ((sheet = spriteIndex[index]) >= 0) {
            sheets[sheet] = null;
        }
    }

    /**
     * Example: with the portrait 360x640 logical area, a reported 800x480 view mismatches and the
     * canvas becomes 480x800; a 500x500 view counts as portrait and matches.
     */
    protected final void onSizeChanged(int width, int height) {
        reportedWidth = width;
        reportedHeight = height;
        orientationMatches = reportedWidth > reportedHeight == logicalLandscape;
        if (orientationMatches) {
            canvasWidth = reportedWidth;
            canvasHeight = reportedHeight;
            if (canvasReady) {
                // After initLayout the screen Graphics is fetched again, rebound, and the margins
                // repainted for the new view.
                setTarget(acquireGraphics());
                drawLetterbox();
            }
            // Unless the game is paused, the sound and the screen resume on a matching shape, and
            // pause on a mismatch.
            if (!gameView.paused) {
                if (scheduler != null) {
                    scheduler.resume();
                }
                if (gameView.engine != null) {
                    gameView.engine.resume();
                }
            }
            orientationState = 2;
            return;
        }
        // On a mismatch width and height are swapped so the canvas keeps the logical orientation.
        canvasWidth = reportedHeight;
        canvasHeight = reportedWidth;
        if (canvasReady) {
            setTarget(acquireGraphics());
        }
        if (!gameView.paused) {
            if (scheduler != null) {
                scheduler.pause();
            }
            if (gameView.engine != null) {
                gameView.engine.pause();
            }
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, leaves unchanged; the
     * RuntimeException return type lets callers write throw rethrow(e) to end a path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
