/*
 * Stand-in for the host platform: localized texts. loadKDString returns the default text (formatted
 * only when args are given); getKDString reads the module's message file, messages.properties.
 */
package kd.bos.dataentity.resource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ResManager {

    private static volatile Properties messages;

    /**
     * key and project are ignored in this stub, so the default text always comes back; the
     * platform looks the text up by key for the current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }

    public static String getKDString(String key, String project, Object... args) {
        String text = messages().getProperty(key, key);
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }

    private static Properties messages() {
        if (messages == null) {
            Properties loaded = new Properties();
            try (InputStream in = ResManager.class.getClassLoader().getResourceAsStream("messages.properties")) {
                if (in != null) {
                    loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException("messages.properties: " + e.getMessage(), e);
            }
            messages = loaded;
        }
        return messages;
    }
}
