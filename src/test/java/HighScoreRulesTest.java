import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreRulesTest {

    static String[] names() throws Exception {
        return TextTest.values((Text[]) Emulator.get(HighScoreScreen.class, "recordNames"));
    }

    @Test
    public void scoresStayInOrderTiesGoByLevelAndTheLastEntryIsDropped() throws Exception {
        HighScoreScreen.insertScore(new Text("NEW"), 40000, 8);
        assertArrayEquals(new int[]{100000, 75000, 50000, 40000, 30000, 20000}, HighScoreScreen.recordScores);
        assertArrayEquals(new String[]{"ABC", "DEF", "GHI", "NEW", "JKL", "MNO"}, names());

        // An equal score with a lower or equal level goes below, a higher level above.
        HighScoreScreen.insertScore(new Text("LOW"), 50000, 9);
        assertEquals("LOW", names()[3]);
        HighScoreScreen.insertScore(new Text("TOP"), 50000, 10);
        assertEquals("TOP", names()[2]);
        assertArrayEquals(new int[]{100000, 75000, 50000, 50000, 50000, 40000}, HighScoreScreen.recordScores);

        // A score equal to the last one replaces it.
        HighScoreScreen.insertScore(new Text("END"), 40000, 1);
        assertEquals("END", names()[5]);
    }
}
