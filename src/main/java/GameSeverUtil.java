import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class GameSeverUtil {

    /**
     * A missing file throws IOException and malformed JSON throws JSONException.
     */
    public static JSONObject readConfig(String path) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
