// Stand-in for the SPI resolving base-calculation formula nodes by category ("II" items, "FI" fetch items).
package kd.sdk.sit.sitbp.business.internal.spi;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.ISInsurFetchItemUniCodeResolverService;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.ISInsurItemUniCodeResolverService;

/** Unique code of a node = category + "_" + id, e.g. "FI_12". */
public interface ISInsurCalItemUniCodeResolverService {

    /** The resolver of the node category; an unknown category is an error. */
    static ISInsurCalItemUniCodeResolverService getResolverBy(String nodeType) {
        if (ISInsurItemUniCodeResolverService.CATEGORY.equals(nodeType)) {
            return new ISInsurItemUniCodeResolverService();
        }
        if (ISInsurFetchItemUniCodeResolverService.CATEGORY.equals(nodeType)) {
            return new ISInsurFetchItemUniCodeResolverService();
        }
        throw new IllegalArgumentException("no social formula node resolver for category " + nodeType);
    }

    /** The unique code of a node field (the id of the item). */
    String uniCode(String field);

    /** The display name of the node with the unique code. */
    String getUnicodeName(String uniCode);

    /**
     * Puts the value of each field for each file into paramIdToParamMap[fileId][uniCode] and the reason a field
     * cannot be fetched into fetchErrMap[fileId][uniCode]; files need "id".
     */
    void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fields, Date date);
}
