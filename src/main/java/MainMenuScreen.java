/**
 * Runs the main menu: one row of three items over the menu background (a two-frame item, a
 * ten-frame volume item and a button for text 35) and sprite 75 in the lower left. The row reports
 * presses and frame changes here, which adjust the volume or open a dialog for text 48. Action 8,
 * or a tap on that corner, starts the frame timer towards screen 3, or towards screen 4 once the
 * dialog is open.
 */
final class MainMenuScreen extends MenuScreen implements InputListener {

    private boolean returnedToMenu;
    private SlotRow menuRow;

    public final void enter() {
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth,
                    canvas.logicalHeight);
        }

        canvas.loadImageSlot(75, 133169443);

        drawMenuBackground();

        gameView.clearActions();

        // Row 2 gets a span three fifths of the screen tall and centred; its id 2 is what
        // onRowPress and onRowSelect match.
        menuRow = createRow(2, canvas.logicalHeight * 3 / 5, this);

        // Slots 0 and 1. It starts on frame 0 when the sound is on; onRowSelect turns the sound on
        // at slot 0 and off at slot 1.
        menuRow.addItem(new SlotItem(new Text[]{gameView.getText(4), gameView
                        .getText(5)}, selectIconIds, true,
                        scheduler.soundEnabled ? 0 : 1));

        // Slots 2 to 11, starting from the volume. 70 gives frame 6, which is slot 8 and volume
        // 70 in onRowSelect.
        menuRow.addItem(new SlotItem(new Text[]{gameView.getText(6),
                        gameView.getText(7), gameView.getText(8), gameView.getText(9),
                        gameView.getText(10), gameView.getText(11), gameView.getText(12),
                        gameView.getText(13), gameView.getText(14), gameView.getText(15)},
                        selectIconIds, false, Math.max(scheduler.volume / 10 - 1, 0)));

        // Slot numbers follow the frame counts: 0 to 1, then 2 to 11, then 12 for this item.
        menuRow.addItem(new SlotItem(gameView.getText(35),
                        menuIconIds));

        // layout registers the row's hit regions through addActions, so it must come after
        // clearActions and before allocateExtraActions, the same order registerTap uses.
        menuRow.layout(0);

        layoutCells(menuRow.stepSpacing + canvas.scaleY(100));

        gameView.allocateExtraActions();

        gameView.setInputListener(this);

        addScreen(menuRow);

        returnedToMenu = true;
    }

    public final void update() {
        renderIfDirty();
        if (frameTimer.active) {
            return;
        }
        // Action 8 makes the row inactive, so updateScreens drops it, and leaves for screen 3, or
        // for screen 4 once the dialog has been opened.
        if (gameView.action8History == 1) {
            if (!returnedToMenu) {
                menuRow.active = false;
                resetTimer(4);
            } else {
                menuRow.active = false;
                resetTimer(3);
            }
        }
        updateScreens();
    }

    public final void exit() {
        canvas.releaseImage(75);
        gameView.clearInputListener();
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void paint() {
        if (!frameTimer.active) {
            drawScreens();
            canvas.drawSpriteAligned(75, canvas.scaleX(0), canvas.scaleY(800), 36);
        }
    }

    public final void onPointerPress(ActionStack actions) {
        // The point is popped before the timer check, so it is used up even when it is ignored.
        PointerPoint point = actions.pop();
        if (frameTimer.active) {
            return;
        }
        // The corner left of scaleX(200) and below scaleY(680), where sprite 75 is drawn, behaves
        // like action 8 in update.
        if (point.y > canvas.scaleY(680) && point.x < canvas.scaleX(200)) {
            if (!returnedToMenu) {
                menuRow.active = false;
                resetTimer(4);
                return;
            } else {
                menuRow.active = false;
                resetTimer(3);
            }
        }
    }

    public final void onPointerRelease(ActionStack actions) {
    }

    public final void onPointerMove(ActionStack actions) {
    }

    /**
     * Slot 12 hides the row and opens the text 48 dialog. The result is !returnedToMenu, so from
     * then on every press returns true and SlotRow.update stops for that frame.
     */
    public final boolean onRowPress(SlotRow row, int slot) {
        switch (row.id) {
            default:
                break;

            case 2:
                switch (slot) {
                    default:
                        break;

                    case 12:
                        row.active = false;
                        drawMenuBackground();
                        Text title = gameView.getText(48);
                        showDialogAt(title, canvas.scaleY(100),
                                canvas.scaleY(700), this);
                        returnedToMenu = false;
                        break;
                }
                break;
        }
        return !returnedToMenu;
    }

    public final boolean onRowRelease(SlotRow row, int slot) {
        return false;
    }

    public final boolean onRowSelect(SlotRow row, int slot) {
        switch (row.id) {
            default:
                break;

            case 2:
                switch (slot) {
                    default:
                        // slot - 1 maps slots 2 to 11 to volumes 10 to 100; slot 12 gives 11 and
                        // is skipped.
                        int value = slot - 2 + 1;
                        if (value > 0 && value <= 10) {
                            scheduler.setVolume(value * 10);
                        }
                        break;

                    case 0:
                        scheduler.volumeUp();
                        break;

                    case 1:
                        scheduler.volumeDown();
                        break;
                }
                break;
        }
        return false;
    }

    public final void dispose() {
    }

}
