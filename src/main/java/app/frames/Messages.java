/*
 * Loads the text bundle once, when the class is first used; a missing key comes back as !key!, for
 * example !General.close!, instead of throwing.
 */
package app.frames;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from app/frames/messages.properties.
 */
public final class Messages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("app.frames.messages");

    public static String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
