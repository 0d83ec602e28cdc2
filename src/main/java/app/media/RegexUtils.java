package app.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small regular-expression helpers for file names, suffixes, time labels and URLs.
 */
public class RegexUtils {

    /**
     * Returns the last capture group of the first match, or the whole match when the pattern has
     * no group. No match, or a null input, gives "". With ".*\\.(.*)" the greedy prefix makes
     * "a.b.mp3" give "mp3"; with "(.*)\\." it gives "a.b".
     */
    public static String extractLastGroup(String regex, String input) {
        if (regex == null || input == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(regex).matcher(input);
        if (!matcher.find()) {
            return "";
        }
        String group = matcher.group(matcher.groupCount());
        return group != null ? group : "";
    }

    /**
     * True when the pattern occurs anywhere in the input (Matcher.find). A null input gives false.
     */
    public static boolean containsPattern(String regex, String input) {
        if (regex == null || input == null) {
            return false;
        }
        return Pattern.compile(regex).matcher(input).find();
    }
}
