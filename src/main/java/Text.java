/*
 * Wraps a String and splits it into lines that fit a pixel width measured by a TextRenderer.
 * wrapLines breaks at newlines, trims spaces, then breaks each line at spaces when wordWrap is set
 * or at any character otherwise.
 */
import java.util.Vector;

public final class Text {
    /**
     * Shared by every Text and true from class load.
     */
    public static boolean wordWrap;
    private String value;
    public Text(String text) {
        this.value = text;
    }
    public Text() {
    }
    static {
        Text.wordWrap = true;
    }
    
    public final String getValue() {
        return this.value;
    }
    /**
     * Returns the argument itself when this value is null, this object when only the argument's
     * value is null, and a new concatenated Text otherwise.
     */
    public final Text append(final Text text) {
        if (value == null) {
            return text;
        }
        if (text.value != null) {
            return new Text(this.value.concat(text.value));
        }
        return this;
    }
    
    private char charAt(final int index) {
        return this.value.charAt(index);
    }
    public final boolean equalsValue(final Text text) {
        return this.value.equals(text.value);
    }
    public final int length() {
        return this.value.length();
    }
    public final Text slice(final int begin, final int end) {
        return new Text(this.value.substring(begin, end));
    }
    /**
     * Strips only space characters; an all-space value yields an empty Text.
     */
    private Text trim() {
        if (value.length() > 0) {
            int begin = 0;
            while (begin < value.length() && charAt(begin) == ' ') {
                ++begin;
            }

            int end;
            for (end = value.length() - 1; end >= begin && charAt(end) == ' '; --end) {}

            return this.slice(begin, end + 1);
        }
        return this;
    }

    public static Text fromInt(final int number) {
        return new Text(String.valueOf(number));
    }
    public final Text[] wrap(final int maxWidth, final TextRenderer textRenderer) {
        return this.wrapLines(maxWidth, textRenderer);
    }
  
    public final Text[] wrapLines(final int maxWidth, final TextRenderer textRenderer) {
        if (textRenderer != null) {
            final Vector<Text> vector = new Vector<Text>();
            final int length = this.value.length();
            int start = 0;
            int end;
            do {
                // A trailing newline adds no empty line, as the loop stops once start reaches
                // length; an empty value still yields one empty line.
                if ((end = this.value.indexOf('\n', start)) == -1) {
                    end = length;
                }
                vector.addElement(this.slice(start, end).trim());
            } while ((start = end + 1) < length);

            // split each line into pieces that fit the width, working from the last line
            for (int i = vector.size() - 1; i >= 0; --i) {
                final Text text;
                if ((text = vector.elementAt(i)) != null && text.value.length() > 0) {
                    vector.removeElementAt(i);

                    final int lineLength = text.value.length();
                    int segmentStart = 0;
                    int insertAt = i;
                    for (int j = 0; j < lineLength; ++j) {
                        // Without wordWrap every character is a break point, so the slice grows
                        // one character at a time.
                        if (text.charAt(j) == ' ' || j == lineLength - 1 || !Text.wordWrap) {
                            int segmentEnd = j;
                            if (j == lineLength - 1 || !wordWrap) {
                                ++segmentEnd;
                            }
                            final Text slice;
                            if (textRenderer.stringWidth(slice = text.slice(segmentStart, segmentEnd)) > maxWidth) {
                                if (!wordWrap) {
                                    final int cut = slice.value.length() - 1;
                                    // The slice that first overflows loses its last character,
                                    // which starts the next piece.
                                    vector.insertElementAt(slice.slice(0, cut), insertAt);
                                    segmentStart += cut;
                                    // At the line's end, that last character is a piece of its own.
                                    if (j == lineLength - 1) {
                                        vector.insertElementAt(text.slice(segmentStart, lineLength), ++insertAt);
                                    }
                                }
                                else {
                                    int lastSpace;
                                    // Example with room for five characters on "aa bb cc": at the
                                    // last character "aa bb cc" overflows, "aa bb" is emitted, j
                                    // moves to the space at 5 and the scan resumes at 6, where
                                    // "cc" fits and is emitted. A slice with no space is emitted
                                    // whole even when it overflows.
                                    if ((lastSpace = slice.value.lastIndexOf(' ')) >= 0) {
                                        vector.insertElementAt(slice.slice(0, lastSpace), insertAt);
                                        j = segmentStart + lastSpace;
                                    }
                                    else {
                                        vector.insertElementAt(slice, insertAt);
                                    }
                                    segmentStart = j + 1;
                                }
                                ++insertAt;
                            }
                            else if (j == lineLength - 1) {
                                // Fitting slices keep growing and are emitted only at the line's
                                // end.
                                vector.insertElementAt(slice, insertAt);
                            }
                        }
                    }
                }
            }
            
            final int size;
            final Text[] array = new Text[size = vector.size()];
            for (int i = 0; i < size; ++i) {
                array[i] = vector.elementAt(i);
            }
            return array;
        }
        // No renderer gives null rather than an array.
        return null;
    }
}
