// Stand-in for the resolver of base fetch item nodes ("FI", sitbs_basefetchitem rows).
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

/** A fetch item names a welfare type and a base attribute read from the file's hcsi_sibase row. */
public class ISInsurFetchItemUniCodeResolverService extends SInsurBaseValueResolver {
    public static final String CATEGORY = "FI";

    public ISInsurFetchItemUniCodeResolverService() {
        super(CATEGORY, "sitbs_basefetchitem", "welfaretype");
    }
}
