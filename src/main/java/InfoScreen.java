/**
 * Screen 3, the hub every other screen returns to: play, monster photo, options, high scores and
 * exit.
 */
final class InfoScreen extends BasicScreen {
    private SlotRow menuRow;

    public final void enter() {
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth, canvas.logicalHeight);
        }
        drawMenuBackground();
        gameView.clearActions();
        menuRow = createRow(1, canvas.logicalHeight * 3 / 5, this);
        menuRow.addItem(new SlotItem(gameView.getText(0), menuIconIds));
        menuRow.addItem(new SlotItem(gameView.getText(1), menuIconIds));
        menuRow.addItem(new SlotItem(gameView.getText(2), menuIconIds));
        menuRow.addItem(new SlotItem(gameView.getText(3), menuIconIds));
        menuRow.addItem(new SlotItem(gameView.getText(25), menuIconIds));
        menuRow.layout(0);
        layoutCells(menuRow.stepSpacing + canvas.scaleY(100));
        gameView.allocateExtraActions();
        gameView.setInputListener(this);
        addScreen(menuRow);
    }

    /**
     * Slot 0 plays, with the loading label on the curtain, 1 opens the monster photo, 2 the
     * options, 3 the high scores, and 4 ends the program.
     */
    public final boolean onRowPress(SlotRow row, int slot) {
        row.active = false;
        switch (slot) {
            case 0:
                resetTimer(6);
                frameTimer.showLabel = true;
                break;
            case 1:
                resetTimer(7);
                break;
            case 2:
                resetTimer(4);
                break;
            case 3:
                resetTimer(5);
                break;
            default:
                gameView.requestStop();
                break;
        }
        return true;
    }
}
