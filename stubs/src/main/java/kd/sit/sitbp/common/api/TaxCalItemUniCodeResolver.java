// Stand-in for the sibling module's resolver of formula result unique codes ("<prefix>_<taxItemId>").
package kd.sit.sitbp.common.api;

import kd.sit.sitbp.common.model.Pair;

public interface TaxCalItemUniCodeResolver {
    /** Splits a unique code at its last '_': key = prefix, value = tax item id. */
    static Pair<String, String> bizCode(String uniCode) {
        int i = uniCode == null ? -1 : uniCode.lastIndexOf('_');
        return i < 0 ? new Pair<>(null, uniCode) : new Pair<>(uniCode.substring(0, i), uniCode.substring(i + 1));
    }
}
