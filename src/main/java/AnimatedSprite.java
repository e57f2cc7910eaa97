/*
 * Plays frame-strip animations against the clock and draws the current frame from a shared image
 * store on the canvas. setData supplies the animation frame lists, image ids, transforms, origins
 * and per-frame offsets. loadFrameSet reads each entry's rectangle table, then calls loadFrames,
 * which loads the images and restarts the clock. update advances frameTime from elapsed
 * milliseconds and handles looping or stopping, while play and seekTo set what it steps through,
 * and draw turns frameTime into a source rectangle and screen position. applyTint can build
 * recolored copies of the images, and draw uses them while the tinted flag is set.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Time-driven sprite. Animation i draws from image entry i, its rectangles, offsets and transform.
 * Each animation lists frame ids.
 */
public class AnimatedSprite extends SpriteNode {
    /**
     * Milliseconds gathered toward the next frame step; update subtracts one frameDurationMs per
     * step and seekTo clears it.
     */
    private int frameTimeMs;
    int fps = 10;
    /**
     * Fractional frame position; its integer part indexes the current animation's frame list.
     */
    double frameTime = 0;
    /**
     * Step interval in milliseconds, kept equal to 1000 / fps by setFps; 10 fps gives 100 ms.
     */
    private int frameDurationMs = 1000 / fps;
    /**
     * Loops left before stopping: a positive count is decremented on each wrap, zero stops at the
     * last frame, and a negative count wraps forever.
     */
    private int loopFramesLeft = 0;
    short frameWidth;
    short frameHeight;
    /** Milliseconds since a spark was laid; Config counts it up. */
    public int age = 0;
    /**
     * Set to 1 by play and to 2 once a non-looping animation reaches its end, which makes update
     * stop advancing; the initial 0 still advances.
     */
    int state = 0;
    int animationIndex = 0;
    /**
     * Per animation, the list of frame ids that index that animation's rectangles and source
     * offsets.
     */
    int[][] animations;
    /**
     * Per animation, an image id in column 0 and a second value passed to loadImageSlot in column
     * 1; a negative id names another entry.
     */
    int[][] frameIds;
    private int[] transforms;
    private int loopPoint = 0;
    private int[][][] offsets;
    /**
     * Same layout as frameIds; after applyTint, column 0 holds the recolored image id that draw
     * uses when useTinted is set.
     */
    private int[][] tintedFrames;
    int[][] origins;
    /**
     * Per animation and frame, the horizontal start of that frame in its image strip, passed to
     * drawImageRegion as the source offset.
     */
    int[][] frameOffsets;
    // per animation and frame: left, top, right, bottom
    short[][][] frameRects = null;
    boolean useTinted = false;
    /**
     * Clock reading at the last update or load, so the first update after loading counts only the
     * time since then.
     */
    private long lastTimeMs = 0L;
    private int pendingAnimation = -1;

    /**
     * An fps of 0 makes the division throw.
     */
    public final void setFps(int fps) {
        this.fps = fps;
        this.frameDurationMs = 1000 / this.fps;
    }

