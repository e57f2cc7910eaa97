/*
 * Shows the camera viewfinder in place of the game, takes one still picture and stores it,
 * together with a scaled copy, in the renderer's image slots. The constructor pauses the game
 * scheduler and opens a capture player. show places the live video and adds the snapshot command.
 * captureSnapshot grabs, decodes and scales the picture, and resumes the scheduler when it got
 * data. snapshotStatus carries the outcome between these steps and is read through getStatus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class SnapshotCanvas extends Canvas {
    private int snapshotStatus = 0;
    private VideoControl videoControl;
    private Image snapshotImage;
    /**
     * Viewfinder size while show sets up the video, then reused by show as the size of the scaled
     * copy that captureSnapshot builds.
     */
    private int displayWidth;
    private int displayHeight;
    private int snapshotSlot;
    private int scaledSlot;
    private Player player;
    private Command snapshotCommand;
    private SpriteCanvas renderer;
    private GameView engine;
    private CommandHandler handler;

    public SnapshotCanvas(GameView engine) {
        this.engine = engine;
        // Pausing comes first; resume happens only at the end of captureSnapshot when a picture
        // was obtained. The command label comes from engine text 18.
        this.engine.scheduler.pause();
        this.renderer = engine.world;

        snapshotCommand = new Command(engine.getText(18).getValue(), Command.SCREEN, 0);
        snapshotStatus = 0;

        try {
            try {
                // Still-image capture is tried first, then video capture; a failure of the second
                // goes to the outer handler.
                this.player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                this.player = Manager.createPlayer("capture://video");
            }

            // The player must be realized before getControl can hand back its VideoControl.
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
        } catch (Exception e) {
            // A camera that cannot be opened is closed and sets the status to -1.
            if (this.player != null) {
                this.player.close();
            }
            snapshotStatus = -1;
        }
    }

    // 0 while pending, 1 once a snapshot is stored, -1 if taking it failed
    public final int getStatus() {
        return this.snapshotStatus;
    }

    public final void show() {
        if (this.snapshotStatus == -1) {
            return;
        }
        // image slots for the snapshot and for its scaled copy
        this.snapshotSlot = 295;
        this.scaledSlot = 296;
        this.engine.restartPending = true;
        this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        this.displayWidth = this.engine.world.canvasWidth;
        // The viewfinder fills the canvas width and keeps the source aspect ratio: a 640x480
        // source on a 240-wide canvas gives 240x180.
        this.displayHeight = this.videoControl.getSourceHeight() * this.displayWidth / this.videoControl.getSourceWidth();

        try {
            // Centers the viewfinder, since shifting right by one halves the leftover width and
            // height. Errors here are ignored, so the screen still switches even if the preview
            // does not start.
            this.videoControl.setDisplayLocation(this.engine.getWidth() - this.displayWidth >> 1, this.engine.getHeight() - this.displayHeight >> 1);
            this.videoControl.setDisplaySize(this.displayWidth, this.displayHeight);
            this.player.start();
        } catch (Exception e) {
        }

        // size of the scaled copy made after the snapshot is taken
        this.displayHeight = GlowEffect.getScreenSize();
        // Example: a screen size of 120 with a 640x480 source gives a 160x120 copy.
        this.displayWidth = this.videoControl.getSourceWidth() * this.displayHeight / this.videoControl.getSourceHeight();
        this.videoControl.setVisible(true);
        // The canvas becomes current only after the player is started, and the command and its
        // handler are attached afterward.
        Display.getDisplay(this.engine.midlet).setCurrent(this);
        this.handler = new CommandHandler(this, this);
        this.addCommand(this.snapshotCommand);
        this.setCommandListener(this.handler);
    }

    /**
     * Ignores the Graphics argument and clears through the game renderer instead, filling the
     * whole screen with one color.
     */
    protected final void paint(Graphics graphics) {
        this.renderer.beginFrame();
        this.renderer.setColor(-16777216);
        this.renderer.fillScreen();
    }

    /**
     * Static accessors let other classes reach the private command and engine.
     */
    static Command getSnapshotCommand(SnapshotCanvas snapshot) {
        return snapshot.snapshotCommand;
    }

    /**
     * Picks an encoding, falls back through "jpeg" and then the default encoding, stops and closes
     * the player, and stores the image in snapshotSlot. A scaled copy goes in scaledSlot.
     */
    static void captureSnapshot(SnapshotCanvas snapshot) {
        byte[] data = null;

        String snapshotEncoding;
        String encodings;
        // The property lists entries separated by spaces, such as
        // "encoding=jpeg&width=640&height=480".
        if ((encodings = System.getProperty("video.snapshot.encodings")) == null) {
            // With no property, the encoding is null, which asks getSnapshot for the device
            // default.
            snapshotEncoding = null;
        } else {
            String chosen;
            String preferred = null;
            int bestWidth = -1;
            int bestHeight = -1;
            int encodingStart;

            // pick the largest encoding below 800x600, else the first one without a size
            while (encodings != null && (encodingStart = encodings.indexOf("encoding")) != -1) {
                int spaceIndex;
                // Each entry is cut at the next space and the rest is kept for the next round:
                // "encoding=jpeg&width=640&height=480 encoding=png" yields the jpeg entry first,
                // then "encoding=png" with encodings set to null.
                if ((spaceIndex = encodings.indexOf(' ')) != -1) {
                    chosen = encodings.substring(encodingStart, spaceIndex);
                    encodings = encodings.substring(spaceIndex + 1);
                } else {
                    chosen = encodings;
                    encodings = null;
                }

                int widthIdx;
                // An entry without a size is kept only until a sized entry within the limits
                // replaces it.
                if ((widthIdx = chosen.indexOf("width")) == -1) {
                    if (preferred == null) {
                        preferred = chosen;
                    }
                } else {
                    String descStart = chosen.substring(widthIdx);
                    int heightIdx = descStart.indexOf('&');
                    // Trace for the jpeg entry: descStart is "width=640&height=480", the '&' at
                    // index 9 ends the width 640, and heightStr "&height=480" gives 480.
                    int widthVal = Integer.parseInt(descStart.substring(descStart.indexOf('=') + 1, heightIdx));
                    String heightStr = descStart.substring(heightIdx);
                    int descEnd;
                    int heightVal;
                    // chosen never holds a space after the cut, so the height runs to the end of
                    // the string.
                    if ((descEnd = chosen.indexOf(' ')) == -1) {
                        heightVal = Integer.parseInt(heightStr.substring(heightStr.indexOf('=') + 1));
                    } else {
                        heightVal = Integer.parseInt(heightStr.substring(heightStr.indexOf('=') + 1, descEnd));
                    }
                    // Width and height must both be at least the best so far and below 800 and
                    // 600; ties go to the later entry.
                    if (widthVal >= bestWidth && widthVal < 800 && heightVal >= bestHeight && heightVal < 600) {
                        bestWidth = widthVal;
                        bestHeight = heightVal;
                        preferred = chosen;
                    }
                }
            }

            snapshotEncoding = preferred;
        }

        // A SecurityException at any attempt stops further tries and sets the status to -1,
        // leaving data null.
        try {
            data = snapshot.videoControl.getSnapshot(snapshotEncoding);
        } catch (MediaException exception) {
            try {
                data = snapshot.videoControl.getSnapshot("jpeg");
            } catch (MediaException mediaException) {
                try {
                    data = snapshot.videoControl.getSnapshot(null);
                } catch (MediaException mediaException2) {
                    snapshot.snapshotStatus = -1;
                } catch (SecurityException securityException) {
                    snapshot.snapshotStatus = -1;
                }
            } catch (SecurityException securityException) {
                snapshot.snapshotStatus = -1;
            }
        } catch (SecurityException securityException) {
            snapshot.snapshotStatus = -1;
        }

        if (data != null) {
            try {
                // The camera is released before decoding. If decoding fails, the status becomes
                // -1 and no scaled copy is made.
                snapshot.player.stop();
                snapshot.videoControl.setVisible(false);
                snapshot.player.close();
                snapshot.snapshotImage = Image.createImage(data, 0, data.length);
                // The decoded picture is copied into a renderer-owned image in snapshotSlot, and
                // the decoded object is then dropped, so only the slot keeps it.
                snapshot.renderer.createImage(snapshot.snapshotSlot, snapshot.snapshotImage.getWidth(), snapshot.snapshotImage.getHeight());
                snapshot.renderer.images[snapshot.snapshotSlot].getGraphics().drawImage(snapshot.snapshotImage, 0, 0, 0);
                snapshot.snapshotImage = null;
                snapshot.snapshotStatus = 1;
            } catch (Exception ex) {
                snapshot.snapshotStatus = -1;
            }

            // Runs only when decoding succeeded, and does nearest-neighbor scaling by drawing the
            // full source once per destination pixel.
            if (snapshot.scaledSlot >= 0 && snapshot.snapshotStatus == 1) {
                int sourceWidth = snapshot.renderer.getSpriteWidth(snapshot.snapshotSlot);
                int sourceHeight = snapshot.renderer.getSpriteHeight(snapshot.snapshotSlot);

                snapshot.renderer.createImage(snapshot.scaledSlot, snapshot.displayWidth, snapshot.displayHeight);
                Graphics screen = snapshot.renderer.images[snapshot.scaledSlot].getGraphics();

                // scale the snapshot one pixel at a time by clipping to that pixel
                for (int y = 0; y < snapshot.displayHeight; y++) {
                    for (int x = 0; x < snapshot.displayWidth; x++) {
                        screen.setClip(x, y, 1, 1);
                        // Example: a source 640 wide and a copy 320 wide give offsetX 20 at x 10,
                        // so the image is drawn at -10 and source column 20 lands in column 10.
                        int offsetX = x * sourceWidth / snapshot.displayWidth;
                        int offsetY = y * sourceHeight / snapshot.displayHeight;

                        screen.drawImage(snapshot.renderer.images[snapshot.snapshotSlot], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Resumes the scheduler paused by the constructor, including when decoding failed.
            snapshot.engine.scheduler.resume();
        } else {
            try {
                // With no data, the camera is still stopped and closed, errors while doing so are
                // ignored, and the scheduler is not resumed here.
                snapshot.snapshotImage = null;
                snapshot.player.stop();
                snapshot.videoControl.setVisible(false);
                snapshot.player.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Gives other classes the engine this canvas was built with.
     */
    static GameView getEngine(SnapshotCanvas snapshot) {
        return snapshot.engine;
    }
}
