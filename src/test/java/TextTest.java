import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextTest {

    static String[] values(Text[] lines) {
        String[] values = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            values[i] = lines[i].getValue();
        }
        return values;
    }

    @Test
    public void blankLinesAndTheLastCharacterOfACutLineAreKept() throws Exception {
        Emulator.start();
        TextRenderer font = new TextRenderer();
        assertArrayEquals(new String[]{"ab", "", "cd"}, values(new Text("ab\n   \ncd").wrap(1000, font)));

        // Without word wrap a line is cut at any character; one too wide at its end keeps it.
        Text.wordWrap = false;
        int width = font.stringWidth(new Text("abc"));
        assertArrayEquals(new String[]{"abc", "d"}, values(new Text("abcd").wrap(width, font)));
    }
}
