// Stand-in for the platform's i18n text loader: returns the given text with {n} slots filled.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {
    private static final Pattern SLOT = Pattern.compile("\\{(\\d+)}");

    /** Replaces {n} with String.valueOf(args[n]); other text (quotes included) is kept as is. */
    public static String loadKDString(String text, String resId, String projectId, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = SLOT.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        return m.appendTail(sb).toString();
    }
}
