/*
 * Runs a menu flow in which the user picks one of four monsters, gets a picture from a snapshot
 * camera or an image browser, fits a resizable ellipse over it, previews a tinted animated board
 * and then saves custom frame rows. Pointer presses don't act directly: onPointerPress stores a
 * pendingAction code, and update consumes it on the next tick, rebuilding the row and resetting
 * state. Row choices arrive through onRowPress, which branches on state (-3 dialog, -1 start menu,
 * 0 main menu, 1 acquiring, 2 accepting, 3 editing, 4 preview) and on mode and subStep, and paint
 * draws from the same fields. needsRebuild, loadingSave, subStep and arrowsHeld are read by
 * update, onRowPress, onPointerPress and paint, so changing one transition usually needs matching
 * changes in the others. enter must run first, because it builds colors, outlines and the first
 * row.
 */
import java.util.Vector;

public final class AppState extends MenuScreen implements InputListener {

    /**
     * Size in pixels of the ellipse placed over image 296. It changes by one per tick while an
     * arrow is held in state 3, subStep 1, and it becomes the rectangle passed to drawTinted.
     */
    private int rectW = 96, rectH = 128;
    /**
     * Stays -1 until a start-menu choice 0 to 3 is taken. It then indexes colors and picks the
     * per-monster image slots in startPreview, rebuildBoard and the pendingAction 5 cleanup.
     */
    private int monster = -1;
    /**
     * Index into entries of the last list choice made in the browser list.
     */
    private int selected = 0;
    /**
     * Meaningful only with state 1: 1 means the snapshot camera is the source, 2 means the image
     * browser.
     */
    private int mode = 0;
    /**
     * -1 start menu, 0 main menu, 1 acquiring an image, 2 accept or reject it, 3 editing the
     * ellipse, 4 previewing the board, -3 a dialog, -2 after a back tap on the start menu.
     */
    private int state;
    /**
     * 0 shows the options row, 1 resizes the ellipse, 2 moves it. Only state 3 reads it.
     */
    private int subStep = 0;
    /**
     * When false, a dialog or list built by showMenu or showDialog owns the screen. In that case
     * update, onRowPress and paint take their short paths, and onRowPress accepts only row 14,
     * choice 0.
     */
    private boolean needsRebuild;
    /**
     * Top-left corner of the ellipse, relative to the left edge and top of the drawn image. It is
     * centred on entering state 2: for a 240 by 320 image and the default 96 by 128 ellipse,
     * offsetX = 120 - 48 = 72 and offsetY = 160 - 64 = 96.
     */
    private int offsetX, offsetY;
    /**
     * Arrow state indexed 0 up, 1 down, 2 left, 3 right. Each entry is 1 while held.
     * onPointerPress sets them and onPointerRelease clears them, but only in edit mode. update
     * applies only the first held entry, in that order, once per tick.
     */
    private int[] arrowsHeld = new int[4];
    /**
     * BrowserItem values from browser.listItems, in the same order as the rows built by
     * showImageList, so a row choice indexes this vector directly.
     */
    private Vector entries;
    /**
     * The row currently on screen. Each show method replaces it, and its id (9 start, 10 main, 11
     * accept, 12 options or preview, 13 list) is what update and onPointerPress test.
     */
    private SlotRow menu;
    /**
     * Static, so one browser outlives this screen instance until releaseSession closes it. update
     * reuses it through loadSavedPath when it is still set.
     */
    private static ImageBrowser browser = null;
    /**
     * One tint per monster, indexed by monster and passed to drawTinted with the ellipse
     * rectangle.
     */
    private int[] colors;
    /**
     * Set when main-menu choice 1 is taken. The browser itself is opened later, in update, so the
     * text drawn in onRowPress is rendered first. It is cleared on every path out of that open.
     */
    static boolean loadingSave = false;
    /**
     * Created on main-menu choice 0. update polls its status in state 1, mode 1 until image 296
     * appears.
     */
    private SnapshotCanvas camera = null;
    /**
     * The preview animation. startPreview creates it, rebuildBoard replaces it, update advances it
     * in state 4 and paint draws it.
     */
    private GlowEffect board;
    /**
     * 0 when idle. 1 back from browsing, 2 back from the start menu, 3 back from the main menu, 4
     * back from the options row, 5 back from the preview, 6 confirm the ellipse, 7 leave resize or
     * move, 8 dismiss a dialog. onPointerPress sets these and update clears them.
     */
    private int pendingAction = 0;
    /**
     * Two point lists in ellipse units (x within ±24, y within ±32). paint maps them onto the
     * rectW by rectH box.
     */
    private double[][] outlines;

    /**
     * Passed to Config.scaleTable to scale the preview origins. This class never assigns it again,
     * so origins keep their listed values times 1.0.
     */
    private double scale = 1.0;

    /**
     * Start-menu choice restored through layout when the start row is rebuilt, so the last picked
     * item stays highlighted.
     */
    private int lastChoice = 0;

