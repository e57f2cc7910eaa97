import java.io.DataInputStream;

/**
 * The maze of one stage: a grid of columns x rows cells of cellWidth x cellHeight pixels, whose
 * columns wrap. Each data file holds a short column count, a short row count and one byte per
 * cell, row by row: the tile index in the tileset file, 0 open / 1 wall in the wall file, 0 none /
 * 1 dot in the layout file. tiles holds the image slot of each cell, a dotted cell the tile id of
 * its dot kind.
 */
final class TileMap extends GameBase {
    short[] tiles;
    /** One row per dot kind: {base tile, dot image index, dot tile id}. */
    short[][] dotKinds = new short[0][];
    int columns;
    int rows;
    int cellWidth = 20;
    int cellHeight = 40;
    int pixelWidth;
    int pixelHeight;
    int viewWidth = canvas.logicalWidth;
    private byte[] indices;
    private int[][] slots;
    private int[] dotSlots;
    private int attachedTile = -1;
    private AnimatedSprite attached;
    private int cameraX;
    private int cameraY;

    private byte[] read(int resId) throws Exception {
        DataInputStream stream = new DataInputStream(Files.open(ResourceNames.getResourcePath(resId)));
        columns = stream.readShort();
        rows = stream.readShort();
        byte[] cells = new byte[columns * rows];
        stream.readFully(cells);
        stream.close();
        pixelWidth = columns * cellWidth;
        pixelHeight = rows * cellHeight;
        return cells;
    }

    public final void loadTileset(int resId) throws Exception {
        indices = read(resId);
    }

    /**
     * Loads tile i into image slot slotRes[i][0] from resource slotRes[i][1], and turns its hue by
     * hue degrees.
     */
    public final void loadTiles(int[][] slotRes, int hue) {
        slots = slotRes;
        tiles = new short[indices.length];
        for (int i = 0; i < indices.length; i++) {
            tiles[i] = (short) slotRes[indices[i]][0];
        }
        ColorMatrix matrix = new ColorMatrix();
        double cos = Math.cos(hue * Math.PI / 180.0) * 1024.0;
        double sin = Math.sin(hue * Math.PI / 180.0) * 1024.0;
        matrix.m00 = (int) (218 + cos * 0.787 - sin * 0.213);
        matrix.m01 = (int) (732 - cos * 0.715 - sin * 0.715);
        matrix.m02 = (int) (74 - cos * 0.072 + sin * 0.928);
        matrix.m10 = (int) (218 - cos * 0.213 + sin * 0.143);
        matrix.m11 = (int) (732 + cos * 0.285 + sin * 0.140);
        matrix.m12 = (int) (74 - cos * 0.072 - sin * 0.283);
        matrix.m20 = (int) (218 - cos * 0.213 - sin * 0.787);
        matrix.m21 = (int) (732 - cos * 0.715 + sin * 0.715);
        matrix.m22 = (int) (74 + cos * 0.928 + sin * 0.072);
        for (int i = 0; i < slotRes.length; i++) {
            canvas.loadImageSlot(slotRes[i][0], slotRes[i][1]);
            if (hue != 0) {
                new AnimatedSprite().applyTint(new int[][]{{slotRes[i][0], slotRes[i][0]}}, matrix);
            }
        }
    }

    public final byte[] loadData(int resId) throws Exception {
        return read(resId);
    }

    /**
     * Draws sprite on every cell of tile index tile.
     */
    public final void attachSprite(int tile, AnimatedSprite sprite) {
        attachedTile = slots[tile][0];
        attached = sprite;
    }

    /**
     * Puts a dot on every marked cell; dot kind i shows image dotImages[i] and gets tile id
     * firstFree + i. Returns the number of dots.
     */
    public final int loadLayout(int resId, int[][] dotImages, int firstFree) throws Exception {
        byte[] dots = read(resId);
        dotKinds = new short[dotImages.length][];
        dotSlots = new int[dotImages.length];
        int count = 0;
        for (int i = 0; i < dotImages.length; i++) {
            canvas.loadImageSlot(dotImages[i][0], dotImages[i][1]);
            dotSlots[i] = dotImages[i][0];
            dotKinds[i] = new short[]{-1, (short) i, (short) (firstFree + i)};
            for (int cell = 0; cell < dots.length; cell++) {
                if (dots[cell] == 1) {
                    dotKinds[i][0] = tiles[cell];
                    tiles[cell] = dotKinds[i][2];
                    count++;
                }
            }
        }
        return count;
    }

    public final void setPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Draws the background, the tiles with their dots and the attached sprite for the view at the
     * camera moved by (dx, dy).
     */
    public final void draw(int dx, int dy) {
        int left = cameraX + dx;
        int top = cameraY + dy;
        canvas.setColor(0);
        canvas.fillRect(0, 0, canvas.logicalWidth, canvas.logicalHeight);
        int firstColumn = (int) Math.floor(left / (double) cellWidth);
        int firstRow = (int) Math.floor(top / (double) cellHeight);
        for (int row = Math.max(0, firstRow); row < rows && row * cellHeight - top < canvas.logicalHeight; row++) {
            for (int column = firstColumn; column * cellWidth - left < canvas.logicalWidth; column++) {
                int x = column * cellWidth - left;
                int y = row * cellHeight - top;
                int tile = tiles[row * columns + (column % columns + columns) % columns];
                for (int i = 0; i < dotKinds.length; i++) {
                    if (tile == dotKinds[i][2]) {
                        canvas.drawSprite(dotKinds[i][0], x, y);
                        tile = dotSlots[i];
                        x += cellWidth - canvas.getSpriteWidth(tile) >> 1;
                        y += cellHeight - canvas.getSpriteHeight(tile) >> 1;
                    }
                }
                canvas.drawSprite(tile, x, y);
                if (tile == attachedTile && attached != null) {
                    attached.xPos = column * cellWidth;
                    attached.yPos = row * cellHeight;
                    attached.draw(left, top);
                }
            }
        }
    }
}
