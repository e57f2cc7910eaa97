/*
 * Starts the app, checks that it opens on screen 0 and taps through to the hub. It then checks the
 * first label's text, the default volume of 60, and that the first button really shows a label, by
 * counting pixels in its box whose blue byte is above 0xc0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {

    @Test
    public void tapsLeadFromTheLogosThroughIntroAndTitleToTheHub() throws Exception {
        Emulator.start();
        assertEquals(0, Emulator.screen());
        Emulator.toHub();
        assertEquals("Play", GameBase.gameView.getText(0).getValue());
        assertEquals(60, GameBase.scheduler.volume);
        // The labels are drawn on the first button: light text pixels on its brown face.
        BufferedImage screen = Emulator.shot();
        int light = 0;
        for (int x = 130; x < 350; x++) {
            for (int y = 210; y < 245; y++) {
                if ((screen.getRGB(x, y) & 0xff) > 0xc0) {
                    light++;
                }
            }
        }
        // More than 20 such pixels in the 220 by 35 box are taken as drawn text rather than the
        // plain button face.
        assertTrue(light > 20);
    }
}