    /**
     * Builds the ellipse geometry, makes sure offscreen image 298 exists, loads the bottom-bar
     * sprites and shows the five-item start row (id 9) with this screen as input listener. state
     * -1 and needsRebuild true put update, onRowPress and paint on their normal paths.
     */
    public final void enter() {
        colors = new int[]{15983537, 13347741, 8383116, 13158600};
        // outlines[0] holds 16 points of an ellipse with radii 24 and 32, stored as x,y pairs.
        // paint scales it by rectW/48 and rectH/64, so it always spans rectW by rectH.
        // outlines[1] holds six points in its first 12 entries, and the rest stays 0.
        outlines = new double[2][32];
        for (int i = 0; i < 16; i++) {
            outlines[0][i << 1] = Math.cos(i * Math.PI / 8.0) * 24.0;
            outlines[0][(i << 1) + 1] = Math.sin(i * Math.PI / 8.0) * 32.0;
        }
        // paint draws these six points as three separate segments: points 0-1 (-16,-10 to -8,-10),
        // points 2-3 (8,-10 to 16,-10) and points 4-5 (-4,15 to 4,15).
        outlines[1][0] = -16.0;
        outlines[1][1] = -10.0;
        outlines[1][2] = -8.0;
        outlines[1][3] = -10.0;
        outlines[1][4] = 8.0;
        outlines[1][5] = -10.0;
        outlines[1][6] = 16.0;
        outlines[1][7] = -10.0;
        outlines[1][8] = -4.0;
        outlines[1][9] = 15.0;
        outlines[1][10] = 4.0;
        outlines[1][11] = 15.0;
        state = -1;
        // Image 298 is the offscreen target that layoutCells draws into. It is created only once,
        // at the logical screen size, and later calls reuse it.
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth, canvas.logicalHeight);
        }
        drawMenuBackground();
        // Slots 75-77 hold the bottom-bar sprites used by paint. exit releases them.
        canvas.loadImageSlot(75, 133169443);
        canvas.loadImageSlot(76, 133169444);
        canvas.loadImageSlot(77, 133169423);
        // clearActions and allocateExtraActions bracket the building of every row in this class,
        // so the new row's actions replace the old ones.
        gameView.clearActions();
        menu = createRow(9, canvas.scaleY(560), this);
        menu.addItem(new SlotItem(gameView.getText(39), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(40), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(37), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(38), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(31), menuIconIds));
        menu.layout(lastChoice);
        gameView.allocateExtraActions();
        gameView.setInputListener(this);
        // layoutCells runs only when drawing into image 298 could begin. Otherwise the background
        // stays as drawMenuBackground left it.
        if (canvas.beginImageTarget(298)) {
            layoutCells(canvas.scaleY(650));
        }
        addScreen(menu);
        needsRebuild = true;
        pendingAction = 0;
    }

    /**
     * Redraws the background and cell layout down to height, forces a render, then pushes and
     * paints row. Clearing pendingAction at the end drops any tap queued while the screen was
     * being rebuilt.
     */
    private void showRow(SlotRow row, int height) {
        drawMenuBackground();
        if (canvas.beginImageTarget(298)) {
            layoutCells(height);
        }
        screenDirty = true;
        renderIfDirty();
        addScreen(row);
        row.paint();
        pendingAction = 0;
    }

    /**
     * Closes and drops the shared browser, so that the next load constructs a fresh one. A
     * negative searchDepth, such as the -1 set by a back tap during loading, also clears
     * manualBrowse. searchDepth and resumeTicks are always reset.
     */
    public static void releaseSession() {
        if (browser != null) {
            browser.close();
        }
        if (ImageBrowser.searchDepth < 0) {
            ImageBrowser.manualBrowse = false;
        }
        ImageBrowser.searchDepth = 0;
        GameView.resumeTicks = 0;
        browser = null;
    }

    /**
     * Runs once per tick. At most one queued pendingAction is handled first: codes 1 to 5 return
     * at once, while 6 and 7 fall through to the tick. When the frame timer is idle, the per-state
     * logic follows. The outer catch swallows any exception, so a failed tick leaves the fields as
     * they were at the throw.
     */
    public final void update() {
        try {
            // A back tap from browsing. If the deferred open had not run yet, manualBrowse is
            // kept set and loadingSave is cleared, so the open never happens.
            if (pendingAction == 1) {
                if (loadingSave) {
                    ImageBrowser.manualBrowse = true;
                }
                pendingAction = 0;
                needsRebuild = true;
                loadingSave = false;
                screens.removeAllElements();
                showMainMenu();
                state = 0;
                return;
            }
            // Back from the start menu. No tick branch below matches state -2, and onRowPress
            // ignores it, so after this only the timer and rendering run.
            if (pendingAction == 2) {
                pendingAction = 0;
                screens.removeAllElements();
                state = -2;
                needsRebuild = true;
                resetTimer(3);
                return;
            }
            // Codes 3 and 4 end the same way, returning to a fresh start row with state -1. Unlike
            // code 5, neither releases images 295-297 here.
            if (pendingAction == 3) {
                pendingAction = 0;
                screens.removeAllElements();
                state = -1;
                showStartMenu();
                needsRebuild = true;
                return;
            }
            if (pendingAction == 4) {
                pendingAction = 0;
                screens.removeAllElements();
                state = -1;
                showStartMenu();
                needsRebuild = true;
                return;
            }
            // Leaving a running board. The per-monster slot (45, 63, 14 or 54 for monsters 0 to 3)
            // must match the slot startPreview loaded, and the working images 295-297 are dropped as
            // well.
            if (pendingAction == 5) {
                pendingAction = 0;
                state = -1;
                screens.removeAllElements();
                showStartMenu();
                needsRebuild = true;
                switch (monster) {
                    case 0:
                        canvas.releaseImage(45);
                        break;
                    case 1:
                        canvas.releaseImage(63);
                        break;
                    case 2:
                        canvas.releaseImage(14);
                        break;
                    case 3:
                        canvas.releaseImage(54);
                        break;
                    default:
                        break;
                }
                canvas.releaseImage(295);
                canvas.releaseImage(296);
                canvas.releaseImage(297);
                return;
            }
            // Code 6 comes from a confirm tap on the options row and builds the preview from the
            // current ellipse.
            if (pendingAction == 6) {
                pendingAction = 0;
                startPreview();
            } else if (state == 3 && pendingAction == 7 && subStep > 0) {
                subStep = 0;
                pendingAction = 0;
                state = 3;
                showOptionsMenu();
                showRow(menu, canvas.scaleY(670));
                canvas.drawSpriteAligned(296, canvas.scaleX(240), canvas.scaleY(85), 17);
            }
            renderIfDirty();
            if (!frameTimer.active) {
                // A dialog or list owns the screen. Once its screens are updated, the checks below
                // decide whether it is closed or replaced.
                if (!needsRebuild) {
                    updateScreens();
                    // The dialog is dismissed either by action8History reaching 2 or by a back tap
                    // (code 8). Both paths go to the start menu, even when the dialog came from a
                    // failed image load.
                    if (state == -3) {
                        if (gameView.action8History == 2) {
                            screens.removeAllElements();
                            showStartMenu();
                            needsRebuild = true;
                            state = -1;
                        }
                        if (pendingAction == 8) {
                            screens.removeAllElements();
                            showStartMenu();
                            needsRebuild = true;
                            pendingAction = 0;
                            state = -1;
                        }
                    }
                    // Replaces the screen with a menu of text 59, the same text as the loading
                    // message, and sets state 1, mode 2 with needsRebuild still false.
                    if (menu.id == 14 && gameView.action8History == 2) {
                        screens.removeAllElements();
                        selected = 0;
                        showMenu(gameView.getText(59), this);
                        needsRebuild = false;
                        state = 1;
                        mode = 2;
                        return;
                    }
                    // Opens the image browser one tick after the loading text was shown. A new
                    // ImageBrowser that leaves searchDepth at -1, or any exception, returns to the
                    // main menu. An existing browser is reused through loadSavedPath instead of
                    // being constructed again.
                    if (state == 1 && mode == 2 && loadingSave) {
                        if (browser == null) {
                            try {
                                browser = new ImageBrowser(1);
                                if (ImageBrowser.searchDepth == -1) {
                                    loadingSave = false;
                                    needsRebuild = true;
                                    screens.removeAllElements();
                                    showMainMenu();
                                    state = 0;
                                    return;
                                }
                            } catch (Exception ex) {
                                releaseSession();
                                loadingSave = false;
                                needsRebuild = true;
                                screens.removeAllElements();
                                showMainMenu();
                                state = 0;
                                return;
                            }
                        } else {
                            // Reuse path: the existing browser reloads its saved path instead of
                            // being constructed, and no searchDepth check is made.
                            browser.loadSavedPath();
                            loadingSave = false;
                        }
                        try {
                            entries = browser.listItems();
                        } catch (Exception ex) {
                            releaseSession();
                            loadingSave = false;
                            needsRebuild = true;
                            screens.removeAllElements();
                            showMainMenu();
                            state = 0;
                            return;
                        }
                        // Listing succeeded. The list row is added while needsRebuild is true, so
                        // a selection reaches the state 1 / mode 2 branch of onRowPress.
                        loadingSave = false;
                        screens.removeAllElements();
                        drawListBackground();
                        showImageList();
                        // showImageList only builds the row, so it is pushed and painted here.
                        addScreen(menu);
                        menu.paint();
                        needsRebuild = true;
                    }
                    // Returning here keeps the per-state logic, including arrow movement, from
                    // running while a dialog or list owns the screen.
                    return;
                }
                if (state >= -1 && state <= 0) {
                    updateScreens();
                } else if (state == 1 && mode == 1) {
                    if (camera.getStatus() == -1) {
                        screens.removeAllElements();
                        showMainMenu();
                        state = 0;
                    } else if (canvas.hasImage(296)) {
                        state = 2;
                        offsetX = canvas.getSpriteWidth(296) / 2 - (rectW >> 1);
                        offsetY = canvas.getSpriteHeight(296) / 2 - (rectH >> 1);
                    }
                } else if (state == 1 && mode == 2) {
                    // Screens are updated only when something is on the stack.
                    if (screens.size() != 0) {
                        updateScreens();
                    }
                } else if (state == 4) {
                    if (board != null) {
                        board.update();
                    }
                    updateScreens();
                } else if (state >= 2) {
                    updateScreens();
                }
                // Moves or resizes by one unit per tick for the first held arrow. Up and left
                // shrink rectH and rectW in subStep 1 and move up or left in subStep 2. Holding
                // right for ten ticks in subStep 1 takes rectW from 96 to 106. In subStep 0
                // nothing changes.
                if (state == 3) {
                    if (arrowsHeld[0] == 1) {
                        if (subStep == 1) {
                            rectH--;
                            return;
                        }
                        if (subStep == 2) {
                            offsetY--;
                            return;
                        }
                        return;
                    }
                    if (arrowsHeld[1] == 1) {
                        if (subStep == 1) {
                            rectH++;
                            return;
                        }
                        if (subStep == 2) {
                            offsetY++;
                            return;
                        }
                        return;
                    }
                    if (arrowsHeld[2] == 1) {
                        if (subStep == 1) {
                            rectW--;
                            return;
                        }
                        if (subStep == 2) {
                            offsetX--;
                            return;
                        }
                        return;
                    }
                    if (arrowsHeld[3] == 1) {
                        if (subStep == 1) {
                            rectW++;
                            return;
                        }
                        if (subStep == 2) {
                            offsetX++;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the same five-item start row (id 9) as enter, highlighted at lastChoice, and shows
     * it through showRow.
     */
    private void showStartMenu() {
        gameView.clearActions();
        menu = createRow(9, canvas.scaleY(560), this);
        menu.addItem(new SlotItem(gameView.getText(39), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(40), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(37), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(38), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(31), menuIconIds));
        menu.layout(lastChoice);
        gameView.allocateExtraActions();
        showRow(menu, canvas.scaleY(650));
    }

    /**
     * Two-item main row (id 10, texts 19 and 20): choice 0 opens the camera and choice 1 the
     * browser. A third choice, 2, is also handled in onRowPress.
     */
    private void showMainMenu() {
        gameView.clearActions();
        menu = createRow(10, canvas.scaleY(300), this);
        menu.addItem(new SlotItem(gameView.getText(19), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(20), menuIconIds));
        menu.layout(0);
        gameView.allocateExtraActions();
        showRow(menu, canvas.scaleY(470));
    }

    /**
     * This does not call showRow. Every caller does that itself and then draws sprite 296 over
     * the result.
     */
    private void showOptionsMenu() {
        gameView.clearActions();
        menu = createRowAt(12, canvas.scaleY(500), canvas.scaleY(700), this);
        menu.addItem(new SlotItem(gameView.getText(23), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(24), menuIconIds));
        menu.layout(0);
        gameView.allocateExtraActions();
    }

    /**
     * Accept row (id 11, texts 21 and 22) shown over the acquired image. In state 2, onRowPress
     * maps choice 0 to editing and choice 1 to rejecting the image.
     */
    private void showAcceptMenu() {
        gameView.clearActions();
        menu = createRowAt(11, canvas.scaleY(500), canvas.scaleY(700), this);
        menu.addItem(new SlotItem(gameView.getText(21), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(22), menuIconIds));
        menu.layout(0);
        gameView.allocateExtraActions();
        showRow(menu, canvas.scaleY(670));
    }

    /**
     * Redraws the background with the cell layout at height 600 and renders at once, but pushes no
     * row. Callers add the list row themselves.
     */
    private static void drawListBackground() {
        drawMenuBackground();
        if (canvas.beginImageTarget(298)) {
            layoutCells(canvas.scaleY(600));
        }
        screenDirty = true;
        renderIfDirty();
    }

    /**
     * Builds the list row (id 13) from entries without pushing it. Each name is shortened one
     * character at a time until it fits the width of sprite 7: a name 10 pixels too wide loses its
     * trailing characters until measureText is within the limit.
     */
    private void showImageList() {
        gameView.clearActions();
        menu = createRowAt(13, canvas.scaleY(150), canvas.scaleY(640), this);
        BrowserItem item;
        for (int i = 0; i < entries.size(); i++) {
            item = (BrowserItem) entries.elementAt(i);
            Text name = item.name;
            int maxW = canvas.getSpriteWidth(7);
            if (canvas.measureText(item.name) > maxW) {
                do {
                    name = name.slice(0, name.length() - 1);
                } while (canvas.measureText(name) > maxW);
            }
            menu.addItem(new SlotItem(name, menuIconIds));
        }
        menu.layout(0);
        gameView.allocateExtraActions();
        // Clears any tap queued while the list was rebuilt, matching showRow.
        pendingAction = 0;
    }

    /**
     * monster must be 0 to 3, and only start-menu choices 0 to 3 set it. Monsters 0-2 use 8 frames
     * per row and monster 3 uses 3. Only the first row is loaded here, at 28 fps. rebuildBoard
     * later loads all four rows at 14 fps.
     */
    private void startPreview() {
        int[][] origins;
        int[][] frameIds;
        int[] transforms;
        int[][][] offsets;
        // Four animation rows, each playing frame indices 0 to 7 in order. Monster 3 replaces this
        // with 3-frame rows below.
        int[][] frameSets = new int[4][8];
        for (int i = 0; i < 4; i++) {
            frameSets[i] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        transforms = new int[4];
        offsets = new int[4][8][2];
        // State 4 is set before the board is built, so a tick that runs during construction
        // already takes the preview branch.
        state = 4;
        menu.active = false;
        board = new GlowEffect();
        // Tints the board using the current ellipse rectangle and the monster's color, so edits
        // made in state 3 carry into the preview.
        board.drawTinted(offsetX, offsetY, rectW, rectH, colors[monster]);
        origins = null;
        frameIds = null;
        // origins has one offset per row. frameIds lists only the first row, as {image slot,
        // resource id}, and that slot is the one the pendingAction 5 cleanup releases.
        switch (monster) {
            case 0:
                origins = new int[][]{{-28, -86}, {-26, -86}, {-38, -80}, {-26, -90}};
                frameIds = new int[][]{{45, 133169404}};
                break;
            case 1:
                origins = new int[][]{{-14, -71}, {-18, -71}, {-22, -58}, {-30, -75}};
                frameIds = new int[][]{{63, 133169414}};
                break;
            case 2:
                origins = new int[][]{{-26, -86}, {-30, -86}, {-42, -80}, {-30, -90}};
                frameIds = new int[][]{{14, 133169380}};
                break;
            case 3:
                frameSets = new int[4][3];
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 3; j++) {
                        frameSets[i][j] = j;
                    }
                }
                transforms = new int[4];
                offsets = new int[4][3][2];
                origins = new int[][]{{-38, -94}, {-18, -86}, {-46, -80}, {-54, -90}};
                frameIds = new int[][]{{54, 133169409}};
                break;
        }
        Config.scaleTable(origins, scale);
        board.setData(frameSets, frameIds, transforms, origins, offsets);
        board.setFps(28);
        // Frames are loaded before loadImage, which writes the monster's image into slot 45, 63,
        // 14 or 54 from working image 297.
        board.loadFrames();
        switch (monster) {
            case 0:
                board.loadImage(2130707072, 297, 45, 32);
                break;
            case 1:
                board.loadImage(2130707296, 297, 63, 32);
                break;
            case 2:
                board.loadImage(2130706704, 297, 14, 32);
                break;
            case 3:
                board.loadImage(2130707232, 297, 54, 32);
                break;
        }
        // Starts animation 0. The board is then placed at the scaled point (240, 280), which paint
        // uses as its origin.
        board.play(0, -1);
        board.xPos = canvas.scaleX(240);
        board.yPos = canvas.scaleY(280);
        gameView.clearActions();
        // The preview row reuses id 12 and texts 21 and 22. In state 4, onRowPress maps choice 0
        // to saving and choice 1 to returning to editing.
        menu = createRowAt(12, canvas.scaleY(450), canvas.scaleY(650), this);
        menu.addItem(new SlotItem(gameView.getText(21), menuIconIds));
        menu.addItem(new SlotItem(gameView.getText(22), menuIconIds));
        menu.layout(0);
        gameView.allocateExtraActions();
        showRow(menu, canvas.scaleY(650));
    }

    /**
     * Handles a row choice by branching on state. A true result means the choice was taken. Any
     * exception gives false and leaves the fields as they were at the throw.
     */
    public final boolean onRowPress(SlotRow row, int choice) {
        try {
            if (!needsRebuild) {
                if (row.id == 14 && choice == 0) {
                    screens.removeAllElements();
                    selected = 0;
                    drawMenuBackground();
                    showMenu(gameView.getText(59), this);
                    needsRebuild = false;
                    state = 1;
                    mode = 2;
                    return true;
                }
                return false;
            }
            // Choices 0 to 3 pick the monster and are remembered for the next start menu. Choice 4
            // opens a dialog that update resolves in state -3.
            if (state == -1) {
                if (choice <= 3) {
                    monster = choice;
                    lastChoice = choice;
                    row.active = false;
                    showMainMenu();
                    state = 0;
                    return true;
                }
                if (choice == 4) {
                    state = -3;
                    row.active = false;
                    lastChoice = choice;
                    drawMenuBackground();
                    Text msg = gameView.getText(47);
                    showDialogAt(msg, canvas.scaleY(100), canvas.scaleY(700), this);
                    needsRebuild = false;
                    return true;
                }
                // Choice 5 only deactivates the row and starts the timer, with needsRebuild false
                // and state still -1.
                if (choice == 5) {
                    row.active = false;
                    needsRebuild = false;
                    resetTimer(3);
                    return false;
                }
                return false;
            }
            // Choice 0 shows the snapshot camera at once. A status of -1 straight away drops
            // back to state -1.
            if (state == 0) {
                if (choice == 0) {
                    camera = new SnapshotCanvas(gameView);
                    camera.show();
                    if (camera.getStatus() == -1) {
                        state = -1;
                        row.active = false;
                        showStartMenu();
                        return true;
                    }
                    row.active = false;
                    state = 1;
                    mode = 1;
                    showAcceptMenu();
                    return true;
                }
                // Draws the loading text centred and renders it at once. The deferred-open branch
                // in update needs needsRebuild false, loadingSave true and state 1, mode 2.
                if (choice == 1) {
                    selected = 0;
                    row.active = false;
                    drawMenuBackground();
                    canvas.drawTextAligned(gameView.getText(59), canvas.halfLogicalWidth, canvas.halfLogicalHeight, 3);
                    screenDirty = true;
                    renderIfDirty();
                    needsRebuild = false;
                    loadingSave = true;
                    state = 1;
                    mode = 2;
                    return true;
                }
                // Choice 2 returns to the start row and still reports false.
                if (choice == 2) {
                    row.active = false;
                    state = -1;
                    showStartMenu();
                }
                return false;
            }
            // A choice in the browser list. Folders, and the entry whose name equals text 36
            // ignoring case, go through browser.select. Any other entry is loaded as the picture.
            if (state == 1 && mode == 2 && !loadingSave) {
                selected = choice;
                try {
                    if (entries.size() > 0 && (browser.isNavigable(((BrowserItem) entries.elementAt(selected)).name) || ((BrowserItem) entries.elementAt(selected)).name.getValue().equalsIgnoreCase(gameView.getText(36).getValue()))) {
                        drawListBackground();
                        // select returning true means a new listing is available and the list is
                        // rebuilt in place. False returns to the main menu and drops working
                        // images 295-297.
                        if (browser.select((BrowserItem) entries.elementAt(selected))) {
                            entries = browser.listItems();
                            state = 1;
                            mode = 2;
                            row.active = false;
                            showImageList();
                            addScreen(menu);
                            menu.paint();
                            return true;
                        }
                        state = 0;
                        row.active = false;
                        canvas.releaseImage(295);
                        canvas.releaseImage(296);
                        canvas.releaseImage(297);
                        showMainMenu();
                        return true;
                    }
                    drawMenuBackground();
                    // The picture is loaded scaled to GlowEffect.getScreenSize. On failure, state
                    // -3 with needsRebuild false lets update close the dialog on action8History 2
                    // or a back tap.
                    if (!browser.loadScaled(GlowEffect.getScreenSize(), (BrowserItem) entries.elementAt(selected))) {
                        state = -3;
                        row.active = false;
                        needsRebuild = false;
                        Text msg = gameView.getText(60);
                        showDialog(msg, this);
                        return false;
                    }
                    state = 2;
                    row.active = false;
                    showAcceptMenu();
                    // Centres the ellipse on the loaded image, with the same arithmetic as the
                    // camera path in update.
                    offsetX = canvas.getSpriteWidth(296) / 2 - (rectW >> 1);
                    offsetY = canvas.getSpriteHeight(296) / 2 - (rectH >> 1);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            // Accepting goes to the options row with image 296 drawn over it. Rejecting releases
            // 295-297 and returns to the main menu.
            if (state == 2) {
                if (choice == 0) {
                    row.active = false;
                    state = 3;
                    showOptionsMenu();
                    showRow(menu, canvas.scaleY(670));
                    canvas.drawSpriteAligned(296, canvas.scaleX(240), canvas.scaleY(85), 17);
                    return true;
                }
                if (choice == 1) {
                    state = 0;
                    row.active = false;
                    canvas.releaseImage(295);
                    canvas.releaseImage(296);
                    canvas.releaseImage(297);
                    showMainMenu();
                    return true;
                }
                return false;
            }
            // From the options row, choice 0 starts resizing (subStep 1) and choice 1 starts
            // moving (subStep 2). Only the cell layout is redrawn, so the arrow pad in onPointerPress
            // takes over. Any later button goes back to subStep 0.
            if (state == 3) {
                if (subStep == 0) {
                    if (choice < 2) {
                        subStep = choice + 1;
                        row.active = false;
                        drawMenuBackground();
                        if (canvas.beginImageTarget(298)) {
                            layoutCells(canvas.scaleY(670));
                        }
                        screenDirty = true;
                        renderIfDirty();
                        return true;
                    }
                    return false;
                }
                if (subStep > 0) {
                    subStep = 0;
                    row.active = false;
                    state = 3;
                    showOptionsMenu();
                    showRow(menu, canvas.scaleY(670));
                    canvas.drawSpriteAligned(296, canvas.scaleX(240), canvas.scaleY(85), 17);
                    return true;
                }
                return false;
            }
            // Choice 1 returns to editing and unloads the board frames. Choice 0 rebuilds the
            // board with all four rows before the per-monster images are released.
            if (state == 4) {
                if (choice == 1) {
                    row.active = false;
                    state = 3;
                    showOptionsMenu();
                    showRow(menu, canvas.scaleY(670));
                    // The board's frames are released only after the options row is shown. board
                    // itself is kept, so the next confirm makes a fresh one.
                    board.releaseAll();
                    return true;
                }
                if (choice == 0) {
                    // The start row is shown first. rebuildBoard then writes the custom frames,
                    // and Config.useCustomFaces is set only after that, before the per-monster
                    // slot and working images are released.
                    state = -1;
                    row.active = false;
                    showStartMenu();
                    rebuildBoard();
                    Config.useCustomFaces = true;
                    switch (monster) {
                        case 0:
                            canvas.releaseImage(45);
                            break;
                        case 1:
                            canvas.releaseImage(63);
                            break;
                        case 2:
                            canvas.releaseImage(14);
                            break;
                        case 3:
                            canvas.releaseImage(54);
                            break;
                    }
                    canvas.releaseImage(295);
                    canvas.releaseImage(296);
                    canvas.releaseImage(297);
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Replaces the board with four rows at 14 fps for the current monster. Any other monster leaves
     * the old board untouched. The third row's slot is released and garbage is collected before
     * the other three rows are loaded.
     */
    private void rebuildBoard() {
        int[][] frameSets = new int[4][8];
        for (int i = 0; i < 4; i++) {
            frameSets[i] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        int[] transforms = new int[4];
        // One set of origins for every monster. Unlike startPreview, these are not passed through
        // Config.scaleTable.
        int[][] origins = {{-30, -86}, {-42, -80}, {-26, -86}, {-30, -90}};
        int[][][] offsets = new int[4][8][2];
        switch (monster) {
            case 0:
                board.releaseAll();
                // Four {image slot, resource id} rows. Slots 45, 46 and 48 are loaded and saved.
                // Slot 47, the third row, is released before garbage collection and gets no
                // saveCustom.
                int[][] rowData = {{45, 133169404}, {46, 133169406}, {47, 133169405}, {48, 133169407}};
                board = new GlowEffect();
                board.drawTinted(offsetX, offsetY, rectW, rectH, colors[monster]);
                board.setData(frameSets, rowData, transforms, origins, offsets);
                board.setFps(14);
                board.loadFrames();
                canvas.releaseImage(47);
                GameView.collectGarbage();
                // Each loadImage writes from working image 297 into one row slot, with 16 as the
                // last argument, where startPreview passes 32.
                board.loadImage(2130707072, 297, 45, 16);
                // Slot 45 is released right after this call, so saveCustom must be done with it
                // first. The same order holds for every row and monster below.
                board.saveCustom(45);
                canvas.releaseImage(45);
                board.loadImage(2130707200, 297, 46, 16);
                board.saveCustom(46);
                canvas.releaseImage(46);
                board.loadImage(2130707216, 297, 48, 16);
                board.saveCustom(48);
                canvas.releaseImage(48);
                board.play(0, -1);
                return;
            // Same steps as monster 0 for slots 63 to 66: 65 is released, and 63, 64 and 66 are
            // loaded, saved and released in turn.
            case 1:
                board.releaseAll();
                int[][] rowData2 = {{63, 133169414}, {64, 133169416}, {65, 133169415}, {66, 133169417}};
                board = new GlowEffect();
                board.drawTinted(offsetX, offsetY, rectW, rectH, colors[monster]);
                board.setData(frameSets, rowData2, transforms, origins, offsets);
                board.setFps(14);
                board.loadFrames();
                canvas.releaseImage(65);
                GameView.collectGarbage();
                board.loadImage(2130707296, 297, 63, 16);
                board.saveCustom(63);
                canvas.releaseImage(63);
                board.loadImage(2130707328, 297, 64, 16);
                board.saveCustom(64);
                canvas.releaseImage(64);
                board.loadImage(2130707344, 297, 66, 16);
                board.saveCustom(66);
                canvas.releaseImage(66);
                board.play(0, -1);
                return;
            // Same steps for slots 14 to 17: 16 is released, and 14, 15 and 17 are saved.
            case 2:
                board.releaseAll();
                int[][] rowData3 = {{14, 133169380}, {15, 133169382}, {16, 133169381}, {17, 133169383}};
                board = new GlowEffect();
                board.drawTinted(offsetX, offsetY, rectW, rectH, colors[monster]);
                board.setData(frameSets, rowData3, transforms, origins, offsets);
                board.setFps(14);
                board.loadFrames();
                canvas.releaseImage(16);
                GameView.collectGarbage();
                board.loadImage(2130706704, 297, 14, 16);
                board.saveCustom(14);
                canvas.releaseImage(14);
                board.loadImage(2130706736, 297, 15, 16);
                board.saveCustom(15);
                canvas.releaseImage(15);
                board.loadImage(2130706752, 297, 17, 16);
                board.saveCustom(17);
                canvas.releaseImage(17);
                board.play(0, -1);
                return;
            // Monster 3 uses 3-frame rows, so frameSets and offsets are rebuilt before the board.
            // Slot 56 is released, and 54, 55 and 57 are saved.
            case 3:
                board.releaseAll();
                frameSets = new int[4][3];
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 3; j++) {
                        frameSets[i][j] = j;
                    }
                }
                transforms = new int[4];
                offsets = new int[4][3][2];
                int[][] rowData4 = {{54, 133169409}, {55, 133169411}, {56, 133169410}, {57, 133169412}};
                board = new GlowEffect();
                board.drawTinted(offsetX, offsetY, rectW, rectH, colors[monster]);
                board.setData(frameSets, rowData4, transforms, origins, offsets);
                board.setFps(14);
                board.loadFrames();
                canvas.releaseImage(56);
                GameView.collectGarbage();
                board.loadImage(2130707232, 297, 54, 16);
                board.saveCustom(54);
                canvas.releaseImage(54);
                board.loadImage(2130707264, 297, 55, 16);
                board.saveCustom(55);
                canvas.releaseImage(55);
                board.loadImage(2130707280, 297, 57, 16);
                board.saveCustom(57);
                canvas.releaseImage(57);
                board.play(0, -1);
                return;
        }
    }

    /**
     * Only presses are acted on. Select and release always report the choice as not handled.
     */
    public final boolean onRowSelect(SlotRow row, int choice) {
        return false;
    }

    public final boolean onRowRelease(SlotRow row, int choice) {
        return false;
    }

    /**
     * Takes one point from actions and turns it into arrow state or a pendingAction code.
     * Bottom-left (y > 680, x < 200) means back and bottom-right (x > 280) means confirm, in
     * scaled coordinates.
     */
    public final void onPointerPress(ActionStack actions) {
        PointerPoint pt = actions.pop();
        if (state == 3 && subStep > 0 && canvas.hasImage(296)) {
            int top = canvas.scaleY(500);
            // The arrow pad is two arrow heights tall from y 500. With an arrow 40 high it spans
            // 500 to 580, and the middle column counts as up below 548 (1.2 heights) and as down
            // from there. Points exactly at x 180 or 300 hit no arrow.
            if (pt.y > top && pt.y < top + (canvas.getSpriteHeight(11) << 1)) {
                if (pt.x < canvas.scaleX(180)) {
                    arrowsHeld[2] = 1;
                } else if (pt.x > canvas.scaleX(300)) {
                    arrowsHeld[3] = 1;
                } else if (pt.x > canvas.scaleX(180) && pt.x < canvas.scaleX(300)) {
                    if (pt.y < top + canvas.getSpriteHeight(11) * 1.2) {
                        arrowsHeld[0] = 1;
                    } else {
                        arrowsHeld[1] = 1;
                    }
                }
            }
            // In resize or move, a bottom-right tap queues code 7 and skips every other check, so
            // no other code can be queued by it.
            if (pt.y > canvas.scaleY(680) && pt.x > canvas.scaleX(280)) {
                pendingAction = 7;
                return;
            }
        }
        // New codes are accepted only when nothing is queued, so a second tap before the next tick
        // is ignored.
        if (pendingAction == 0) {
            // Back from browsing. If the open is still deferred, searchDepth -1 lets update abort
            // after constructing the browser, and releaseSession then also clears manualBrowse.
            if (state == 1 && mode == 2 && pt.y > canvas.scaleY(680) && pt.x < canvas.scaleX(200)) {
                if (loadingSave) {
                    ImageBrowser.searchDepth = -1;
                }
                pendingAction = 1;
                return;
            }
            if (pt.y > canvas.scaleY(680) && pt.x < canvas.scaleX(200)) {
                if (state == -1) {
                    pendingAction = 2;
                    return;
                }
                if (state == 0) {
                    pendingAction = 3;
                    return;
                }
                if (state == 3 && subStep == 0) {
                    pendingAction = 4;
                    return;
                }
                if (state == 4) {
                    pendingAction = 5;
                    return;
                }
                if (menu.id == 14) {
                    pendingAction = 7;
                    return;
                }
            }
            // A bottom-right tap reaches here in state 3 only when the resize/move check above did
            // not take it. This is how the options row confirms the ellipse.
            if (pt.y > canvas.scaleY(680) && pt.x > canvas.scaleX(280) && state == 3) {
                pendingAction = 6;
                return;
            }
        }
        // Dialog dismissal is queued whatever code is pending. update acts on code 8 only in state
        // -3.
        if (!frameTimer.active && !needsRebuild && pt.y > canvas.scaleY(680) && pt.x < canvas.scaleX(200)) {
            pendingAction = 8;
        }
    }

    public final void onPointerMove(ActionStack actions) {
    }

    /**
     * Releasing anywhere clears all four arrows, but only while resizing or moving. A release in
     * another state leaves them as they are.
     */
    public final void onPointerRelease(ActionStack actions) {
        PointerPoint pt = actions.pop();
        if (state == 3 && subStep > 0) {
            for (int i = 0; i < arrowsHeld.length; i++) {
                arrowsHeld[i] = 0;
            }
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void dispose() {
    }

    /**
     * Drops the input listener, the bottom-bar sprites and working images 295-297. The static
     * browser is left for releaseSession.
     */
    public final void exit() {
        gameView.clearInputListener();
        canvas.releaseImage(77);
        canvas.releaseImage(75);
        canvas.releaseImage(76);
        canvas.releaseImage(295);
        canvas.releaseImage(296);
        canvas.releaseImage(297);
        camera = null;
    }

    /**
     * Draws nothing while the frame timer runs. Otherwise it draws by the same state and flags
     * update uses, ending with a bottom-bar sprite where there is one.
     */
    public final void paint() {
        if (frameTimer.active) {
            return;
        }
        if (!needsRebuild) {
            drawScreens();
            canvas.drawSpriteAligned(75, canvas.scaleX(0), canvas.scaleY(800), 36);
            return;
        }
        int i;
        // States up to 1 draw the row, with sprite 76 while the browser list is up and sprite 75
        // otherwise.
        if (state <= 1) {
            drawScreens();
            if (state == 1 && mode == 2 && !loadingSave) {
                canvas.drawSpriteAligned(76, 0, canvas.scaleY(800), 36);
                return;
            } else {
                canvas.drawSpriteAligned(75, 0, canvas.scaleY(800), 36);
                return;
            }
        }
        if (state == 2) {
            drawScreens();
            if (canvas.hasImage(296)) {
                canvas.drawSpriteAligned(296, canvas.scaleX(240), canvas.scaleY(85), 17);
                return;
            }
            return;
        }
        // Editing: draws the image, then the ellipse clipped to the image area, then the arrow pad
        // and the row.
        if (state == 3) {
            canvas.drawSpriteAligned(296, canvas.scaleX(240), canvas.scaleY(85), 17);
            int start = canvas.scaleY(85);
            int size = GlowEffect.getScreenSize();
            // Width of the image once scaled to a height of getScreenSize. A 240 by 320 image at
            // size 320 gives area 240, so baseX = scaleX(240) - 120.
            int area = canvas.getSpriteWidth(296) * size / canvas.getSpriteHeight(296);
            int baseX = canvas.scaleX(240) - (area >> 1);
            canvas.setClipRect(baseX, start, baseX + area, start + size);
            canvas.setColor(-256);
            for (i = 0; i < 17; i++) {
                // The cast applies to the stored double before multiplying, and half the box is
                // added so the ellipse spans 0 to rectW. With rectW 96, x = 24 gives 24 * 96 / 48
                // + 48 = 96, and x = -24 gives 0. The % 32 wrap lets i = 15 close the loop back to
                // point 0, while i = 16 draws the first segment again.
                int px1 = (int) outlines[0][(i << 1) % 32] * rectW / 48 + (rectW >> 1);
                int py1 = (int) outlines[0][((i << 1) + 1) % 32] * rectH / 64 + (rectH >> 1);
                int px2 = (int) outlines[0][(i + 1 << 1) % 32] * rectW / 48 + (rectW >> 1);
                int py2 = (int) outlines[0][((i + 1 << 1) + 1) % 32] * rectH / 64 + (rectH >> 1);
                canvas.drawLine(baseX + offsetX + px1, start + offsetY + py1, baseX + offsetX + px2, start + offsetY + py2);
            }
            // Steps by 2, so points 0-1, 2-3 and 4-5 form three separate segments. Point 0's x of
            // -16 maps to -16 * 96 / 48 + 48 = 16.
            for (i = 0; i < 6; i += 2) {
                int px1 = (int) outlines[1][(i << 1) % 32] * rectW / 48 + (rectW >> 1);
                int py1 = (int) outlines[1][((i << 1) + 1) % 32] * rectH / 64 + (rectH >> 1);
                int px2 = (int) outlines[1][(i + 1 << 1) % 32] * rectW / 48 + (rectW >> 1);
                int py2 = (int) outlines[1][((i + 1 << 1) + 1) % 32] * rectH / 64 + (rectH >> 1);
                canvas.drawLine(baseX + offsetX + px1, start + offsetY + py1, baseX + offsetX + px2, start + offsetY + py2);
            }
            // The clip is reset before the arrow pad and bottom bar, which lie outside the image
            // area.
            canvas.resetClipToTarget();
            if (subStep > 0) {
                int iconW = canvas.getSpriteWidth(11);
                int iconH = canvas.getSpriteHeight(11);
                int top = canvas.scaleY(500);
                // Sprite 11 is the idle arrow and 11 + 1 the held one, taken straight from
                // arrowsHeld.
                canvas.drawSpriteTransformed(11 + arrowsHeld[0], canvas.logicalWidth >> 1, top, 17, 7);
                canvas.drawSpriteTransformed(11 + arrowsHeld[1], canvas.logicalWidth >> 1, top + iconH, 17, 5);
                canvas.drawSpriteTransformed(11 + arrowsHeld[2], (canvas.logicalWidth >> 1) - iconW * 3 / 2, top + (iconH >> 1), 17, 2);
                canvas.drawSpriteAligned(11 + arrowsHeld[3], (canvas.logicalWidth >> 1) + iconW * 3 / 2, top + (iconH >> 1), 17);
                // Sprite 77 marks the bottom-right corner, where a tap in resize or move queues
                // code 7.
                canvas.drawSpriteAligned(77, canvas.scaleX(480), canvas.scaleY(800), 40);
            }
            // The row is drawn after the overlay. Without resize or move, both corner sprites are
            // shown, for back (code 4) and confirm (code 6).
            drawScreens();
            if (subStep == 0) {
                canvas.drawSpriteAligned(76, canvas.scaleX(0), canvas.scaleY(800), 36);
                canvas.drawSpriteAligned(77, canvas.scaleX(480), canvas.scaleY(800), 40);
            }
            return;
        }
        // Preview: the area behind the current frame is filled, based on the board position and
        // the current animation's origin, and then the board is drawn over it with the back
        // sprite.
        if (state == 4) {
            drawScreens();
            canvas.setColor(-15724528);
            if (board != null) {
                canvas.fillRect(
                        (int) (board.xPos + board.origins[board.animationIndex][0]),
                        (int) (board.yPos + board.origins[board.animationIndex][1]),
                        (int) (board.xPos + board.frameWidth + board.origins[board.animationIndex][0]),
                        (int) (board.yPos + board.frameHeight + board.origins[board.animationIndex][1]));
                board.draw(0, 0);
            }
            canvas.drawSpriteAligned(76, canvas.scaleX(0), canvas.scaleY(800), 36);
        }
    }
}
