/**
 * Screen 1. The intro picture with its four speech bubbles in turn, to the intro music.
 */
final class IntroScreen extends BasicScreen {
    /**
     * Index of the bubble on show, -1 before enter calls next. next adds 1 before loading resource
     * 133169431 + bubble, so the four bubbles come from four consecutive resources.
     */
    private int bubble;

    public final void enter() {
        scheduler.playTrack(0, 0);
        bubble = -1;
        next();
    }

    private void next() {
        bubble++;
        if (!canvas.hasImage(298)) {
            canvas.createImage(298, canvas.logicalWidth, canvas.logicalHeight);
        }
        drawMenuBackground();
        // The bubble is drawn only if its picture loads and image 298 can be drawn into. Slot 84
        // is then freed for the next picture.
        if (canvas.loadImageSlot(84, 133169431 + bubble) && canvas.beginImageTarget(298)) {
            canvas.drawSpriteAligned(84, canvas.halfLogicalWidth, canvas.scaleY(100), 17);
            canvas.releaseImage(84);
        }
        registerTap();
        timeoutTick = tickCount + 90;
    }

    public final void update() {
        renderIfDirty();
        if (tapOrTimeout()) {
            // After the fourth bubble, index 3, the screen moves on to screen 2.
            if (bubble < 3) {
                next();
            } else {
                resetTimer(2);
            }
        }
    }
}
