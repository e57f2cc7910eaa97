import java.util.Vector;

/**
 * Lays out and runs a vertical column of SlotItems centred on centerX within the span from top to
 * bottom. layout sizes every item by the first one and spaces them through the span; when they do
 * not fit, it shows a window of visibleCount items between two scroll arrows. It registers one hit
 * region per item, or two halves per item when any item wraps, plus the arrows. update reads the
 * history of those regions each frame, changes frames or scrolls, and calls the listener; paint
 * redraws only dirty items and arrows.
 */
final class SlotRow extends Widget {
    /**
     * Slot number given to the next added item; layout overwrites it with the selected index.
     */
    private int nextSlot;
    private int centerX;
    private int spanLength;
    private int firstVisible;
    private int visibleCount;
    /**
     * Total height the items take, or the whole span when arrows are shown; MainMenuScreen sizes
     * its grid from it.
     */
    int stepSpacing;
    /**
     * Positions of the two arrows in hitRegions, placed after all item regions.
     */
    private int downArrowRegion;
    private int upArrowRegion;
    private boolean wrapItems;
    private boolean hasArrows;
    private boolean downArrowHeld;
    private boolean upArrowHeld;
    private boolean upArrowDirty;
    private boolean downArrowDirty;
    private int itemCount;
    private InputListener listener;
    private Vector items;
    private TextRenderer font;
    private int[] arrowIds;
    /**
     * Index returned by addActions for region 0; the state of region k is
     * extraActionHistory[hitRegionBase + k].
     */
    private int hitRegionBase;
    private Bounds[] hitRegions;
    private int[] arrowTransforms;
    private int iconPadding;

    /**
     * top and bottom are the ends of the span the row may occupy.
     */
    public SlotRow(int id, int centerX, int top, int bottom, TextRenderer font, int[] arrowIds, int[] arrowTransforms, int iconPadding, InputListener listener) {
        // originY and extentY start as top and bottom; layout later sets the x extent and moves
        // extentY to where the items end.
        super(id);
        nextSlot = 0;
        items = new Vector();
        bounds = new Bounds();
        bounds.originY = top;
        bounds.extentY = bottom;
        this.centerX = centerX;
        spanLength = bottom - top;
        this.font = font;
        this.arrowIds = arrowIds;
        this.arrowTransforms = arrowTransforms;
        this.iconPadding = iconPadding;
        this.listener = listener;
    }

    public final void addItem(SlotItem item) {
        item.row = this;
        item.rowIndex = nextSlot;
        // An item is drawn as two halves of iconIds[0], hence twice the sprite width.
        item.iconWidth = canvas.getSpriteWidth(item.iconIds[0]) << 1;
        item.iconHeight = canvas.getSpriteHeight(item.iconIds[0]);
        // Text is wrapped to 14/16 of the item's width and only the first line is kept; a width of
        // 200 allows 175.
        int wrapWidth = (item.iconWidth * 14) >> 4;
        for (int frame = 0; frame < item.frames.length; frame++)
            item.frames[frame] = item.frames[frame].wrap(wrapWidth, font)[0];

        // Slots are numbered one per frame across the items in order: items of 2, 10 and 1 frames
        // start at slots 0, 2 and 12.
        nextSlot += item.frameCount;
        items.addElement(item);
        itemCount++;
        wrapItems |= item.wraps;
        item.markDirty();
    }

