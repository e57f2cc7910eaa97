import java.io.InputStream;

/**
 * Opens the game's own resources from the class path.
 */
final class Files {
    public static InputStream open(String absolutePath) {
        return Files.class.getResourceAsStream(absolutePath);
    }
}
