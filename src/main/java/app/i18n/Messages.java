/*
 * Eagerly creates one instance that loads the "internationalization.messages" resource bundle for
 * the default locale. getString throws MissingResourceException for an unknown key, and format
 * fills placeholders through MessageFormat.
 */
package app.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Messages {
    private static final Messages instance = new Messages();
    private ResourceBundle bundle;

    private Messages() {
        bundle = ResourceBundle.getBundle("internationalization.messages");
    }

    public static Messages getInstance() {
        return instance;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public String format(String key, Object... arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
