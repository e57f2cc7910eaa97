/*
 * Provides the static state and helpers shared by the menu screens. Drawing goes into image 298:
 * first a background from drawMenuBackground, drawBackground or showPicture, then a frame of
 * sprites 5 and 6 from buildGrid, sized in whole cells. Widgets added with addScreen are updated
 * by updateScreens, which drops inactive ones, and painted by drawScreens. A screen is left
 * through resetTimer, which stores nextScreen and starts frameTimer; showNextScreen then switches
 * to that screen.
 */
import java.util.Vector;

abstract class MenuScreen extends GameBase {

    /**
     * Icon pairs handed to SlotItem, which uses the second entry while an item or one of its
     * halves is held or selected.
     */
    static final int menuIconIds[] = {
        7, 8
    };
    static final int selectIconIds[] = {
        9, 10
    };
    static Vector screens = new Vector();
    /**
     * Set by buildGrid. gridTop is the top of the frame and gridHeight is its rows times the cell
     * height, which HighScoreScreen uses to centre its list.
     */
    public static int gridTop;
    static int gridRowHeight;
    static int gridRows;
    public static int gridHeight;
    public static TextRenderer menuFonts[];
    private static int tapActionIds[] = {
        3
    };
    public static Bounds tapAreas[];
    public static boolean screenDirty;
    static FrameTimer frameTimer;
    static int tickCount;
    static int timeoutTick;
    static int nextScreen;

    static {
        screenDirty = false;
    }

    /**
     * Setting timeoutTick to the largest int keeps a pending timeout from firing again. frameTimer
     * restarts from step 0, and the screens ignore input while it runs.
     */
    public static void resetTimer(int screen) {
        timeoutTick = 0x7fffffff;
        nextScreen = screen;
        frameTimer.reset();
    }

    public static void showNextScreen() {
        changeScreen(nextScreen);
    }

    public static void changeScreen(int screen) {
        gameView.engine.clearScreens();
        gameView.engine.setScreen(screen);
    }

    /**
     * Centres a span of the given height: a logicalHeight of 800 and a height of 480 give top 160
     * and bottom 640.
     */
    protected static SlotRow createRow(int rowIndex, int height,
            InputListener listener) {
        int top = ((canvas.logicalHeight - height) >> 1);
        return createRowAt(rowIndex, top, canvas.logicalHeight - top, listener);
    }

    protected static SlotRow createRowAt(int rowIndex, int top, int bottom,
            InputListener listener) {
        return new SlotRow(rowIndex, canvas.halfLogicalWidth, top, bottom, menuFonts[2],
                new int[]{
                    11, 12, 11, 12
                }, new int[]{
                    7, 7, 5, 5
                }, canvas.scaleY(20), listener);
    }

    private static DialogBox createButton(Text text, Bounds area,
            InputListener listener) {
        return new DialogBox(text, menuFonts[2], menuFonts[2], area, new int[]{
            11, 12, 11, 12
        }, new int[]{
            2, 2, 0, 0
        }, canvas.scaleY(20), listener);
    }

    protected static void showDialog(Text text, InputListener listener) {
        showDialogAt(text, canvas.scaleY(150), canvas.scaleY(650), listener);
    }

    protected static void showDialogAt(Text text, int top, int bottom,
            InputListener listener) {
        // The box height is rounded up to whole cells and centred between top and bottom.
        int centerTop = (top + bottom) >> 1;
        // With a cell height of 64, top 100 and bottom 700 give a centre of 400, boxHeight 640,
        // boxTop 80 and boxBottom 720.
        int boxHeight = cellsFor(bottom - top);
        int boxTop = centerTop - (boxHeight >> 1);
        int boxBottom = boxTop + boxHeight;

        // The button is created between clearActions and allocateExtraActions, the order
        // registerTap uses for its actions.
        gameView.clearActions();

        DialogBox renderer = createButton(text,
                new Bounds(canvas.scaleX(80), boxTop + canvas.scaleY(50),
                        canvas.scaleX(400), boxBottom - canvas.scaleY(120)),
                listener);

        gameView.allocateExtraActions();

        // The frame is drawn only when image 298 can be targeted, and it ends scaleY(80) above the
        // box bottom.
        if (canvas.beginImageTarget(298))
            layoutRows(boxTop, boxBottom - canvas.scaleY(80) - boxTop);

        addScreen(renderer);
        screenDirty = true;
        renderIfDirty();
    }

    protected static void addScreen(Widget screen) {
        screens.addElement(screen);
        gameView.resetInputState();
    }

    protected static void showMenu(Text title, InputListener listener) {
        gameView.clearActions();

        DialogBox renderer = createButton(title, new Bounds(
                canvas.scaleX(80), canvas.scaleY(200), canvas.scaleX(400),
                canvas.scaleY(600)), listener);

        // Unlike showDialogAt, the grid here is a fixed scaleY(500) centred on screen, and the
        // button is painted at once.
        renderer.menuMode = true;
        canvas.beginImageTarget(298);
        layoutCells(canvas.scaleY(500));
        gameView.allocateExtraActions();
        addScreen(renderer);
        renderer.paint();
        screenDirty = true;
        renderIfDirty();
    }

