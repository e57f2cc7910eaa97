/*
 * Drives the options screen through its volume steps, its sound switch and its information dialog.
 * It then exits and restarts the app to see that the chosen volume was kept, both in the scheduler
 * and in the frame shown by the volume slot on the reopened options screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * Scans the whole screen stack, so a dialog counts whether or not it is on top.
     */
    static boolean dialogShown() {
        for (int i = 0; i < MenuScreen.screens.size(); i++) {
            if (MenuScreen.screens.elementAt(i) instanceof DialogBox) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void soundVolumeAndInformationAndTheVolumeIsKeptAcrossARestart() throws Exception {
        Emulator.start();
        Emulator.toHub();
        assertNotNull(Emulator.get(GameBase.scheduler, "music"));
        Emulator.tap(240, HubTest.OPTIONS);
        Emulator.waitScreen(4);

        // The right half of the volume row raises the default 60 by 10 to 70. Two taps on the left
        // half lower it by 20 to 50.
        Emulator.tap(300, 400);
        assertEquals(70, GameBase.scheduler.volume);
        Emulator.tap(180, 400);
        Emulator.tap(180, 400);
        assertEquals(50, GameBase.scheduler.volume);

        // Switching sound off drops the music player. Switching it back on restarts it on track 1.
        Emulator.tap(300, 228);
        assertFalse(GameBase.scheduler.soundEnabled);
        assertNull(Emulator.get(GameBase.scheduler, "music"));
        Emulator.tap(300, 228);
        assertTrue(GameBase.scheduler.soundEnabled);
        assertEquals(1, Emulator.get(GameBase.scheduler, "musicTrack"));

        Emulator.tap(240, 572);
        Emulator.waitFor(OptionsTest::dialogShown, 2000);
        // (240, 565) closes the dialog; the test then waits until the options screen is back.
        Emulator.tap(240, 565);
        Emulator.waitScreen(4);
        assertFalse(dialogShown());

        Emulator.tap(100, 740);
        Emulator.waitScreen(3);
        Emulator.tap(240, HubTest.EXIT);
        Emulator.waitFor(() -> Emulator.get(GameBase.gameView, "loopThread") == null, 5000);

        Emulator.start();
        assertEquals(50, GameBase.scheduler.volume);
        Emulator.toHub();
        Emulator.tap(240, HubTest.OPTIONS);
        Emulator.waitScreen(4);
        // Slot 4 of the engine's screens array is the options screen, read through its private
        // menu row.
        Object row = Emulator.get(((Object[]) Emulator.get(GameBase.gameView.engine, "screens"))[4], "menuRow");
        SlotItem volume = (SlotItem) ((java.util.Vector) Emulator.get(row, "items")).elementAt(1);
        // Frame 4 is what the volume slot is expected to show for the kept volume of 50 after the
        // restart.
        assertEquals(4, volume.frameIndex);
    }
}
