// Stand-in for the sibling module's data direction / calculation tax type: SUBMIT to tax, RETURN from tax.
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    SUBMIT("1", 1L), RETURN("2", 2L);

    private final String code;
    /** Id of the calculation tax type base data (sitbs_taxitem.caltaxtype). */
    private final Long id;

    CalTaxTypeEnum(String code, Long id) {
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public static boolean fromTaxByCode(String code) {
        return RETURN.code.equals(code);
    }

    public static boolean fromTaxById(Long id) {
        return RETURN.id.equals(id);
    }
}
