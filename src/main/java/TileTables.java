import java.util.Hashtable;

/** Holds an identity table of frame indices and a 61-slot text array per locale. */
public final class TileTables
{
	private static Hashtable identityMap = new Hashtable();
	private static Hashtable tileArrays = new Hashtable();

	/**
	 * Must run before lookup. Every slot of both Text arrays starts null.
	 */
	public static void init()
	{
		// Keyed by the locale value string, so two locales with equal values would share one
		// entry, the second put replacing the first.
		tileArrays.put(GameView.englishLocale.getValue(), new Text[61]);
		tileArrays.put(GameView.spanishLocale.getValue(), new Text[61]);

		// Keys and values are the same for 0 to 60, matching the 61 slots of each array.
		identityMap.put(new Integer(0), new Integer(0));
		identityMap.put(new Integer(1), new Integer(1));
		identityMap.put(new Integer(2), new Integer(2));
		identityMap.put(new Integer(3), new Integer(3));
		identityMap.put(new Integer(4), new Integer(4));
		identityMap.put(new Integer(5), new Integer(5));
		identityMap.put(new Integer(6), new Integer(6));
		identityMap.put(new Integer(7), new Integer(7));
		identityMap.put(new Integer(8), new Integer(8));
		identityMap.put(new Integer(9), new Integer(9));
		identityMap.put(new Integer(10), new Integer(10));
		identityMap.put(new Integer(11), new Integer(11));
		identityMap.put(new Integer(12), new Integer(12));
		identityMap.put(new Integer(13), new Integer(13));
		identityMap.put(new Integer(14), new Integer(14));
		identityMap.put(new Integer(15), new Integer(15));
		identityMap.put(new Integer(16), new Integer(16));
		identityMap.put(new Integer(17), new Integer(17));
		identityMap.put(new Integer(18), new Integer(18));
		identityMap.put(new Integer(19), new Integer(19));
		identityMap.put(new Integer(20), new Integer(20));
		identityMap.put(new Integer(21), new Integer(21));
		identityMap.put(new Integer(22), new Integer(22));
		identityMap.put(new Integer(23), new Integer(23));
		identityMap.put(new Integer(24), new Integer(24));
		identityMap.put(new Integer(25), new Integer(25));
		identityMap.put(new Integer(26), new Integer(26));
		identityMap.put(new Integer(27), new Integer(27));
		identityMap.put(new Integer(28), new Integer(28));
		identityMap.put(new Integer(29), new Integer(29));
		identityMap.put(new Integer(30), new Integer(30));
		identityMap.put(new Integer(31), new Integer(31));
		identityMap.put(new Integer(32), new Integer(32));
		identityMap.put(new Integer(33), new Integer(33));
		identityMap.put(new Integer(34), new Integer(34));
		identityMap.put(new Integer(35), new Integer(35));
		identityMap.put(new Integer(36), new Integer(36));
		identityMap.put(new Integer(37), new Integer(37));
		identityMap.put(new Integer(38), new Integer(38));
		identityMap.put(new Integer(39), new Integer(39));
		identityMap.put(new Integer(40), new Integer(40));
		identityMap.put(new Integer(41), new Integer(41));
		identityMap.put(new Integer(42), new Integer(42));
		identityMap.put(new Integer(43), new Integer(43));
		identityMap.put(new Integer(44), new Integer(44));
		identityMap.put(new Integer(45), new Integer(45));
		identityMap.put(new Integer(46), new Integer(46));
		identityMap.put(new Integer(47), new Integer(47));
		identityMap.put(new Integer(48), new Integer(48));
		identityMap.put(new Integer(49), new Integer(49));
		identityMap.put(new Integer(50), new Integer(50));
		identityMap.put(new Integer(51), new Integer(51));
		identityMap.put(new Integer(52), new Integer(52));
		identityMap.put(new Integer(53), new Integer(53));
		identityMap.put(new Integer(54), new Integer(54));
		identityMap.put(new Integer(55), new Integer(55));
		identityMap.put(new Integer(56), new Integer(56));
		identityMap.put(new Integer(57), new Integer(57));
		identityMap.put(new Integer(58), new Integer(58));
		identityMap.put(new Integer(59), new Integer(59));
		identityMap.put(new Integer(60), new Integer(60));
	}

	/**
	 * Returns frame unchanged for 0 to 60. Any other value gets null from the table, and intValue
	 * then throws NullPointerException.
	 */
	public static int lookup(int frame)
	{
		return ((Integer) identityMap.get(new Integer(frame))).intValue();
	}
}
