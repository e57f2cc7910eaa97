/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, which has no camera (its
 * createPlayer(String) returns null). A "capture://" locator gives a camera stand-in: a Player
 * whose VideoControl snapshot is the bytes of the picture file named by the system property
 * "camera.picture". Streams go to MicroEmulator's own players, as its Manager does.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("Unsupported locator " + locator);
        }
        String path = System.getProperty("camera.picture");
        if (path == null) {
            throw new MediaException("No camera");
        }
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new Camera(bytes.toByteArray());
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unsupported type gives null in this stub, whereas JSR-135's Manager throws
        // MediaException.
        return null;
    }

    /** The camera: its picture is fixed when it is opened. */
    static final class Camera implements Player, VideoControl {
        private final byte[] picture;
        private final Image image;
        private int state = UNREALIZED;

        Camera(byte[] picture) throws MediaException {
            this.picture = picture;
            try {
                image = Image.createImage(picture, 0, picture.length);
            } catch (RuntimeException e) {
                throw new MediaException("Not a picture");
            }
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        /**
         * These state changes never check for CLOSED, whereas a JSR-135 Player throws
         * IllegalStateException once it is closed.
         */
        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/jpeg";
        }

        public void setLoopCount(int count) {
        }

        /**
         * Listeners are ignored, so no player events are ever delivered, unlike a JSR-135 Player.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[]{this};
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setVisible(boolean visible) {
        }

        public int getSourceWidth() {
            return image.getWidth();
        }

        public int getSourceHeight() {
            return image.getHeight();
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("Closed");
            }
            // imageType is ignored and the file's bytes come back unchanged, whereas JSR-135
            // returns the snapshot in the requested format.
            return picture;
        }
    }
}
