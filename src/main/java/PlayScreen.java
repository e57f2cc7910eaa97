/**
 * Screen 8, after a game whose score makes the table: three letters, each stepped back or forward
 * by a tap on its left or right half, and a button that enters the name and shows the table.
 */
final class PlayScreen extends BasicScreen {
    private SlotItem[] letters;

    public final void enter() {
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth, canvas.logicalHeight);
        }
        drawMenuBackground();
        gameView.clearActions();
        SlotRow row = createRow(8, canvas.scaleY(400), this);
        letters = new SlotItem[3];
        for (int i = 0; i < 3; i++) {
            Text[] alphabet = new Text[26];
            for (int c = 0; c < 26; c++) {
                alphabet[c] = new Text(String.valueOf((char) ('A' + c)));
            }
            letters[i] = new SlotItem(alphabet, selectIconIds, true, 0);
            row.addItem(letters[i]);
        }
        row.addItem(new SlotItem(gameView.getText(30), menuIconIds));
        row.layout(0);
        layoutCells(row.stepSpacing + canvas.scaleY(200));
        canvas.setTextStyle(menuFonts[7]);
        canvas.drawTextAligned(gameView.getText(29), canvas.halfLogicalWidth, row.bounds.originY - canvas.scaleY(50), 3);
        gameView.allocateExtraActions();
        gameView.setInputListener(this);
        addScreen(row);
    }

    /**
     * Slot 78, the button after the three 26-letter items, enters the name.
     */
    public final boolean onRowPress(SlotRow row, int slot) {
        if (slot != 78) {
            return false;
        }
        row.active = false;
        Text name = new Text("");
        for (int i = 0; i < 3; i++) {
            name = name.append(letters[i].frames[letters[i].frameIndex]);
        }
        HighScoreScreen.insertScore(name, Config.lastScore, Config.lastLevel);
        resetTimer(5);
        return true;
    }
}
