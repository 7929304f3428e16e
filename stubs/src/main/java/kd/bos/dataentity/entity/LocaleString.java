// Stand-in for the platform's LocaleString: a text by language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {

    private static final String DEFAULT = "zh_CN";

    public LocaleString(String value) {
        put(DEFAULT, value);
    }

    private LocaleString() {
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /**
     * Prefers zh_CN here; the platform's LocaleString follows the current language.
     */
    public String getLocaleValue() {
        String v = get(DEFAULT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
