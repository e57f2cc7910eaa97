/**
 * One entry of a SlotRow: a set of text frames shown one at a time over an icon drawn in two
 * halves. A wrapping item changes frame when its left or right half is pressed, while a
 * single-frame item only shows that it is selected. markDirty flags both the item and its row, and
 * drawFrame paints only after that and then clears the flag.
 */
final class SlotItem extends GameBase {
    SlotRow row;
    int rowIndex;
    Text frames[];
    int iconIds[];
    int frameCount;
    int frameIndex;
    boolean wraps;
    boolean loops;
    private boolean redrawPending;
    boolean selected;
    boolean leftHeld;
    boolean rightHeld;
    int iconWidth;
    int iconHeight;

    /**
     * A single-frame item. wraps stays false, so its row gives it one hit region unless another
     * item in the row wraps.
     */
    public SlotItem(Text text, int iconIds[]) {
        frameIndex = 0;
        frames = new Text[]{
                text
        };
        frameCount = 1;
        this.iconIds = iconIds;
    }

    /**
     * startFrame is the starting frame. iconIds needs at least two entries, since the second is
     * used while a half is held or selected.
     */
    public SlotItem(Text texts[], int iconIds[], boolean loops,
            int startFrame) {
        // frameIndex ends as startFrame, which drawFrame uses directly as an index, so it must lie
        // between 0 and texts.length - 1.
        frameIndex = 0;
        frames = texts;
        frameCount = frames.length;
        this.iconIds = iconIds;
        wraps = true;
        this.loops = loops;
        frameIndex = startFrame;
    }

    /**
     * Paints only after markDirty. A wrapping item reads rightArea, which its row always supplies.
     */
    public final void drawFrame(Bounds leftArea, Bounds rightArea) {
        if (redrawPending) {
            if (wraps) {
                int bgLeftId = 0;
                int bgRightId = 0;
                if (leftHeld)
                    bgLeftId++;
                if (rightHeld)
                    bgRightId++;
                canvas.drawSpriteTransformed(iconIds[bgLeftId], leftArea.originX,
                        leftArea.originY, 20, 2);
                canvas.drawSpriteTransformed(iconIds[bgRightId], rightArea.originX,
                        rightArea.originY, 20, 0);
            } else {
                int iconIdx = 0;
                if (selected)
                    iconIdx++;
                canvas.drawSpriteTransformed(iconIds[iconIdx], leftArea.originX,
                        leftArea.originY, 20, 2);
                canvas.drawSpriteTransformed(iconIds[iconIdx],
                        leftArea.originX + (iconWidth >> 1), leftArea.originY, 20, 0);
            }
            // The text is centred on the whole item: from the origin of leftArea to the extent of
            // rightArea when rightArea is given, otherwise within leftArea alone.
            int centerX;
            int centerY;
            if (rightArea != null) {
                centerX = ((rightArea.extentX + leftArea.originX) >> 1);
                centerY = ((rightArea.extentY + leftArea.originY) >> 1);
            } else {
                centerX = ((leftArea.extentX + leftArea.originX) >> 1);
                centerY = ((leftArea.extentY + leftArea.originY) >> 1);
            }
            canvas.drawTextAligned(frames[frameIndex], centerX, centerY, 3);
            redrawPending = false;
        }
    }

    public final void select() {
        markDirty();
        selected = true;
    }

    /**
     * Needs row, which addItem sets before its first call to this method.
     */
    public final void markDirty() {
        row.dirty = redrawPending = true;
    }

    /**
     * rowIndex is the item's first slot: the ten-frame volume item has rowIndex 2, so frame 9 is
     * slot 11.
     */
    public final int slotIndex() {
        return rowIndex + frameIndex;
    }
}
