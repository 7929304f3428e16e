// Stand-in for the sibling module's base of tax-data algorithm handlers: the parameter keys they read.
package kd.sit.sitbp.business.algo;

public class TaxDataBaseAlgoHandler {
    /** Parameter key of the TaxTaskEntity the handled data belongs to. */
    public static final String PARA_TAXTASK = "para_taxTask";
}
