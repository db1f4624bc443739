/*
 * Pulls single flat values out of JSON text with a regular expression built from the key on each
 * call. The first match wins, and a field that is absent or does not match the pattern throws
 * IllegalStateException.
 */
package app.relay.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.Regex;

/**
 * Minimal JSON field extraction: flat numeric or URL-safe string values are pulled out by pattern
 * rather than by parsing the whole document.
 */
public abstract class Json {
    public static final Regex SAFE = new Regex("^[A-Za-z0-9_.\\-]*$");

    public static void safe(String s) {
        if (!SAFE.matches(s)) {
            throw new IllegalStateException("unsafe JSON value");
        }
    }

    public static String string(String json, String key) {
        // The value must be quoted, follow the colon with no space, and use only letters, digits,
        // underscore, dot or hyphen; any other character means no match, which is reported as
        // missing.
        Pattern r = Pattern.compile("\"" + key + "\":\"([A-Za-z0-9_.\\-]*)\"");
        Matcher m = r.matcher(json);
        if (m.find()) {
            String g = m.group(1);
            if (g != null) return g;
        }
        throw new IllegalStateException("missing " + key);
    }

    public static long long_(String json, String key) {
        // Only unsigned digit runs match, so {"n":42} gives 42, while "n":-1 or "n":"42" is
        // reported as missing.
        Pattern r = Pattern.compile("\"" + key + "\":(\\d+)");
        Matcher m = r.matcher(json);
        if (m.find()) {
            String g = m.group(1);
            if (g != null) return Long.parseLong(g);
        }
        throw new IllegalStateException("missing " + key);
    }
}
