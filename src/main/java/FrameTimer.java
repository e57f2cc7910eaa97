/**
 * Holds the state of a timed transition drawn with sprite 80; the menu screens ignore input while
 * active is true. maxStep is half the logical width measured in sprite widths, rounded up, and
 * offset is how far the last sprite overhangs: 240 over a width of 100 gives 3 and 60. reset
 * restarts at step 0; start also sets skipCallback.
 */
final class FrameTimer
        extends GameBase {

    boolean active;
    boolean showLabel;
    boolean labelVisible;
    public int delay;
    int direction;
    public int step;
    public int maxStep;
    int offset;
    boolean skipCallback;

    public FrameTimer() {
        active = false;
        showLabel = false;
        labelVisible = false;
        maxStep = 6;
        offset = 0;
        skipCallback = false;

        canvas.loadImageSlot(80, 133169428);
        double ratio = (double) (canvas.logicalWidth >> 1)
                / canvas.getSpriteWidth(80);
        maxStep = (int) Math.ceil(ratio);
        offset = canvas.getSpriteWidth(80) - (int) ((ratio - Math.floor(ratio)) * canvas
                .getSpriteWidth(80));
    }

    public final void reset() {
        delay = 0;
        direction = 1;
        active = true;
        step = 0;
    }

    public final void start() {
        skipCallback = true;
        reset();
    }
}
