// Stand-in for the sibling module's multi-language helper.
package kd.sit.sitbp.business.util;

import kd.bos.lang.Lang;

public class MultiLangHelper {
    private MultiLangHelper() {
    }

    /** Delimiter for joining names in the current language: "、" for Chinese, ", " otherwise. */
    public static String getMultiLangCommaDelimiter() {
        Lang lang = Lang.get();
        return lang != null && lang.toString().startsWith("zh") ? "、" : ", ";
    }
}
