/**
 * Screen 0. Loads the texts of the device language, English when it has none, and the menu
 * sprites every later screen draws, then shows the two logos.
 */
final class StartScreen extends BasicScreen {
    private int logo;

    public final void enter() {
        if (GameView.getCurrentLocale() == null) {
            gameView.setLocale(GameView.englishLocale);
        }
        gameView.loadAllTexts();
        canvas.loadDefaultSheet();
        canvas.loadSpriteSheet(7, 2130706560);
        canvas.loadSpriteSheet(9, 2130706592);
        canvas.loadSpriteSheet(11, 2130706656);
        logo = 0;
        showPicture(83, 2130706449, 60);
    }

    public final void update() {
        renderIfDirty();
        if (tapOrTimeout()) {
            if (logo == 0) {
                logo = 1;
                showPicture(83, 2130706448, 60);
            } else {
                resetTimer(1);
            }
        }
    }
}
