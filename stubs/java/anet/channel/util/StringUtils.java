// Stand-in for the push SDK's anet.channel.util.StringUtils: isBlank.
package anet.channel.util;

public class StringUtils {
    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
