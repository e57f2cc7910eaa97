final class FrameTimer
        extends GameBase {

    boolean finished;
    boolean started;
    boolean paused;
    public int tick;
    int phase;
    public int elapsed;
    public int frameLength;
    int remainder;
    boolean running;

    public FrameTimer() {
        finished = false;
        started = false;
        paused = false;
        frameLength = 6;
        remainder = 0;
        running = false;

        canvas.loadImageSlot(80, 133169428);
        double ratio = (double) (canvas.logicalWidth >> 1)
                / canvas.getSpriteWidth(80);
        // The count of sprite 80 widths needed to cover half the screen, rounded up. Half width
        // 240 with sprite 100 gives 3 and a remainder of 60; an exact fit of 200 gives 2 and 100.
        frameLength = (int) Math.ceil(ratio);
        remainder = canvas.getSpriteWidth(80) - (int) ((ratio - Math.floor(ratio)) * canvas
                .getSpriteWidth(80));
    }

    /**
     * Marks the timer finished, and menu screens ignore input while it is.
     */
    public final void reset() {
        tick = 0;
        phase = 1;
        finished = true;
        elapsed = 0;
    }

    public final void start() {
        running = true;
        reset();
    }
}
