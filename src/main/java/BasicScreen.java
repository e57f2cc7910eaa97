/**
 * A menu screen whose widgets do its work: they are updated and drawn once the curtain is open.
 * Subclasses answer the rows they add.
 */
abstract class BasicScreen extends MenuScreen implements InputListener {

    public void update() {
        renderIfDirty();
        if (!frameTimer.active) {
            updateScreens();
        }
    }

    public final void paint() {
        if (!frameTimer.active) {
            drawScreens();
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void exit() {
        gameView.clearInputListener();
    }

    public final void dispose() {
    }

    public final void onPointerPress(ActionStack actions) {
    }

    public final void onPointerRelease(ActionStack actions) {
    }

    public final void onPointerMove(ActionStack actions) {
    }

    public final boolean onRowSelect(SlotRow row, int slot) {
        return false;
    }

    public boolean onRowPress(SlotRow row, int slot) {
        return false;
    }

    public final boolean onRowRelease(SlotRow row, int slot) {
        return false;
    }
}
