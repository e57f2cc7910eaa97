/**
 * Screen 9, after the last stage. Goes on as a game over does: to the new record entry when the
 * score makes the table, else to the hub with the menu music.
 */
final class EndScreen extends BasicScreen {

    public final void enter() {
        scheduler.stop();
        showPicture(83, 133169435, 300);
    }

    public final void update() {
        renderIfDirty();
        if (tapOrTimeout()) {
            if (Config.lastScore >= HighScoreScreen.recordScores[5]) {
                resetTimer(8);
            } else {
                scheduler.playTrack(1, 0);
                resetTimer(3);
            }
        }
    }
}
