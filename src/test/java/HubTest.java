/*
 * Walks the hub's entries and checks that each opens its screen and leads back to the hub, which
 * is screen 3 in these tests. It then pauses and resumes the app and checks the pause message,
 * which stays until a tap. Finally it exits and checks that a settings record file was written
 * under the emulator's home folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HubTest {
    /**
     * Y centres of the hub buttons, 86 pixels apart, all tapped at x 240; the other tests reuse
     * them.
     */
    static final int PLAY = 228, PHOTO = 314, OPTIONS = 400, SCORES = 486, EXIT = 572;

    static void open(int y, int screen) throws Exception {
        Emulator.tap(240, y);
        Emulator.waitScreen(screen);
    }

    @Test
    public void everyEntryOpensItsScreenAndReturnsAndExitSaves() throws Exception {
        Emulator.start();
        Emulator.toHub();
        open(OPTIONS, 4);
        // (100, 740) is the back control on these screens, but on the play screen it opens the
        // pause menu instead, as the wait below shows.
        Emulator.tap(100, 740);
        Emulator.waitScreen(3);
        open(SCORES, 5);
        Emulator.tap(240, 400);
        Emulator.waitScreen(3);
        open(PHOTO, 7);
        Emulator.tap(100, 740);
        Emulator.waitScreen(3);
        open(PLAY, 6);
        Emulator.tap(100, 740);
        Emulator.waitFor(() -> (Boolean) Emulator.get(GameBase.gameScreen, "pauseMenuOpen"), 3000);
        // The pause menu's last item leaves the game for the hub.
        Emulator.tap(240, 563);
        Emulator.waitScreen(3);

        // The app is paused and resumed: the pause message shows until the screen is touched.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertTrue(GameBase.gameView.paused);
        // Alpha is masked off, so only the RGB of the pause message's background at the corner is
        // compared.
        assertEquals(0x304060, Emulator.shot().getRGB(5, 5) & 0xffffff);
        Emulator.tap(240, 400);
        Emulator.waitFor(() -> !GameBase.gameView.paused, 3000);

        Emulator.tap(240, EXIT);
        // The record file is checked only after the loop thread is gone, which is taken as the
        // sign that exit finished saving.
        Emulator.waitFor(() -> Emulator.get(GameBase.gameView, "loopThread") == null, 5000);
        assertTrue(new File(Emulator.home, ".microemulator/suite-null/MOSNTERMANIA_CFG.rs").exists());
    }
}

