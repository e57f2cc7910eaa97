/*
 * Builds a 128x128 colour table and uses it to recolour sprite frames. drawTinted samples a region
 * of a source image, stretches its contrast and brightness from the lightness near the centre,
 * tints it with one colour and blends it towards that colour through a mask, leaving the result in
 * pixels. loadImage reads a frame layout and either pastes a stored strip from the record store or
 * recolours each listed cell from the table, optionally capturing the result as a strip.
 * saveDefault and saveCustom store that strip as DEF_ or CUS_ records, which hasOverride checks
 * and loadImage reads back.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlowEffect extends AnimatedSprite {
    /**
     * Divisors for drawTinted's contrast step and brightness: the offset pair when the headroom
     * above the brightest lightness is smaller than the darkest, the scale pair otherwise.
     */
    private float scaleHigh, scaleLow, offsetHigh, offsetLow;
    private short stripWidth, stripHeight;
    /**
     * Row-major 128x128 ARGB table, filled by drawTinted or, when still null, from the paletteId
     * image in loadImage, and read there at (v << 7) + u.
     */
    private int[] pixels;
    /**
     * Recoloured cells from the last loadImage with flag 16, frame tiles side by side, sized by
     * stripWidth and stripHeight; cells without a table entry stay 0.
     */
    private int[] cachedPixels;
    
    public GlowEffect() {
        this.scaleHigh = 1.0F;
        this.scaleLow = 20.0F;
        this.offsetHigh = -1.0F;
        this.offsetLow = -4.0F;
    }
    
    public static int getScreenSize() {
        return canvas.scaleY(280);
    }

    /**
     * Coordinates are in screen units over an area getScreenSize() tall and as wide as sprite
     * 296's aspect ratio gives, and are mapped onto image 295's pixels; with imgWidth 200 and
     * screenWidth 100, x 30 becomes rx 60.
     */
    public final void drawTinted(final int x, final int y, final int width, final int height, final int color) {
        final int red = color >> 16 & 255;
        final int green = color >> 8 & 255;
        final int blue = color & 255;
        final Image srcImage = canvas.images[295];
        final int size = getScreenSize();
        final int screenWidth = canvas.getSpriteWidth(296) * size / canvas.getSpriteHeight(296);
        final int imgWidth = srcImage.getWidth();
        final int imgHeight = srcImage.getHeight();
        final int rx = x * imgWidth / screenWidth;
        final int ry = y * imgHeight / size;
        final int rw = width * imgWidth / screenWidth;
        final int rh = height * imgHeight / size;
        // height scaled by 100/105, width by the inverse ratio, both around the centre
        final int sampleHeight = rh * 100 / 105;
        final int sampleWidth = rw * rh / sampleHeight;
        // For rh 210 and rw 100, sampleHeight is 200 and sampleWidth 105, so left is rx + 50 - 52
        // = rx - 2.
        final int left = rx + rw / 2 - sampleWidth / 2;
        final int top = ry + rh / 2 - sampleHeight / 2;
        
        canvas.createImage(297, 128, 128);
        final Graphics g = canvas.images[297].getGraphics();
        
        // resample the area into a 128x128 image one pixel at a time
        for (int py = 0; py < 128; ++py) {
            for (int px = 0; px < 128; ++px) {
                g.setClip(px, py, 1, 1);
                // Drawing at this x puts source column left + px * sampleWidth / 128 at px, so the
                // one-pixel clip keeps a nearest-neighbour sample and the sampled area is
                // stretched to 128x128.
                g.drawImage(srcImage, px - left - px * sampleWidth / 128, py - top - py * sampleHeight / 128, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameView.collectGarbage();

        pixels = new int[16384];
        getPixels(canvas.images[297], pixels, 128, 128);

        final int[] histogram = new int[256];
        int minLightness = 255;
        int maxLightness = 0;

        // lightness range inside the central circle
        for (int i = 0; i < pixels.length; ++i) {
            final int dx = i % 128 - 64;
            final int dy = i / 128 - 64;
            // Only pixels closer than 40 to (64, 64) set minLightness and maxLightness, lightness
            // being the mean of the largest and smallest channel.
            if (Math.sqrt(dx * dx + dy * dy) < 40.0) {
                final int r = pixels[i] >> 16 & 255;
                final int gr = pixels[i] >> 8 & 255;
                final int b = pixels[i] & 255;
                
                final float maxVal = Math.max(Math.max((float)(r) / 255.0f, (float)(gr) / 255.0f), (float)(b) /255.0f);
                final float minVal = Math.min(Math.min((float)(r) / 255.0f, (float)(gr) / 255.0f), (float)(b) /255.0f);
                final int lightness = (int)(((maxVal + minVal) / 2.0f) * 255.0f);
                
                ++histogram[(int) Math.floor(r * 0.3f + gr * 0.59f + b * 0.11f)];
                
                if (lightness < minLightness) {
                    minLightness = lightness;
                }
                if (lightness > maxLightness) {
                    maxLightness = lightness;
                }
            }
        }

        float contrastStep;
        float brightness;
        final int headroom = 255 - maxLightness;
        // Example: lightness 50 to 200 gives headroom 55, the second branch, contrastStep (-55 -
        // 50) / 20 = -5.25 and brightness 5; lightness 100 to 230 gives headroom 25 < 100,
        // contrastStep -75 / -4 = 18.75 and brightness 75.
        if (headroom < minLightness) {
            contrastStep = (-minLightness + headroom) / this.offsetLow;
            brightness = (-minLightness + headroom) / this.offsetHigh;
        }
        else {
            contrastStep = (-headroom - minLightness) / this.scaleLow;
            brightness = (headroom - minLightness) / this.scaleHigh;
        }
        final float factor = (100.0f - contrastStep) / 100.0f;
        // A contrastStep of -5.25 gives factor 1.0525 and contrast about 1.108, spreading channels
        // away from the middle; a positive step gives a value below 1.
        final float contrast = factor * factor;

        for (int i = 0; i < pixels.length; ++i) {
            final int r = pixels[i] >> 16 & 255;
            final int gr = pixels[i] >> 8 & 255;
            final int b = pixels[i] & 255;
            int newRed;
            // Each channel is scaled about 127.5 by contrast, shifted by brightness and clamped to
            // 0..255; with contrast 1.108 and brightness 5, a channel of 200 becomes about 212.
            if ((newRed = (int) (((r / 255.0 - 0.5) * contrast + 0.5) * 255.0 + brightness)) > 255) {
                newRed = 255;
            } else if (newRed < 0) {
                newRed = 0;
            }
            int newGreen;
            if ((newGreen = (int) (((gr / 255.0 - 0.5) * contrast + 0.5) * 255.0 + brightness)) > 255) {
                newGreen = 255;
            } else if (newGreen < 0) {
                newGreen = 0;
            }
            int newBlue;
            if ((newBlue = (int) (((b / 255.0 - 0.5) * contrast + 0.5) * 255.0 + brightness)) > 255) {
                newBlue = 255;
            } else if (newBlue < 0) {
                newBlue = 0;
            }
            pixels[i] = 0xFF000000 | newRed << 16 | newGreen << 8 | newBlue;
        }

        // maxLightness is still the value measured before the contrast pass; with 200 the scale is
        // 1.28, so a channel of 200 becomes 256 and is clamped to 255.
        final float scale = 256.0f / (float)maxLightness;
        for (int i = 0; i < pixels.length; ++i) {
            final int r = pixels[i] >> 16 & 255;
            final int gr = pixels[i] >> 8 & 255;
            final int b = pixels[i] & 255;
            int newRed;
            if ((newRed = (int) (r * scale)) > 255) {
                newRed = 255;
            } else if (newRed < 0) {
                newRed = 0;
            }
            int newGreen;
            if ((newGreen = (int) (gr * scale)) > 255) {
                newGreen = 255;
            } else if (newGreen < 0) {
                newGreen = 0;
            }
            int newBlue;
            if ((newBlue = (int) (b * scale)) > 255) {
                newBlue = 255;
            } else if (newBlue < 0) {
                newBlue = 0;
            }
            pixels[i] = 0xFF000000 | newRed << 16 | newGreen << 8 | newBlue;
        }

        // grayscale tinted with the given color
        for (int i = 0; i < this.pixels.length; ++i) {
            final int pixel = this.pixels[i];
            // Luma weights 0.3, 0.59 and 0.11; gray 128 then scales each colour channel, so red
            // 255 becomes 128 and green 0 stays 0.
            final int gray = (int)((pixel >> 16 & 255) * 0.3f + (pixel >> 8 & 255) * 0.59f + (pixel & 255) * 0.11f);
            this.pixels[i] = 0xFF000000 | gray * red / 255 << 16 | gray * green / 255 << 8 | gray * blue / 255;
        }
    
        // The mask occupies slot 23 only until the blend is done, and only its alpha bytes are
        // read.
        canvas.loadImageSlot(23, 133169385);
        final int[] mask = new int[16384];
        getPixels(canvas.images[23], mask, 128, 128);
        
        // blend towards the plain color by the mask's alpha
        for (int i = 0; i < mask.length; ++i) {
            final int r = this.pixels[i] >> 16 & 255;
            final int gr = this.pixels[i] >> 8 & 255;
            final int b = this.pixels[i] & 255;
            final int alpha = mask[i] >>> 24;
            final int inverse = 255 - alpha;
            // Shifts bind looser than +, so each channel sum is shifted whole. Example: colour
            // 200, current 100, alpha 128 gives 200 * 128 / 256 + 100 * 127 / 256 = 100 + 49 =
            // 149.
            this.pixels[i] = 0xFF000000 | red * alpha / 256 + r * inverse / 256 << 16
                    | green * alpha / 256 + gr * inverse / 256 << 8
                    | blue * alpha / 256 + b * inverse / 256;
        }
        canvas.releaseImage(23);
    }

    /**
     * Same lightness as computed inline in drawTinted, in the range 0..255.
     */
    private static int lightness(final int r, final int g, final int b) {
        float max = Math.max(Math.max((float)r / 255f, (float)g / 255f), (float)(b / 255f));
        final float min = Math.min(Math.min((float)r / 255f, (float)g / 255f), (float)(b / 255f));
        return (int)(((max + min) / 2.0f) * 255.0f);
    }
    
    /**
     * Resource layout: a frame count byte, frame width and height shorts, four unsigned bytes per
     * frame forming an inclusive rectangle x0, y0, x1, y1, then optionally per frame a tile header
     * of x, y, width and height bytes followed by one cell per tile pixel. Any exception ends the
     * method silently, keeping fields already set.
     */
    public final void loadImage(final int resourceId, final int paletteId, final int fid, final int flags) {
        try {
            final InputStream resourceAsStream = Files.open(ResourceNames.getResourcePath(resourceId));
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int frameCount = dataInputStream.readByte();
            frameWidth = dataInputStream.readShort();
            frameHeight = dataInputStream.readShort();

            // frameIdx is the last row of frameIds whose first entry equals fid, or 0 when none
            // matches.
            int frameIdx = 0;
            for (int i = 0; i < frameIds.length; i++) {
                if (frameIds[i][0] == fid) {
                    frameIdx = i;
                }
            }
            frameOffsets[frameIdx] = new int[frameCount];
            frameRects[frameIdx] = new short[frameCount][4];
            int accumWidth = 0;
            for (int j = 0; j < frameCount; j++) {
                frameRects[frameIdx][j][0] = (short) (dataInputStream.readByte() & 0xFF);
                frameRects[frameIdx][j][1] = (short) (dataInputStream.readByte() & 0xFF);
                frameRects[frameIdx][j][2] = (short) (dataInputStream.readByte() & 0xFF);
                frameRects[frameIdx][j][3] = (short) (dataInputStream.readByte() & 0xFF);
                // Frames lie side by side, so each offset sums the earlier frame widths; a
                // rectangle with x0 2 and x1 11 is 10 wide and the next frame starts at 10.
                frameOffsets[frameIdx][j] = accumWidth;
                accumWidth += frameRects[frameIdx][j][2]
                        - frameRects[frameIdx][j][0] + 1;
            }
            // Without tile data only the layout is loaded and the image is left untouched.
            if (dataInputStream.available() <= 0) {
                resourceAsStream.close();
                return;
            }
            final byte[][][] tiles = new byte[frameCount][][];
            int[] tileX = new int[frameCount];
            int[] tileY = new int[frameCount];
            int[] tileWidths = new int[frameCount];
            int[] tileHeights = new int[frameCount];
            for (int k = 0; k < frameCount; k++) {
                tileX[k] = (dataInputStream.readByte() & 0xFF);
                tileY[k] = (dataInputStream.readByte() & 0xFF);
                tileWidths[k] = (dataInputStream.readByte() & 0xFF);
                tileHeights[k] = (dataInputStream.readByte() & 0xFF);
                tiles[k] = new byte[tileWidths[k] * tileHeights[k]][3];
                int cell = 0;
                for (int row = 0; row < tileHeights[k]; row++) {
                    for (int col = 0; col < tileWidths[k]; col++) {
                        byte b;
                        // -1 marks an empty cell, otherwise two palette coordinates follow
                        if ((b = dataInputStream.readByte()) == -1) {
                            tiles[k][cell][0] = -1;
                            tiles[k][cell][1] = -1;
                        } else {
                            byte b2 = dataInputStream.readByte();
                            tiles[k][cell][0] = b;
                            tiles[k][cell][1] = b2;
                        }
                        cell++;
                    }
                }
            }
            resourceAsStream.close();
            GameView.collectGarbage();
            int width = canvas.images[fid].getWidth();
            int height = canvas.images[fid].getHeight();
            // Flag 0x8 pastes a stored strip instead of recolouring. The custom record is tried
            // first when Config.useCustomFaces is set.
            if ((flags & 0x8) != 0) {
                // When neither record opens, control falls through to the recolouring below.
                if ((Config.useCustomFaces && recordStore.open(new Text("CUS_" + fid), RecordStoreStream.MODE_READING))
                        || recordStore.open(new Text("DEF_" + fid), RecordStoreStream.MODE_READING)) {
                    GameView.collectGarbage();
                    // Reads the layout writeCache stores: byte length, width and height shorts,
                    // then four big-endian bytes per pixel; the height is skipped.
                    int count = recordStore.readInt() / 4;
                    short storedWidth = recordStore.readShort();
                    recordStore.readShort();
                    final int[] storedPixels = new int[count];
                    for (int i = 0; i < count; i++) {
                        storedPixels[i] = (recordStore.readByte() & 255) << 24
                                | (recordStore.readByte() & 255) << 16 | (recordStore.readByte() & 255) << 8
                                | recordStore.readByte() & 255;
                    }
                    recordStore.close();
                    final int[] pixelArray = new int[width * height];
                    getPixels(canvas.images[fid], pixelArray, width, height);
                    canvas.releaseImage(fid);
                    GameView.collectGarbage();
                    for (int frame = 0; frame < frameCount; frame++) {
                        int stripOffset = 0;
                        accumWidth = 0;
                        for (int j = 0; j < frame; j++) {
                            stripOffset += tileWidths[j];
                            accumWidth += frameRects[frameIdx][j][2]
                                    - frameRects[frameIdx][j][0] + 1;
                        }
                        // Each tile lands at its place inside its frame rectangle, moved to that
                        // frame's column; only stored pixels with non-zero alpha are copied, so
                        // empty strip cells leave the image unchanged.
                        int destX = accumWidth + tileX[frame] - frameRects[frameIdx][frame][0];
                        int destY = tileY[frame] - frameRects[frameIdx][frame][1];
                        for (int i = 0; i < tileHeights[frame]; i++) {
                            for (int j = 0; j < tileWidths[frame]; j++) {
                                int stored;
                                if (((stored = storedPixels[i * storedWidth + j + stripOffset]) & 0xFF000000) != 0) {
                                    pixelArray[width * (destY + i) + (destX + j)] = stored;
                                }
                            }
                        }
                    }
                    GameView.collectGarbage();
                    canvas.images[fid] = Image.createRGBImage(pixelArray, width, height, true);
                    return;
                }
            }
            // After clearCache, or before any drawTinted, the table comes from the paletteId
            // image.
            if (this.pixels == null) {
                this.pixels = new int[16384];
                getPixels(canvas.images[paletteId], this.pixels, 128, 128);
            }

            final int[] target = new int[width * height];
            getPixels(canvas.images[fid], target, width, height);
            for (int i = 0; i < target.length; ++i) {
                // Fully transparent pixels get all colour bits set while alpha stays zero, so they
                // remain transparent in an image built with alpha.
                if ((target[i] & 0xFF000000) == 0x0) {
                    target[i] = 16777215;
                }
            }
            width = canvas.images[fid].getWidth();
            for (int frame = 0; frame < frameCount; ++frame) {
                int frameOffset = 0;
                for (int j = 0; j < frame; ++j) {
                    frameOffset += frameRects[frameIdx][j][2] - frameRects[frameIdx][j][0] + 1;
                }
                for (int k = 0; k < tiles[frame].length; ++k) {
                    final byte u = tiles[frame][k][0];
                    final byte v = tiles[frame][k][1];
                    if (u < 0 || v < 0) {
                        continue;
                    }
                    // u is the column and v the row in the 128-wide table; negative coordinates,
                    // including the -1 empty marker, are skipped.
                    final int tint = this.pixels[(v << 7) + u];
                    final int px = frameOffset + tileX[frame] + k % tileWidths[frame] - frameRects[frameIdx][frame][0];
                    final int py = tileY[frame] + k / tileWidths[frame] - frameRects[frameIdx][frame][1];
                    final int pos = width * py + px;
                    final int light = lightness(target[pos] >> 16 & 255, target[pos] >> 8 & 255, target[pos] & 255);
                    // Each channel is the pixel's lightness times the tint channel over 180,
                    // capped at 255, and the pixel becomes opaque; with tint 200, lightness 90
                    // gives 100 and lightness 255 gives 283, capped to 255.
                    target[pos] = 0xFF000000 | Math.min(255, light * (tint >> 16 & 255) / 180) << 16
                            | Math.min(255, light * (tint >> 8 & 255) / 180) << 8
                            | Math.min(255, light * (tint & 255) / 180);
                }
            }
            // With flag 32 the recoloured pixels replace the fid image; without it the fid slot is
            // released and the result lives only in target for the strip below.
            if ((flags & 32) != 0) {
                canvas.images[fid] = Image.createRGBImage(target, canvas.images[fid].getWidth(),
                        canvas.images[fid].getHeight(), true);
                canvas.releaseImage(0);
            } else {
                canvas.releaseImage(fid);
            }
            GameView.collectGarbage();
            // The strip is as wide as all tile widths together and as tall as the tallest tile;
            // tiles 10x12 and 8x15 give 18x15, the second frame starting at column 10.
            if ((flags & 16) != 0) {
                short stripWidth = 0;
                short stripHeight = 0;
                for (int frame = 0; frame < frameCount; ++frame) {
                    stripWidth += tileWidths[frame];
                    if (tileHeights[frame] > stripHeight) {
                        stripHeight = (short) tileHeights[frame];
                    }
                }
                final int[] strip = new int[stripWidth * stripHeight];
                for (int frame = 0; frame < frameCount; ++frame) {
                    int stripOffset = 0;
                    int frameOffset = 0;
                    for (int j = 0; j < frame; ++j) {
                        stripOffset += tileWidths[j];
                        frameOffset += frameRects[frameIdx][j][2] - frameRects[frameIdx][j][0]
                                + 1;
                    }
                    for (int k = 0; k < tiles[frame].length; ++k) {
                        final int u = tiles[frame][k][0];
                        final int v = tiles[frame][k][1];
                        if (u < 0 || v < 0) {
                            continue;
                        }
                        final int sx = stripOffset + k % tileWidths[frame];
                        final int sy = k / tileWidths[frame];
                        final int px = frameOffset + tileX[frame] + k % tileWidths[frame]
                                - frameRects[frameIdx][frame][0];
                        // Reads the position the recolour loop wrote, so the strip holds
                        // recoloured values.
                        final int source = target[(tileY[frame] + k / tileWidths[frame]
                                - frameRects[frameIdx][frame][1]) * width + px];
                        strip[sy * stripWidth + sx] = source;
                    }
                }
                GameView.collectGarbage();
                this.cachedPixels = strip;
                this.stripWidth = stripWidth;
                this.stripHeight = stripHeight;
            }
            return;
        }
        catch (final Exception ex) {
            return;
        }
    }

    /**
     * Record prefix_id holds the byte length as an int, width and height shorts, then each pixel
     * as four big-endian bytes; nothing is written when the record cannot be opened.
     */
    private static void writeCache(String prefix, int id, int[] data, short width, short height) {
        if (recordStore.open(new Text(prefix + "_" + id), RecordStoreStream.MODE_WRITING)) {
            int pos = 0;
            byte[] bytes = new byte[(data.length << 2)];
            for (int i = 0; i < data.length; i++) {
                bytes[pos++] = (byte) (data[i] >> 24);
                bytes[pos++] = (byte) (data[i] >> 16);
                bytes[pos++] = (byte) (data[i] >> 8);
                bytes[pos++] = (byte) data[i];
            }
            recordStore.writeInt(bytes.length);
            recordStore.writeShort(width);
            recordStore.writeShort(height);
            recordStore.writeBytes(bytes);
            recordStore.close();
            GameView.collectGarbage();
        }
    }
    
    /**
     * With pixels null, the next loadImage reloads the table from its paletteId image.
     */
    public final void clearCache() {
        pixels = null;
        cachedPixels = null;
        GameView.collectGarbage();
    }
    
    /**
     * cachedPixels is set only by loadImage with flag 16, so such a call must come first.
     */
    public final void saveDefault(int id) {
        writeCache("DEF", id, cachedPixels, stripWidth, stripHeight);
    }
    
    public final void saveCustom(int id) {
        writeCache("CUS", id, cachedPixels, stripWidth, stripHeight);
    }
    
    /**
     * Same lookup order as loadImage's flag 0x8 path: CUS_ only when Config.useCustomFaces is set,
     * then DEF_; an opened record is closed before returning true.
     */
    public static boolean hasOverride(int id) {
        if (Config.useCustomFaces && recordStore.open(new Text("CUS_" + id), RecordStoreStream.MODE_READING)) {
            recordStore.close();
            return true;
        }
        if (!recordStore.open(new Text("DEF_" + id), RecordStoreStream.MODE_READING)) {
            return false;
        }
        recordStore.close();
        return true;
    }
}
