// Stand-in for the resolver of insurance item nodes ("II"); uniCode(itemId) also keys a formula result.
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

/** An item's value is the file's pay base of the item's welfare type (group) and attribute. */
public class ISInsurItemUniCodeResolverService extends SInsurBaseValueResolver {
    public static final String CATEGORY = "II";

    public ISInsurItemUniCodeResolverService() {
        super(CATEGORY, "sitbs_insuranceitem", "group");
    }
}
