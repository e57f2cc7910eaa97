/**
 * Screen 2. The title picture; starts the menu music that plays until a game starts.
 */
final class TitleScreen extends BasicScreen {

    public final void enter() {
        showPicture(83, 2130706464, 300);
        scheduler.playTrack(1, 0);
    }

    public final void update() {
        renderIfDirty();
        if (tapOrTimeout()) {
            resetTimer(3);
        }
    }
}