    public static void getPixels(Image image, int[] pixels, int width, int height) {
        image.getRGB(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Builds a recolored copy of each listed image and rewrites column 0 of each nonnegative entry
     * to its destination id. The array itself is kept as tintedFrames, so draw sees that rewrite.
     * Entries whose source image is not loaded are still rewritten but get no new image.
     */
    public final void applyTint(int[][] tintData, ColorMatrix matrix) {
        this.tintedFrames = tintData;

        for (int i = 0; i < this.tintedFrames.length; ++i) {
            if (this.tintedFrames[i][0] >= 0) {
                int sourceId = this.tintedFrames[i][0];
                int destId = this.tintedFrames[i][1];

                if (canvas.images[sourceId] != null) {
                    Image source = canvas.images[sourceId];
                    int width = source.getWidth();
                    int height = source.getHeight();

                    int[] pixels = new int[width * height];

                    source.getRGB(pixels, 0, width, 0, 0, width, height);

                    int count = pixels.length;

                    for (int p = 0; p < count; ++p) {
                        int pixel = pixels[p];
                        // Alpha is kept as it is; only the three color channels go through the
                        // matrix.
                        int alpha = pixel & -16777216;
                        int blue = pixel & 255;
                        int green = pixel >>> 8 & 255;
                        int red = pixel >>> 16 & 255;
                        int redFixed = red << 10;
                        int greenFixed = green << 10;
                        int blueFixed = blue << 10;
                        // Channels are scaled by 1024 (shift 10) and mixed by one matrix row each;
                        // adding 512 makes the shift back round to nearest.
                        int newRed = redFixed * matrix.m00 + greenFixed * matrix.m01 + blueFixed * matrix.m02 + 512 >> 10;
                        int newGreen = redFixed * matrix.m10 + greenFixed * matrix.m11 + blueFixed * matrix.m12 + 512 >> 10;
                        int newBlue = redFixed * matrix.m20 + greenFixed * matrix.m21 + blueFixed * matrix.m22 + 512 >> 10;
                        newRed = 134742016 + (newRed + matrix.offset) * matrix.scale >> 20;
                        newGreen = 134742016 + (newGreen + matrix.offset) * matrix.scale >> 20;
                        newBlue = 134742016 + (newBlue + matrix.offset) * matrix.scale >> 20;
                        // Each channel is clamped to 0..255 before packing, since the matrix and
                        // scale can push values outside a byte.
                        red = newRed > 255 ? 255 : newRed;
                        red = red < 0 ? 0 : red;
                        green = newGreen > 255 ? 255 : newGreen;
                        green = green < 0 ? 0 : green;
                        blue = newBlue > 255 ? 255 : newBlue;
                        blue = blue < 0 ? 0 : blue;
                        // The plus operator binds tighter than the bitwise or, but the channels
                        // occupy separate bits, so the sum equals an or.
                        pixels[p] = alpha | (red << 16) + (green << 8) + blue;
                    }

                    // createRGBImage with processAlpha set to true keeps the source transparency
                    // in the copy.
                    canvas.images[destId] = Image.createRGBImage(pixels, width, height, true);
                }

                this.tintedFrames[i][0] = this.tintedFrames[i][1];
            }
        }

    }

    public final void setTinted(boolean tinted) {
        this.useTinted = tinted;
    }

    /**
     * frameTime is not reset, so playback continues from the current position unless seekTo is
     * called.
     */
    public final void play(int animation, int loops) {
        this.animationIndex = animation;
        this.loopFramesLeft = loops;
        this.state = 1;
    }

    /**
     * Stores the arrays by reference and takes the sprite id from the first animation's image id.
     * This must come before loadFrameSet, which sizes its tables from frameIds.
     */
    public final void setData(int[][] animations, int[][] frameIds, int[] transforms, int[][] origins, int[][][] offsets) {
        this.spriteId = frameIds[0][0];
        this.animations = animations;
        this.frameIds = frameIds;
        this.transforms = transforms;
        this.offsets = offsets;
        this.origins = origins;
    }

    /**
     * Returns the right edge of the current frame's rectangle, which Config takes as the sprite's
     * width. The frame index wraps by animation length.
     */
    public final int getWidth() {
        int[] frames = this.animations[this.animationIndex];
        int frameIndex = (int) this.frameTime;
        // Example: frameTime 5.0 on a four-frame list picks frames[1].
        int frameId = frames[frameIndex % this.animations[this.animationIndex].length];
        // wrap around when the frame id exceeds the stored rectangles
        return this.frameRects[this.animationIndex][frameId % this.frameRects[this.animationIndex].length][2];
    }

    /**
     * Loads the image of every entry with a nonnegative id. On the first call only, it gives each
     * such entry one rectangle spanning the whole image, with source offset 0. Tables already
     * built by loadFrameSet are kept.
     */
    public final void loadFrames() {
        boolean needsInit = this.frameRects == null;
        if (needsInit) {
            this.frameOffsets = new int[this.frameIds.length][];
            this.frameRects = new short[this.frameIds.length][][];
        }

        for (int i = 0; i < this.frameIds.length; i++) {
            if (this.frameIds[i][0] >= 0) {
                canvas.loadImageSlot(this.frameIds[i][0], this.frameIds[i][1]);
                if (needsInit) {
                    this.frameOffsets[i] = new int[1];
                    this.frameRects[i] = new short[1][4];
                    // Right and bottom edges are inclusive, so a 32-pixel-wide image gives a right
                    // edge of 31.
                    this.frameRects[i][0][2] = (short) (canvas.getSpriteWidth(this.frameIds[i][0]) - 1);
                    this.frameRects[i][0][3] = (short) (canvas.getSpriteHeight(this.frameIds[i][0]) - 1);
                }
            } else {
                // negative ids refer to an earlier entry
                int negRef = -this.frameIds[i][0] - 1;
                // Example: id -1 copies entry 0's id and second value. The entry is overwritten in
                // place, so later calls load the copied id directly.
                this.frameIds[i][0] = this.frameIds[negRef][0];
                this.frameIds[i][1] = this.frameIds[negRef][1];
            }
        }

        this.lastTimeMs = GameView.currentTimeMillis();
    }


    /**
     * Reads one rectangle table per entry of frameSet, then calls loadFrames to load the images.
     * Both tables are reallocated with frameIds.length rows, so frameSet may not be longer than
     * frameIds.
     */
    public final void loadFrameSet(int[] frameSet) {
        frameOffsets = new int[frameIds.length][];
        frameRects = new short[frameIds.length][][];

        for (int i = 0; i < frameSet.length; ++i) {
            int index;
            if (frameSet[i] < 0) {
                // negative entries copy the frame data of an earlier entry
                index = -frameSet[i] - 1;

                // Copies the values into new arrays, so the two entries stay independent. The
                // referenced index must be below i, since later rows are still null here.
                frameOffsets[i] = new int[frameOffsets[index].length];
                frameRects[i] = new short[frameRects[index].length][4];
                int sourceCount = frameRects[index].length;

                for (int j = 0; j < sourceCount; j++) {
                    frameRects[i][j][0] = frameRects[index][j][0];
                    frameRects[i][j][1] = frameRects[index][j][1];
                    frameRects[i][j][2] = frameRects[index][j][2];
                    frameRects[i][j][3] = frameRects[index][j][3];

                    frameOffsets[i][j] = frameOffsets[index][j];
                }
            } else {
                // From here on, index is a running source x offset within the image strip.
                index = 0;
                String resourceName = ResourceNames.getResourcePath(frameSet[i]);

                // Any read failure is swallowed, leaving that entry's rows null or partly filled;
                // a negative frame count also ends up there, through the array allocation.
                try {
                    // frame count byte, frame width and height shorts, then four bytes per frame rectangle
                    InputStream fileInputStream = Files.open(resourceName);
                    DataInputStream dataInputStream = new DataInputStream(fileInputStream);
                    byte frameCount = dataInputStream.readByte();
                    // frameWidth and frameHeight are overwritten by each file read, so they end up
                    // holding the last file's values.
                    frameWidth = dataInputStream.readShort();
                    frameHeight = dataInputStream.readShort();
                    frameOffsets[i] = new int[frameCount];
                    frameRects[i] = new short[frameCount][4];

                    for (int j = 0; j < frameCount; ++j) {
                        // Left and top are read as signed bytes, while right and bottom are masked
                        // to 0..255.
                        frameRects[i][j][0] = dataInputStream.readByte();
                        frameRects[i][j][1] = dataInputStream.readByte();
                        frameRects[i][j][2] = (short) (dataInputStream.readByte() & 255);
                        frameRects[i][j][3] = (short) (dataInputStream.readByte() & 255);
                        frameOffsets[i][j] = index;
                        // Each frame's offset is the sum of the earlier frame widths: rectangles
                        // spanning 0..9 and 2..7 get offsets 0 and 10, and a next frame would
                        // start at 16.
                        index += frameRects[i][j][2] - frameRects[i][j][0] + 1;
                    }
                    dataInputStream.close();
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        }
        // frameRects is now non-null, so loadFrames skips its full-image default and only loads
        // images.
        this.loadFrames();
    }

    /**
     * Jumps to a frame position and drops any step time gathered so far.
     */
    public final void seekTo(int offset) {
        this.frameTime = offset;
        frameTimeMs = 0;
    }

    public final void update() {
        if (this.state != 2) {
            // The clock is read a second time rather than reused, so the few milliseconds between
            // the two reads are not counted.
            frameTimeMs += (int) (GameView.currentTimeMillis() - lastTimeMs);
            lastTimeMs = GameView.currentTimeMillis();
            // At most one step is taken per call: with 100 ms steps and 250 ms elapsed, one step
            // is taken and 150 ms carry over to the next call.
            if (this.frameTimeMs >= this.frameDurationMs) {
                // Steps of 1.25 make the integer frame go 0, 1, 2, 3, 5, so every fourth step
                // skips a frame.
                this.frameTime += 1.25;
                this.frameTimeMs -= this.frameDurationMs;
                int frameIndex = (int) this.frameTime;
                // Wrapping rewinds to loopPoint; a positive count is used up, while a negative
                // count loops without end.
                if (frameIndex >= this.animations[this.animationIndex].length && this.loopFramesLeft != 0) {
                    this.frameTime = this.loopPoint;
                    if (this.loopFramesLeft > 0) {
                        --this.loopFramesLeft;
                        return;
                    }
                } else if (frameIndex >= this.animations[this.animationIndex].length && this.loopFramesLeft <= 0) {
                    this.frameTime = this.animations[this.animationIndex].length - 1;
                    this.state = 2;
                    if (this.pendingAnimation >= 0) {
                        this.play(this.pendingAnimation, 0);
                        this.frameTime = 0.0;
                        this.pendingAnimation = -1;
                    }
                }

            }
        }
    }

    public final void markLoopPoint() {
        // Makes later wraps restart at frame 4 instead of frame 0; nothing here resets it.
        this.loopPoint = 4;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void draw(int cameraX, int cameraY) {
        if (visible) {
            int frameIndex = (int) this.frameTime;
            // frameIndex picks the entry in the animation list and the per-frame offset, while the
            // frameId it yields picks the rectangle and source offset.
            int frameId = this.animations[this.animationIndex][frameIndex];
            short[] rect = this.frameRects[this.animationIndex][frameId];

            // With useTinted set, column 0 of tintedFrames must already hold the recolored id,
            // which applyTint writes.
            int assetId = this.useTinted ? this.tintedFrames[this.animationIndex][0] : this.frameIds[this.animationIndex][0];
            int sourceOffset = this.frameOffsets[this.animationIndex][frameId];
            int width = rect[2] - rect[0] + 1;
            int height = rect[3] - rect[1] + 1;
            int transform = this.transforms[this.animationIndex];
            // Screen position is world position minus camera, plus the frame's offset, the
            // animation's origin and the rectangle's left or top edge.
            int x = (int) this.xPos - cameraX + this.offsets[this.animationIndex][frameIndex][0] + this.origins[this.animationIndex][0] + rect[0];
            int y = (int) this.yPos - cameraY + this.offsets[this.animationIndex][frameIndex][1] + this.origins[this.animationIndex][1] + rect[1];

            // Anchor 20 is Graphics.TOP | Graphics.LEFT in MIDP, so x and y give the top-left
            // corner.
            canvas.drawImageRegion(assetId, sourceOffset, width, height, transform, x, y, 20);
        }

    }

    /**
     * Releases every image id that loadFrames would load, skipping negative ids.
     */
    public final void releaseAll() {
        for (int i = 0; i < this.frameIds.length; ++i) {
            if (this.frameIds[i][0] >= 0) {
                canvas.releaseImage(this.frameIds[i][0]);
            }
        }

    }
}