    public final void layout(int selected) {
        // All items are sized by the first one, so layout needs at least one item and covers only
        // the items already added.
        SlotItem item = (SlotItem) items.elementAt(0);
        int itemWidth = item.iconWidth;
        int itemHeight = item.iconHeight;
        spanLength = Math.max(spanLength, itemHeight);
        bounds.originX = centerX - (itemWidth >> 1);
        bounds.extentX = bounds.originX + itemWidth;
        visibleCount = itemCount;
        int totalHeight = 0;
        int step = 0;
        if (itemCount > 1) {
            // Items are spread evenly through the span but never closer than itemHeight + 2. A
            // span of 480, a height of 60 and three items give step 210 and a total of 480.
            step = Math.max((spanLength - itemHeight) / (itemCount - 1), itemHeight + 2);
            totalHeight = itemHeight + step * (itemCount - 1);
            stepSpacing = totalHeight;
        }
        int arrowWidth = 0;
        int arrowHeight = 0;
        // Not all items fit: show only part of them between two scroll arrows.
        if (itemCount > 1 && totalHeight > spanLength && arrowIds != null) {
            downArrowDirty = upArrowDirty = hasArrows = true;
            arrowWidth = canvas.getSpriteWidth(arrowIds[0]);
            arrowHeight = canvas.getSpriteHeight(arrowIds[0]);
            stepSpacing = spanLength;
            // available is the span minus an arrow and its padding at each end. With span 200,
            // height 60, five items at step 62 (total 308), arrows 20 tall and padding 10,
            // available is 140 and visibleCount drops by 1 + 167 / 62 = 3, to 2, with a new step
            // of 80.
            int available = spanLength - (arrowHeight + iconPadding << 1);
            if (step > 0)
                visibleCount -= 1 + (totalHeight - available - 1) / step;
            bounds.originY += arrowHeight + iconPadding;
            if (visibleCount > 1) {
                step = (available - itemHeight) / (visibleCount - 1);
            } else {
                visibleCount = 1;
                // A single visible item is centred in the available space, which then shrinks to
                // that item's height.
                bounds.originY += available - itemHeight >> 1;
                available = itemHeight;
            }
            bounds.extentY = bounds.originY + available;
            // The window is centred on selected and clamped to the list: with five items, two
            // visible and selected 4, firstVisible is min(max(3, 0), 3) = 3.
            firstVisible = Math.min(Math.max(selected - (visibleCount >> 1), 0), itemCount - visibleCount);
        } else {
            bounds.extentY = bounds.originY + stepSpacing;
        }
        int regionCount = visibleCount;
        // A wrapping row needs a left region and a right region for every visible item.
        if (wrapItems)
            regionCount += regionCount;
        if (hasArrows)
            regionCount += 2;
        hitRegions = new Bounds[regionCount];
        int[] regionIds = new int[regionCount];
        int region = 0;
        int y = bounds.originY;
        do {
            if (!wrapItems) {
                hitRegions[region] = new Bounds(bounds.originX, y, bounds.extentX, y + itemHeight);
                // Each action id is the region index plus 19.
                regionIds[region] = region + 19;
                region++;
                if (region >= visibleCount)
                    break;
            } else {
                hitRegions[region] = new Bounds(bounds.originX, y, centerX, y + itemHeight);
                regionIds[region] = region + 19;
                region++;
                hitRegions[region] = new Bounds(centerX, y, bounds.extentX, y + itemHeight);
                regionIds[region] = region + 19;
                region++;
                // region counts halves here, so region >> 1 is the number of items placed so far.
                if (region >> 1 >= visibleCount)
                    break;
            }
            y += step;
        } while (true);
        // The up arrow sits above the items and the down arrow below. upArrowRegion and downArrowRegion
        // record their places in hitRegions.
        if (hasArrows) {
            upArrowRegion = region;
            hitRegions[region] = new Bounds(centerX - (arrowWidth >> 1), bounds.originY - arrowHeight - iconPadding, centerX + (arrowWidth >> 1), bounds.originY);
            regionIds[region] = region + 19;
            region++;
            downArrowRegion = region;
            hitRegions[region] = new Bounds(centerX - (arrowWidth >> 1), bounds.extentY + iconPadding, centerX + (arrowWidth >> 1), bounds.extentY + iconPadding + arrowHeight);
            regionIds[region] = region + 19;
        }
        nextSlot = selected;
        hitRegionBase = gameView.addActions(regionIds, hitRegions);
    }

