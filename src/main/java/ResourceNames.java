/*
 * Holds a second static catalog from integer ids to file names, here for audio clips, tile map
 * data and sprite data, and turns an id into an absolute resource path. registerResources must run
 * before getResourcePath, which otherwise finds no entry. The table is separate from the image
 * catalog, so an id such as 2130706560 names tilemap.bin here but a different file there.
 */
import java.util.Hashtable;

public final class ResourceNames {
	/** The catalog mapping resource ids to file names. */
	private static Hashtable resourceNames = new Hashtable();

	/** Registers all resources used by the game. */
	public static void registerResources() {
		// The ids for these seven clips rise in steps of 16, from 2130707808 to 2130707904.
		resourceNames.put(new Integer(2130707808), "intro.mp3");
		resourceNames.put(new Integer(2130707824), "splash.mp3");
		resourceNames.put(new Integer(2130707840), "fase1.mp3");
		resourceNames.put(new Integer(2130707856), "fase2.mp3");
		resourceNames.put(new Integer(2130707872), "fase3.mp3");
		resourceNames.put(new Integer(2130707888), "fase4.mp3");
		resourceNames.put(new Integer(2130707904), "powerup.mp3");

		resourceNames.put(new Integer(2130707472), "gameover03.mp3");
		resourceNames.put(new Integer(2130707504), "joyco.mp3");
		resourceNames.put(new Integer(2130707456), "item02.mp3");
		resourceNames.put(new Integer(2130707488), "vuelta01.mp3");
		resourceNames.put(new Integer(2130707536), "paquito_ok.mp3");
		resourceNames.put(new Integer(2130707568), "frankie_muerte02.mp3");
		resourceNames.put(new Integer(2130707584), "mammy_muerte02.mp3");
		resourceNames.put(new Integer(2130707600), "vampirin_muerte03.mp3");
		resourceNames.put(new Integer(2130707712), "wolfman_muerte01.mp3");
		resourceNames.put(new Integer(2130707728), "risa01.mp3");

		// TILE MAPS
		resourceNames.put(new Integer(2130706560), "tilemap.bin");
		resourceNames.put(new Integer(2130706576), "tilemap_ext.bin");
		resourceNames.put(new Integer(2130706688), "tilemap_collision.bin");
		resourceNames.put(new Integer(2130706561), "tilemap2.bin");
		resourceNames.put(new Integer(2130706577), "tilemap2_ext.bin");
		resourceNames.put(new Integer(2130706689), "tilemap2_col.bin");
		resourceNames.put(new Integer(2130706562), "tilemap3.bin");
		resourceNames.put(new Integer(2130706578), "tilemap3_ext.bin");
		resourceNames.put(new Integer(2130706690), "tilemap3_col.bin");
		resourceNames.put(new Integer(2130706563), "tilemap4.bin");
		resourceNames.put(new Integer(2130706579), "tilemap4_ext.bin");
		resourceNames.put(new Integer(2130706691), "tilemap4_col.bin");

		// SPRITES
		resourceNames.put(new Integer(2130706704), "frankie_down.bin");
		resourceNames.put(new Integer(2130706720), "frankie_up.bin");
		resourceNames.put(new Integer(2130706736), "frankie_left.bin");
		resourceNames.put(new Integer(2130706752), "frankie_right.bin");
		resourceNames.put(new Integer(2130706768), "paq_down.bin");
		resourceNames.put(new Integer(2130706784), "paq_up.bin");
		resourceNames.put(new Integer(2130706800), "paq_left.bin");
		resourceNames.put(new Integer(2130706816), "paq_right.bin");
		resourceNames.put(new Integer(2130706832), "paqh_down.bin");
		resourceNames.put(new Integer(2130706944), "paqh_up.bin");
		resourceNames.put(new Integer(2130706960), "paqh_left.bin");
		resourceNames.put(new Integer(2130706976), "paqh_right.bin");
		resourceNames.put(new Integer(2130706992), "paqp_down.bin");
		resourceNames.put(new Integer(2130707008), "paqp_up.bin");
		resourceNames.put(new Integer(2130707024), "paqp_left.bin");
		resourceNames.put(new Integer(2130707040), "paqp_right.bin");
		resourceNames.put(new Integer(2130707056), "shadow.bin");
		resourceNames.put(new Integer(2130707072), "wolf_down.bin");
		resourceNames.put(new Integer(2130707088), "wolf_up.bin");
		resourceNames.put(new Integer(2130707200), "wolf_left.bin");
		resourceNames.put(new Integer(2130707216), "wolf_right.bin");
		resourceNames.put(new Integer(2130707232), "vamp_down.bin");
		resourceNames.put(new Integer(2130707248), "vamp_up.bin");
		resourceNames.put(new Integer(2130707264), "vamp_left.bin");
		resourceNames.put(new Integer(2130707280), "vamp_right.bin");
		resourceNames.put(new Integer(2130707296), "mamm_down.bin");
		resourceNames.put(new Integer(2130707312), "mamm_up.bin");
		resourceNames.put(new Integer(2130707328), "mamm_left.bin");
		resourceNames.put(new Integer(2130707344), "mamm_right.bin");
		resourceNames.put(new Integer(2130707360), "truffle.bin");
		resourceNames.put(new Integer(2130707376), "cake.bin");
		resourceNames.put(new Integer(2130707392), "shoes.bin");
		resourceNames.put(new Integer(2130707408), "cupcake.bin");
		resourceNames.put(new Integer(2130707424), "paq_death.bin");
		resourceNames.put(new Integer(2130707440), "nube.bin");
		// These two ids fall between cupcake.bin at 2130707408 and paq_death.bin at 2130707424, so
		// they do not clash with the step-16 ids around them.
		resourceNames.put(new Integer(2130707412), "meringue.bin");
		resourceNames.put(new Integer(2130707414), "taurine.bin");
		resourceNames.put(new Integer(2130707920), "fl1.bin");
		resourceNames.put(new Integer(2130707936), "fl2.bin");
	}

	/** Returns the path of the resource file registered for a given resource id.
	 * Names starting with "_" are placed in the current locale's folder.
	 * @return The absolute resource path.
	 * @param id The resource id to search for. */
	public static String getResourcePath(int id) {
		String imageName;

		// An unregistered id gives null here, and the startsWith call then throws
		// NullPointerException rather than returning a path.
		imageName = (String) resourceNames.get(new Integer(id));
		if (imageName.startsWith("_")) {
			imageName = GameView.currentLocale.getValue() + "/" + imageName;
		}
		// No registered name begins with an underscore, so each result is a slash plus the name;
		// for example, id 2130707840 gives "/fase1.mp3".
		return "/" + imageName;
	}
}
