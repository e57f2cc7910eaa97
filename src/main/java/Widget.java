/**
 * A part of a menu screen kept in MenuScreen.screens. updateScreens drops it once active is
 * false.
 */
abstract class Widget extends GameBase {
    int id;
    boolean active = true;
    boolean dirty;
    Bounds bounds;

    public Widget(int id) {
        this.id = id;
    }

    public abstract void update();

    public abstract void paint();

    public abstract void refresh();
}