    public final void update() {
        if (!active)
            return;
        int itemIndex = 0,
                rightRegion = 0;
        for (int i = 0; i < visibleCount; i++) {
            // Visible position i maps to item (firstVisible + i) modulo itemCount, so the window
            // wraps around the end of the list.
            itemIndex = (i + firstVisible) % itemCount;
            SlotItem item = (SlotItem) items.elementAt(itemIndex);
            if (wrapItems) {
                // Region 2i is the left half and 2i + 1 the right half. A history value of 1 is
                // handled as a press and 2 as a release.
                switch (gameView.extraActionHistory[hitRegionBase + i + i]) {
                    default:
                        break;

                    case 1:
                        item.select();
                        if (item.wraps) {
                            // A looping item steps back with wrap-around (frame 0 of 2 becomes 1);
                            // otherwise it stops at frame 0.
                            if (item.loops)
                                item.frameIndex = ((item.frameIndex - 1 + item.frameCount) % item.frameCount);
                            else if (item.frameIndex > 0)
                                item.frameIndex--;
                            item.leftHeld = true;
                        }
                        drawItem(i, item);
                        canvas.flushIfDirty();
                        listener.onRowSelect(this, item.slotIndex());
                        // A true result from onRowPress or onRowRelease ends update at once, so
                        // the remaining regions and the arrows are not read this frame.
                        if (listener.onRowPress(this, item.slotIndex()))
                            return;
                        break;

                    case 2:
                        item.markDirty();
                        item.leftHeld = false;
                        // The item stays selected while its other half is still held.
                        item.selected = item.rightHeld;
                        drawItem(i, item);
                        canvas.flushIfDirty();
                        if (listener.onRowRelease(this, item.slotIndex()))
                            return;
                        break;
                }
                rightRegion = i + i + 1;
                switch (gameView.extraActionHistory[hitRegionBase + rightRegion]) {
                    default:
                        break;

                    case 1:
                        item.select();
                        // Stepping forward wraps to 0 when looping, otherwise it stops at the last
                        // frame, so the volume item stays at frame 9.
                        if (item.wraps) {
                            if (item.loops)
                                item.frameIndex = ((item.frameIndex + 1) % item.frameCount);
                            else if (item.frameIndex < item.frameCount - 1)
                                item.frameIndex++;
                            item.rightHeld = true;
                        }
                        drawItem(i, item);
                        // Here onRowSelect runs before the flush, the reverse of the order used
                        // for the left half.
                        listener.onRowSelect(this, item.slotIndex());
                        canvas.flushIfDirty();
                        if (listener.onRowPress(this, item.slotIndex()))
                            return;
                        break;

                    case 2:
                        item.markDirty();
                        item.rightHeld = false;
                        item.selected = item.leftHeld;
                        drawItem(i, item);
                        canvas.flushIfDirty();
                        if (listener.onRowRelease(this, item.slotIndex()))
                            return;
                        break;
                }
            } else {
                // A non-wrapping row has one region per item and only marks selection; onRowSelect
                // is not called.
                switch (gameView.extraActionHistory[hitRegionBase + i]) {
                    default:
                        break;

                    case 2:
                        item.markDirty();
                        item.rightHeld = false;
                        item.leftHeld = false;
                        item.selected = false;
                        drawItem(i, item);
                        canvas.flushIfDirty();
                        if (listener.onRowRelease(this, item.slotIndex()))
                            return;
                        break;

                    case 1:
                        item.select();
                        drawItem(i, item);
                        canvas.flushIfDirty();
                        if (listener.onRowPress(this, item.slotIndex()))
                            return;
                        break;
                }
            }
        }

        if (hasArrows) {
            switch (gameView.extraActionHistory[hitRegionBase + upArrowRegion]) {
                default:
                    break;

                case 2:
                    upArrowHeld = false;
                    upArrowDirty = true;
                    dirty = true;
                    break;

                case 1:
                    upArrowHeld = true;
                    upArrowDirty = true;
                    dirty = true;
                    // Scrolling up moves the window back one item, wrapping from 0 to itemCount -
                    // 1, and reports the new first item through onRowSelect.
                    firstVisible = (firstVisible + itemCount - 1) % itemCount;
                    refresh();
                    SlotItem item = (SlotItem) items.elementAt(firstVisible);
                    listener.onRowSelect(this, item.slotIndex());
                    break;
            }
            // Every case except a press returns, so only a press falls through to scroll down.
            switch (gameView.extraActionHistory[hitRegionBase + downArrowRegion]) {
                default:
                    return;

                case 2:
                    downArrowHeld = false;
                    downArrowDirty = true;
                    dirty = true;
                    return;

                case 1:
                    downArrowHeld = true;
                    downArrowDirty = true;
                    dirty = true;
                    break;
            }
            firstVisible = (firstVisible + 1) % itemCount;
            refresh();
            SlotItem item = (SlotItem) items.elementAt(firstVisible);
            listener.onRowSelect(this, item.slotIndex());
        }
    }

    /**
     * Marks every visible item and both arrows for redrawing; markDirty also sets the dirty flag
     * of the row.
     */
    public final void refresh() {
        for (int i = 0; i < visibleCount; i++)
            ((SlotItem) items.elementAt((i + firstVisible) % itemCount)).markDirty();

        if (hasArrows)
            downArrowDirty = upArrowDirty = true;
    }

    /**
     * The hit regions double as drawing areas; the right half is passed only for a wrapping row.
     */
    private void drawItem(int i, SlotItem item) {
        canvas.setTextStyle(font);
        if (wrapItems)
            item.drawFrame(hitRegions[i + i], hitRegions[i + i + 1]);
        else
            item.drawFrame(hitRegions[i], null);
    }

    /**
     * Runs only after something was marked dirty; each item then draws only if its own redraw is
     * pending.
     */
    public final void paint() {
        if (!active || !dirty)
            return;
        int upIcon = 0,
                downIcon = 0;
        for (int i = 0; i < visibleCount; i++)
            drawItem(i, (SlotItem) items.elementAt((i + firstVisible) % itemCount));

        if (hasArrows) {
            if (upArrowDirty) {
                upIcon = 0;
                // arrowIds and arrowTransforms hold the up arrow at 0 and 1 and the down arrow at 2
                // and 3. The odd index is used while that arrow is pressed.
                if (upArrowHeld)
                    upIcon++;
                canvas.drawSpriteTransformed(arrowIds[upIcon], hitRegions[upArrowRegion].originX, hitRegions[upArrowRegion].originY, 20, arrowTransforms[upIcon]);
                upArrowDirty = false;
            }
            if (downArrowDirty) {
                downIcon = 2;
                if (downArrowHeld)
                    downIcon++;
                canvas.drawSpriteTransformed(arrowIds[downIcon], hitRegions[downArrowRegion].originX, hitRegions[downArrowRegion].originY, 20, arrowTransforms[downIcon]);
                downArrowDirty = false;
            }
        }
        dirty = false;
    }
}
