/*
 * Writes two JPEG faces and one file that is not a picture into the emulated e/photos folder, then
 * drives the photo screen. That screen is engine slot 7, an AppState whose private state field
 * marks each step. It first runs two opening taps (states -3 and -1), then the file browser, an
 * error dialog for the broken file, fitting a chosen face, the animated preview and the save. It
 * ends by starting a game and comparing one pixel of the saved CUS_45 record with canvas image 45.
 * The helpers read private fields of photo through Emulator.get, so photo must be set before any
 * of them runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PhotoTest {
    /**
     * Set once screen 7 is open; state, listed and browse all read it.
     */
    static AppState photo;

    /** A small JPEG photo: a light oval face on a blue ground. */
    static void face(File file) throws Exception {
        BufferedImage image = new BufferedImage(160, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 120, 200));
        g.fillRect(0, 0, 160, 200);
        g.setColor(new Color(230, 190, 150));
        g.fillOval(40, 40, 80, 110);
        g.setColor(Color.BLACK);
        g.fillOval(60, 75, 10, 10);
        g.fillOval(90, 75, 10, 10);
        ImageIO.write(image, "jpg", file);
    }

    static int state() throws Exception {
        return (Integer) Emulator.get(photo, "state");
    }

    static void waitState(int state) throws Exception {
        // The extra 300 ms after the state changes lets the new step settle before the next tap.
        Emulator.waitFor(() -> state() == state, 5000);
        Thread.sleep(300);
    }

    static String[] listed() throws Exception {
        Vector entries = (Vector) Emulator.get(photo, "entries");
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            // Each entry's label is read; the first one is the "[..] up" entry for the parent
            // folder.
            names[i] = ((BrowserItem) entries.elementAt(i)).name.getValue();
        }
        return names;
    }

    /** From the hub: the werewolf, then the picture source; waits for the list. */
    static void browse() throws Exception {
        Emulator.tap(240, 196);
        waitState(0);
        Emulator.tap(240, 500);
        // Waits up to 10 s for the browser state, a filled entry list and the end of any save
        // loading, since the list appears only after all three.
        Emulator.waitFor(() -> state() == 1 && Emulator.get(photo, "entries") != null && !AppState.loadingSave, 10000);
        Thread.sleep(300);
    }

    static void hold(int x, int y, int ms) throws Exception {
        // Unlike a tap, the press stays down for ms milliseconds before the release, so a held
        // arrow keeps acting for that whole time.
        Emulator.display().pointerPressed(x, y);
        Thread.sleep(ms);
        Emulator.release(x, y);
    }

    @Test
    public void aChosenPhotoIsFittedPreviewedSavedAndWornInTheNextGame() throws Exception {
        File folder = new File(Emulator.home, ".microemulator/filesystem/e/photos");
        folder.mkdirs();
        face(new File(folder, "face1.jpg"));
        face(new File(folder, "face2.jpg"));
        // These bytes cannot be decoded as an image, so choosing this file is expected to bring up
        // a dialog and fall back to state -1.
        FileOutputStream notPicture = new FileOutputStream(new File(folder, "broken.jpg"));
        notPicture.write("not a picture".getBytes());
        notPicture.close();

        Emulator.start();
        Emulator.toHub();
        Emulator.tap(240, HubTest.PHOTO);
        Emulator.waitScreen(7);
        photo = (AppState) ((Object[]) Emulator.get(GameBase.gameView.engine, "screens"))[7];

        Emulator.tap(240, 604);
        waitState(-3);
        Emulator.tap(240, 580);
        waitState(-1);

        browse();
        assertEquals("[..] up", listed()[0]);
        assertTrue(java.util.Arrays.asList(listed()).containsAll(java.util.Arrays.asList("face1.jpg", "face2.jpg", "broken.jpg")));
        int broken = java.util.Arrays.asList(listed()).indexOf("broken.jpg");
        // List rows start at y 220 and are 117 pixels apart; for example, entry 2 is tapped at 220
        // + 234 = 454.
        Emulator.tap(240, 220 + 117 * broken);
        waitState(-3);
        assertTrue(MenuScreen.screens.elementAt(MenuScreen.screens.size() - 1) instanceof DialogBox);
        Emulator.tap(240, 565);
        waitState(-1);

        browse();
        int face = java.util.Arrays.asList(listed()).indexOf("face1.jpg");
        Emulator.tap(240, 220 + 117 * face);
        waitState(2);
        assertEquals(GlowEffect.getScreenSize(), GameBase.canvas.getSpriteHeight(296));

        // Accept, then resize with the up arrow and move with the left arrow.
        Emulator.tap(240, 500);
        waitState(3);
        int height = (Integer) Emulator.get(photo, "rectH");
        Emulator.tap(240, 500);
        // Holding the up arrow is expected to shrink the height of the fitting rectangle.
        hold(240, 495, 600);
        assertTrue((Integer) Emulator.get(photo, "rectH") < height);
        Emulator.tap(400, 700);
        Thread.sleep(300);
        int left = (Integer) Emulator.get(photo, "offsetX");
        Emulator.tap(240, 620);
        // Holding the left arrow is expected to lower offsetX, which moves the face left.
        hold(170, 520, 600);
        assertTrue((Integer) Emulator.get(photo, "offsetX") < left);
        Emulator.tap(400, 700);
        Thread.sleep(300);

        // Forward shows the werewolf wearing the face; accepting saves it.
        Emulator.tap(400, 700);
        waitState(4);
        GlowEffect board = (GlowEffect) Emulator.get(photo, "board");
        double frame = board.frameTime;
        Thread.sleep(500);
        // A frameTime that changes over 500 ms shows that the preview is animating rather than
        // still.
        assertTrue(board.frameTime != frame);
        Emulator.tap(240, 460);
        waitState(-1);
        // More than 1000 bytes means the saved record holds pixel data, not just its header.
        assertTrue(new File(Emulator.home, ".microemulator/suite-null/CUS_45.rs").length() > 1000);

        Emulator.tap(100, 700);
        Emulator.waitScreen(3);
        Emulator.tap(240, HubTest.PLAY);
        Emulator.waitScreen(6);
        assertTrue(GameBase.recordStore.open(new Text("CUS_45"), 0));
        // The record is read as an int, a short width and another short, followed by width-wide
        // rows of int pixels.
        GameBase.recordStore.readInt();
        int width = GameBase.recordStore.readShort();
        GameBase.recordStore.readShort();
        int pixel = 0;
        // The loop reads 12 * width + 11 ints and keeps the last, which is row 12, column 11; with
        // width 100 that is the 1211th pixel.
        for (int i = 0; i < 12 * width + 11; i++) {
            pixel = GameBase.recordStore.readInt();
        }
        GameBase.recordStore.close();
        int[] worn = new int[1];
        // That pixel is expected at (20, 18) of image 45, so in the worn sprite the face is
        // shifted 9 right and 6 down.
        GameBase.canvas.images[45].getRGB(worn, 0, 1, 20, 18, 1, 1);
        assertEquals(pixel, worn[0]);
    }
}