    /**
     * Rounds up to a multiple of the height of sprite 5. With a height of 64, 130 gives 192 and
     * 128 stays 128; 0 still gives one cell, since -1 / 64 is 0.
     */
    protected static int cellsFor(int totalHeight) {
        int cellHeight = canvas.getSpriteHeight(5);
        return ((totalHeight - 1) / cellHeight + 1) * cellHeight;
    }

    protected static void layoutCells(int totalHeight) {
        int cellHeight = canvas.getSpriteHeight(5);
        int rows = (totalHeight - 1) / cellHeight + 1;
        buildGrid((canvas.logicalHeight - (rows * cellHeight)) >> 1,
                cellHeight, rows);
    }

    protected static void layoutRows(int top, int height) {
        int cellHeight = canvas.getSpriteHeight(5);
        buildGrid(top, cellHeight, (height - 1) / cellHeight + 1);
    }

    /**
     * Each row is drawn as two halves meeting at halfLogicalWidth: a top cap of sprite 5, then
     * rows - 2 middle rows of sprite 6, then a bottom cap of sprite 5. With fewer than 2 rows
     * there are no middle rows but both caps are still drawn, so the frame is at least two cells
     * tall.
     */
    static void buildGrid(int top, int cellHeight, int rows) {
        canvas.resetClipToTarget();
        gridTop = top;
        gridRowHeight = cellHeight;
        gridRows = rows;
        gridHeight = gridRowHeight * gridRows;

        canvas.drawSpriteAligned(5, canvas.halfLogicalWidth, top, 24);
        canvas.drawSpriteTransformed(5, canvas.halfLogicalWidth, top, 20, 2);

        int curY = top + cellHeight;
        for (int i = 0; i < rows - 2; i++) {
            canvas.drawSpriteAligned(6, canvas.halfLogicalWidth, curY, 24);
            canvas.drawSpriteTransformed(6, canvas.halfLogicalWidth, curY, 20, 2);
            curY += cellHeight;
        }

        canvas.drawSpriteTransformed(5, canvas.halfLogicalWidth, curY, 24, 1);
        canvas.drawSpriteTransformed(5, canvas.halfLogicalWidth, curY, 20, 3);
    }

    protected static void updateScreens() {
        for (int i = 0; i < screens.size(); i++) {
            Widget screen;
            (screen = (Widget) screens.elementAt(i)).update();
            // Removing an element shifts the later widgets down, so i is stepped back to visit the
            // one now at i.
            if (!screen.active) {
                screens.removeElement(screen);
                i--;
            }
        }
    }

    public static void registerTap() {
        gameView.clearActions();
        gameView.addActions(tapActionIds, tapAreas);
        gameView.allocateExtraActions();
    }

    public static void renderIfDirty() {
        if (screenDirty) {
            canvas.flushIfDirty();
            canvas.beginFrame();
            canvas.fillScreen();
        }
    }

    public static void drawMenuBackground() {
        if (canvas.beginImageTarget(298)) {
            // A screen wider than sprite 82 gets sprite 81 with sprite 82 placed right after it;
            // otherwise sprite 82 alone is drawn through drawBackground.
            if (canvas.logicalWidth > canvas.getSpriteWidth(82)) {
                canvas.loadImageSlot(81, 133169429);
                canvas.loadImageSlot(82, 133169430);
                canvas.resetClipToTarget();
                canvas.drawSprite(81, 0, 0);
                canvas.drawSprite(82, canvas.getSpriteWidth(81), 0);
                canvas.releaseImage(81);
                canvas.releaseImage(82);
                canvas.tileImage = 298;
                screenDirty = true;
            } else {
                drawBackground(82, 133169430);
            }
        }
    }

    /**
     * Shows picture resId full screen, registers the whole screen as action 3 and sets the
     * timeout ticks from now.
     */
    protected static void showPicture(int slot, int resId, int ticks) {
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth, canvas.logicalHeight);
        }
        drawBackground(slot, resId);
        registerTap();
        timeoutTick = tickCount + ticks;
    }

    /**
     * True on the frame the screen is tapped or the timeout passes, never while the curtain runs.
     */
    protected static boolean tapOrTimeout() {
        return !frameTimer.active && (gameView.action3History == 1 || tickCount >= timeoutTick);
    }

    public static void drawBackground(int slot, int resId) {
        if (canvas.beginImageTarget(298)) {
            canvas.loadImageSlot(slot, resId);
            canvas.resetClipToTarget();
            canvas.drawSprite(slot, 0, 0);
            canvas.releaseImage(slot);
            canvas.tileImage = 298;
            screenDirty = true;
        }
    }

    protected static void drawScreens() {
        for (int i = 0; i < screens.size(); i++) {
            Widget screen = (Widget) screens.elementAt(i);
            // While screenDirty is set, refresh is called on each widget before paint; for a
            // SlotRow this marks every visible item and both arrows for redrawing.
            if (screenDirty) {
                screen.refresh();
            }
            screen.paint();
        }
    }

    public abstract void enter();

    public abstract void update();

    public abstract void paint();

    public abstract void pause();

    public abstract void resume();

    public abstract void exit();

    public abstract void dispose();
}
