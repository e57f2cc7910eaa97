/**
 * Keeps a six-entry high score table in static arrays ordered by descending score, and shows it on
 * a screen. insertScore places a new entry and drops the last one, and loadScores and saveScores
 * move the table through recordStore. enter draws the table once into image 298. update then waits
 * for action 3, action 10 or 150 ticks and hands over to screen 3 through resetTimer.
 */
final class HighScoreScreen extends MenuScreen {

    /**
     * The three arrays are parallel: index i of each holds one entry, and insertScore shifts all
     * three together.
     */
    private static Text recordNames[] = new Text[]{new Text("ABC"), new Text("DEF"), new Text("GHI"), new Text("JKL"), new Text("MNO"), new Text("PQR")};
    private static int recordLevels[] = new int[]{16, 12, 9, 7, 5, 3};
    public static int recordScores[] = new int[]{100000, 75000, 50000, 30000, 20000, 10000};

    public static void insertScore(Text name, int score, int level) {
        int i;
        // Finds the first place whose score is not above the new one; 80000 stops at i = 1, ahead
        // of 75000.
        for (i = 0; i < 6 && score < recordScores[i]; i++) {
        }
        // On equal scores the entry with the lower level goes below.
        if (i < 5 && score == recordScores[i] && level <= recordLevels[i]) {
            i++;
        }
        // Shifts the entries from i downwards by one and overwrites index 5, so the lowest entry
        // is dropped.
        for (int j = 5; j > i; j--) {
            recordScores[j] = recordScores[j - 1];
            recordNames[j] = recordNames[j - 1];
            recordLevels[j] = recordLevels[j - 1];
        }
        recordScores[i] = score;
        recordNames[i] = name;
        recordLevels[i] = level;
    }

    /**
     * Reads name, level and score for each of the six entries; saveScores must write them in the
     * same order.
     */
    public static void loadScores() {
        for (int i = 0; i < 6; i++) {
            recordNames[i] = recordStore.readString();
            recordLevels[i] = recordStore.readInt();
            recordScores[i] = recordStore.readInt();
        }
    }

    public static void saveScores() {
        for (int i = 0; i < 6; i++) {
            recordStore.writeString(recordNames[i]);
            recordStore.writeInt(recordLevels[i]);
            recordStore.writeInt(recordScores[i]);
        }
    }

    public final void enter() {
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth,
                    canvas.logicalHeight);
        }
        drawMenuBackground();
        if (canvas.beginImageTarget(298)) {
            canvas.setTextStyle(menuFonts[7]);
            int headerHeight = canvas.currentStyle.height + canvas.scaleY(20);
            int rowHeight = menuFonts[3].height + canvas.scaleY(5);
            int scoreListHeight = headerHeight + rowHeight * 6;
            // The box is the list plus scaleY(40), at least scaleY(400), rounded up to whole grid
            // cells by cellsFor and then centred vertically.
            int gridCells = cellsFor(Math.max(canvas.scaleY(400),
                    scoreListHeight + canvas.scaleY(40)));
            int boxTop = (canvas.logicalHeight - gridCells) >> 1;
            layoutRows(boxTop, gridCells);
            // This centres the list inside the box.
            int rowY = gridTop
                    + ((gridHeight - scoreListHeight) >> 1);
            canvas.drawTextAligned(gameView.getText(28), canvas.halfLogicalWidth,
                    rowY, 3);
            rowY += headerHeight;
            canvas.setTextStyle(menuFonts[3]);
            canvas.setColor(0xffffd000);
            for (int i = 0; i < 6; i++) {
                canvas.drawText(recordNames[i], canvas.scaleX(100), rowY);
                canvas.drawTextAligned(Text.fromInt(recordLevels[i]), canvas.scaleX(240), rowY, 24);
                canvas.drawTextAligned(Text.fromInt(recordScores[i]), canvas.scaleX(380), rowY, 24);
                rowY += rowHeight;
            }

        }
        registerTap();
        // The screen leaves by itself 150 ticks after entering unless it is tapped first.
        timeoutTick = tickCount + 150;
    }

    public final void update() {
        renderIfDirty();
        if (frameTimer.active) {
            return;
        }
        // Action 3 is the screen tap set up by registerTap. Either action hands over to screen 3
        // once the frame timer has run.
        if (gameView.action3History == 1 || gameView.action10History == 1) {
            gameView.action3History = gameView.action10History = 0;
            gameView.action3Held = false;
            resetTimer(3);
            return;
        }
        // resetTimer sets timeoutTick to the largest int, so this fires only once.
        if (tickCount >= timeoutTick) {
            resetTimer(3);
        }
    }

    public final void exit() {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void paint() {
    }

    public final void dispose() {
    }
}
