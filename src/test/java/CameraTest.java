/*
 * Drives the monster photo screen end to end in the emulator. It opens screen 7 from the hub and
 * keeps that screen object so PhotoTest.waitState can follow its state. With no camera it checks
 * the return to menu row 9. Then it gives the emulated camera a picture file and checks that a
 * snapshot whose bytes are zeroed returns to state 0. Last, a real snapshot must give sprites 295
 * and 296 their sizes, and the accept taps must write a record store of more than 1000 bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.device.ui.CommandUI;

public class CameraTest {

    @Test
    public void theSnapshotCommandPutsThePhotoUnderTheOvalAndAcceptingSavesIt() throws Exception {
        Emulator.start();
        Emulator.toHub();
        Emulator.tap(240, HubTest.PHOTO);
        Emulator.waitScreen(7);
        // The engine keeps its screens in an array indexed by screen number, so index 7 is the
        // photo screen that opened above.
        PhotoTest.photo = (AppState) ((Object[]) Emulator.get(GameBase.gameView.engine, "screens"))[7];

        // Without a camera the choice goes back to the start menu.
        Emulator.tap(240, 196);
        PhotoTest.waitState(0);
        Emulator.tap(240, 300);
        PhotoTest.waitState(-1);
        assertEquals(9, ((SlotRow) Emulator.get(PhotoTest.photo, "menu")).id);

        File picture = new File(Emulator.home, "photo.jpg");
        PhotoTest.face(picture);
        System.setProperty("camera.picture", picture.getPath());
        Emulator.tap(240, 196);
        PhotoTest.waitState(0);

        // A snapshot that cannot be decoded goes back to the main menu and the game canvas.
        Emulator.tap(240, 300);
        DisplayAccess display = Emulator.display();
        Emulator.waitFor(() -> display.getCurrent() instanceof SnapshotCanvas, 3000);
        // Zeroing the player's captured picture buffer before the command fires leaves nothing
        // that can be decoded.
        Arrays.fill((byte[]) Emulator.get(Emulator.get(display.getCurrent(), "player"), "picture"), (byte) 0);
        // The first command on the current UI is the one CommandHandler compares against
        // SnapshotCanvas.getSnapshotCommand.
        Command snapshot = ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
        display.commandAction(snapshot, display.getCurrent());
        PhotoTest.waitState(0);
        assertTrue(display.getCurrent() instanceof GameView);

        Emulator.tap(240, 300);
        Emulator.waitFor(() -> display.getCurrent() instanceof SnapshotCanvas, 3000);
        snapshot = ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
        assertEquals("Snapshot", snapshot.getLabel());
        display.commandAction(snapshot, display.getCurrent());
        PhotoTest.waitState(2);
        assertTrue(display.getCurrent() instanceof GameView);
        assertEquals(200, GameBase.canvas.getSpriteHeight(295));
        assertEquals(GlowEffect.getScreenSize(), GameBase.canvas.getSpriteHeight(296));

        Emulator.tap(240, 500);
        PhotoTest.waitState(3);
        Emulator.tap(400, 700);
        PhotoTest.waitState(4);
        Emulator.tap(240, 460);
        PhotoTest.waitState(-1);
        // File-backed RMS writes its stores under user.home, which Emulator.home points at a fresh
        // directory, so a store left over from an earlier run cannot satisfy the size check.
        assertTrue(new File(Emulator.home, ".microemulator/suite-null/CUS_45.rs").length() > 1000);
    }
}
