/*
 * Plays a game until the player is caught on the last life with a qualifying score, then enters a
 * three-letter name. It checks that the name lands at rank four and that the table survives the
 * app exiting, its in-memory copy being wiped and the app starting again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void aQualifyingGameEntersTheNameAtItsRankAndTheTableSurvivesARestart() throws Exception {
        GameTest.play();
        // 35000 falls between the 50000 and 30000 entries of the starting table, so the name
        // entered below is expected at index 3.
        Emulator.set(GameTest.game, "score", 35000);
        // With one life left, a single catch is expected to end the game, so the wait below is for
        // gameState 5 rather than a restarted level.
        Emulator.set(GameTest.game, "lives", 1);
        GameTest.catchPlayer();
        Emulator.waitFor(() -> GameTest.number("gameState") == 5, 15000);
        Emulator.tap(240, 400);
        Emulator.waitScreen(8);

        // Letters step forward on a tap on their right half: C, B, A.
        Emulator.tap(300, 270);
        Emulator.tap(300, 270);
        Emulator.tap(300, 356);
        Emulator.tap(240, 528);
        Emulator.waitScreen(5);
        assertEquals(35000, HighScoreScreen.recordScores[3]);
        assertEquals("CBA", HighScoreRulesTest.names()[3]);

        Emulator.tap(240, 400);
        Emulator.waitScreen(3);
        Emulator.tap(240, HubTest.EXIT);
        Emulator.waitFor(() -> Emulator.get(GameBase.gameView, "loopThread") == null, 5000);

        Text[] names = (Text[]) Emulator.get(HighScoreScreen.class, "recordNames");
        // The table is wiped in memory only, so whatever the restart shows can only come from what
        // the exit stored.
        Arrays.fill(names, null);
        Arrays.fill(HighScoreScreen.recordScores, 0);
        assertNull(names[3]);
        Emulator.start();
        assertEquals("CBA", HighScoreRulesTest.names()[3]);
        assertEquals(35000, HighScoreScreen.recordScores[3]);
        // 20000 now at the last index shows that the old sixth entry was pushed out and that the
        // shortened table was the one saved.
        assertEquals(20000, HighScoreScreen.recordScores[5]);
    }
}
