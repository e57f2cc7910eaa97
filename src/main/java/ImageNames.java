/*
 * Maps integer resource ids to image file names in one static Hashtable and turns an id back into
 * an absolute resource path. registerImages fills the table and must run before any getImagePath
 * call, because until then every lookup finds nothing. getImagePath reads the name, adds the
 * current locale's folder for names with a leading underscore, and always prefixes a slash. The
 * table is shared by all callers and never cleared, so a second registration puts the same pairs
 * again.
 */
import java.util.Hashtable;

public final class ImageNames {
	/** The catalog mapping resource ids to file names. */
	private static Hashtable imageNames = new Hashtable();

	/** Registers all image resources used by the game. */
	public static void registerImages() {
		// Each id below appears once, so no put overwrites another; a reused id would replace the
		// earlier file name, because Hashtable.put keeps only the latest value per key.
		imageNames.put(new Integer(2130706448), "logo2.png");
		imageNames.put(new Integer(2130706449), "logo1.png");
		imageNames.put(new Integer(2130706464), "splash.jpg");
		imageNames.put(new Integer(2130706544), "win.png");
		imageNames.put(new Integer(2130706560), "boton.png");
		imageNames.put(new Integer(2130706592), "boton_right.png");
		imageNames.put(new Integer(2130706656), "right.png");
		imageNames.put(new Integer(133169378), "bola.png");
		imageNames.put(new Integer(133169380), "frankie_down.png");
		imageNames.put(new Integer(133169381), "frankie_up.png");
		imageNames.put(new Integer(133169382), "frankie_left.png");
		imageNames.put(new Integer(133169383), "frankie_right.png");
		imageNames.put(new Integer(133169384), "frankie_texture.png");
		imageNames.put(new Integer(133169385), "tex_overlay.png");
		imageNames.put(new Integer(133169386), "paq_down.png");
		imageNames.put(new Integer(133169387), "paq_up.png");
		imageNames.put(new Integer(133169388), "paq_left.png");
		imageNames.put(new Integer(133169389), "paq_right.png");
		imageNames.put(new Integer(133169390), "paqh_down.png");
		imageNames.put(new Integer(133169391), "paqh_up.png");
		imageNames.put(new Integer(133169392), "paqh_left.png");
		imageNames.put(new Integer(133169393), "paqh_right.png");
		imageNames.put(new Integer(133169394), "paqp_down.png");
		imageNames.put(new Integer(133169395), "paqp_up.png");
		imageNames.put(new Integer(133169396), "paqp_left.png");
		imageNames.put(new Integer(133169397), "paqp_right.png");
		imageNames.put(new Integer(133169398), "shadow.png");
		imageNames.put(new Integer(133169399), "nube.png");
		imageNames.put(new Integer(133169400), "truffle.png");
		imageNames.put(new Integer(133169401), "cake.png");
		imageNames.put(new Integer(133169402), "shoes.png");
		imageNames.put(new Integer(133169403), "cupcake.png");
		imageNames.put(new Integer(133169424), "meringue.png");
		imageNames.put(new Integer(2130706469), "taurine.png");
		imageNames.put(new Integer(133169425), "item_shadow.png");
		imageNames.put(new Integer(133169404), "wolf_down.png");
		imageNames.put(new Integer(133169405), "wolf_up.png");
		imageNames.put(new Integer(133169406), "wolf_left.png");
		imageNames.put(new Integer(133169407), "wolf_right.png");
		imageNames.put(new Integer(133169408), "foto_wolfman.png");
		imageNames.put(new Integer(133169409), "vamp_down.png");
		imageNames.put(new Integer(133169410), "vamp_up.png");
		imageNames.put(new Integer(133169411), "vamp_left.png");
		imageNames.put(new Integer(133169412), "vamp_right.png");
		imageNames.put(new Integer(133169413), "foto_vampirin.png");
		imageNames.put(new Integer(133169414), "mamm_down.png");
		imageNames.put(new Integer(133169415), "mamm_up.png");
		imageNames.put(new Integer(133169416), "mamm_left.png");
		imageNames.put(new Integer(133169417), "mamm_right.png");
		imageNames.put(new Integer(133169418), "foto_mammy.png");
		imageNames.put(new Integer(133169419), "paq_death.png");
		imageNames.put(new Integer(133169421), "lives.png");
		imageNames.put(new Integer(133169422), "opt.png");
		imageNames.put(new Integer(133169443), "back.png");
		imageNames.put(new Integer(133169423), "yes.png");
		imageNames.put(new Integer(133169444), "canc.png");
		imageNames.put(new Integer(133169426), "fade.png");
		imageNames.put(new Integer(133169427), "gameover.png");
		imageNames.put(new Integer(133169428), "telon.png");
		imageNames.put(new Integer(133169429), "intro1.jpg");
		imageNames.put(new Integer(133169430), "intro2.jpg");
		imageNames.put(new Integer(133169431), "boc0.png");
		imageNames.put(new Integer(133169432), "boc1.png");
		imageNames.put(new Integer(133169433), "boc2.png");
		imageNames.put(new Integer(133169434), "boc3.png");
		imageNames.put(new Integer(133169435), "end.jpg");
		imageNames.put(new Integer(133169436), "points1000.png");
		imageNames.put(new Integer(133169437), "points200.png");
		imageNames.put(new Integer(133169438), "points400.png");
		imageNames.put(new Integer(133169439), "points800.png");
		imageNames.put(new Integer(133169440), "points1600.png");
		imageNames.put(new Integer(133169441), "fl1.png");
		imageNames.put(new Integer(133169442), "fl2.png");

		// Each tile set uses a base id plus the tile index, and the four bases sit 256 apart, so
		// the sets stay disjoint while each holds fewer than 256 tiles.
		imageNames.put(new Integer(133169681), "tile0.png");
		// Indexes 1 to 18 give ids 133169682 to 133169699 and names tile1.png to tile18.png, so
		// with tile0 this set has 19 entries.
		for (int i = 1; i < 19; i++) {
			imageNames.put(new Integer(133169681 + i), "tile" + i + ".png");
		}
		imageNames.put(new Integer(133169937), "l2tile0.png");

		// Runs i from 1 to 19, ending at id 133169956 for l2tile19.png, so the set has 20 entries.
		for (int i = 1; i < 20; i++) {
			imageNames.put(new Integer(133169937 + i), "l2tile" + i + ".png");
		}
		imageNames.put(new Integer(133170193), "l3tile0.png");

		// Ends at id 133170214 for l3tile21.png, giving 22 entries.
		for (int i = 1; i < 22; i++) {
			imageNames.put(new Integer(133170193 + i), "l3tile" + i + ".png");
		}
		imageNames.put(new Integer(133170449), "l4tile0.png");

		// Ends at id 133170481 for l4tile32.png, giving 33 entries.
		for (int i = 1; i < 33; i++) {
			imageNames.put(new Integer(133170449 + i), "l4tile" + i + ".png");
		}

		// These three ids also appear in the resource catalog with other files; the tables are
		// separate, so each id resolves only within its own table.
		imageNames.put(new Integer(2130707472), "control.jpg");
		imageNames.put(new Integer(2130707488), "controlpl.jpg");
		imageNames.put(new Integer(2130707504), "controlpr.jpg");
	}

	/** Returns the path of the image file registered for a given resource id.
	 * Names starting with "_" are placed in the current locale's folder.
	 * @return The absolute resource path.
	 * @param id The resource id to search for. */
	public static String getImagePath(int id) {
		String imageName;

		// An id that was never registered, or any id before registerImages runs, gives null here,
		// and the startsWith call below then throws NullPointerException.
		imageName = (String) imageNames.get(new Integer(id));
		// A marked name such as "_a.png" becomes v + "/_a.png" for a locale value v, keeping the
		// underscore in the file name.
		if (imageName.startsWith("_")) {
			imageName = GameView.currentLocale.getValue() + "/" + imageName;
		}
		// None of the names registered above starts with an underscore, so for them the result is
		// a slash plus the name; for example, id 2130706464 gives "/splash.jpg".
		return "/" + imageName;
	}
}
