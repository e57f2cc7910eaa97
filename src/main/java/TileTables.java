/*
 * In init, builds a table that maps each text id from 0 to 60 to itself, plus one empty 61-entry
 * Text array per locale, keyed by the locale's value. init must run before lookup, because an
 * empty table makes every lookup throw. Calling init again puts fresh arrays under the same keys,
 * replacing any texts stored in the previous ones.
 */
import java.util.Hashtable;

/** Holds an identity table of text ids and a 61-slot text array per locale. */
public final class TileTables
{
	/**
	 * Keys and values are both Integer; the 61 pairs registered in init are its only contents.
	 */
	private static Hashtable textSlots = new Hashtable();
	/**
	 * If the two locale values were equal, the second put would replace the first array and only
	 * one entry would remain.
	 */
	private static Hashtable localeTexts = new Hashtable();

	/**
	 * Each new Text array starts with all 61 slots null; nothing in init fills them.
	 */
	public static void init()
	{
		// Each array has indexes 0 to 60, matching the ids registered below, so any value lookup
		// returns is a valid index into either array.
		localeTexts.put(GameView.englishLocale.getValue(), new Text[61]);
		localeTexts.put(GameView.spanishLocale.getValue(), new Text[61]);

		// Identity pairs, so for example lookup(37) returns 37.
		textSlots.put(new Integer(0), new Integer(0));
		textSlots.put(new Integer(1), new Integer(1));
		textSlots.put(new Integer(2), new Integer(2));
		textSlots.put(new Integer(3), new Integer(3));
		textSlots.put(new Integer(4), new Integer(4));
		textSlots.put(new Integer(5), new Integer(5));
		textSlots.put(new Integer(6), new Integer(6));
		textSlots.put(new Integer(7), new Integer(7));
		textSlots.put(new Integer(8), new Integer(8));
		textSlots.put(new Integer(9), new Integer(9));
		textSlots.put(new Integer(10), new Integer(10));
		textSlots.put(new Integer(11), new Integer(11));
		textSlots.put(new Integer(12), new Integer(12));
		textSlots.put(new Integer(13), new Integer(13));
		textSlots.put(new Integer(14), new Integer(14));
		textSlots.put(new Integer(15), new Integer(15));
		textSlots.put(new Integer(16), new Integer(16));
		textSlots.put(new Integer(17), new Integer(17));
		textSlots.put(new Integer(18), new Integer(18));
		textSlots.put(new Integer(19), new Integer(19));
		textSlots.put(new Integer(20), new Integer(20));
		textSlots.put(new Integer(21), new Integer(21));
		textSlots.put(new Integer(22), new Integer(22));
		textSlots.put(new Integer(23), new Integer(23));
		textSlots.put(new Integer(24), new Integer(24));
		textSlots.put(new Integer(25), new Integer(25));
		textSlots.put(new Integer(26), new Integer(26));
		textSlots.put(new Integer(27), new Integer(27));
		textSlots.put(new Integer(28), new Integer(28));
		textSlots.put(new Integer(29), new Integer(29));
		textSlots.put(new Integer(30), new Integer(30));
		textSlots.put(new Integer(31), new Integer(31));
		textSlots.put(new Integer(32), new Integer(32));
		textSlots.put(new Integer(33), new Integer(33));
		textSlots.put(new Integer(34), new Integer(34));
		textSlots.put(new Integer(35), new Integer(35));
		textSlots.put(new Integer(36), new Integer(36));
		textSlots.put(new Integer(37), new Integer(37));
		textSlots.put(new Integer(38), new Integer(38));
		textSlots.put(new Integer(39), new Integer(39));
		textSlots.put(new Integer(40), new Integer(40));
		textSlots.put(new Integer(41), new Integer(41));
		textSlots.put(new Integer(42), new Integer(42));
		textSlots.put(new Integer(43), new Integer(43));
		textSlots.put(new Integer(44), new Integer(44));
		textSlots.put(new Integer(45), new Integer(45));
		textSlots.put(new Integer(46), new Integer(46));
		textSlots.put(new Integer(47), new Integer(47));
		textSlots.put(new Integer(48), new Integer(48));
		textSlots.put(new Integer(49), new Integer(49));
		textSlots.put(new Integer(50), new Integer(50));
		textSlots.put(new Integer(51), new Integer(51));
		textSlots.put(new Integer(52), new Integer(52));
		textSlots.put(new Integer(53), new Integer(53));
		textSlots.put(new Integer(54), new Integer(54));
		textSlots.put(new Integer(55), new Integer(55));
		textSlots.put(new Integer(56), new Integer(56));
		textSlots.put(new Integer(57), new Integer(57));
		textSlots.put(new Integer(58), new Integer(58));
		textSlots.put(new Integer(59), new Integer(59));
		textSlots.put(new Integer(60), new Integer(60));
	}

	/**
	 * Returns id unchanged for 0 to 60. Any other value gets null from the table, and intValue
	 * then throws NullPointerException.
	 */
	public static int lookup(int id)
	{
		// A fresh Integer finds the stored key because Hashtable compares keys with equals and
		// hashCode, which depend only on the int value.
		return ((Integer) textSlots.get(new Integer(id))).intValue();
	}
}
