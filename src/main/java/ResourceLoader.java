import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens resources of the jar by name; names are given without the leading slash.
 */
public final class ResourceLoader {

    /**
     * A missing resource throws IOException, which is what the callers catch.
     */
    public static DataInputStream open(String name) throws IOException {
        InputStream stream = ResourceLoader.class.getResourceAsStream("/" + name);
        if (stream == null) {
            throw new IOException("resource not found: " + name);
        }
        return new DataInputStream(stream);
    }
}
