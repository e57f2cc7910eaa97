/**
 * One pointer position in logical coordinates.
 */
public final class PointerPoint {
    int x;
    int y;

    public PointerPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
