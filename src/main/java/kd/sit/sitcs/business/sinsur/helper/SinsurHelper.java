/*
 * Holds shared constants for social-insurance files and a helper that turns a null list into an
 * empty one; the private constructor keeps the class from being instantiated.
 */
package kd.sit.sitcs.business.sinsur.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SinsurHelper {
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");


    /** 生效的数据状态 */
    public static final List<String> EFFECT_DATA_STATUS = Arrays.asList("1", "2", "0");

    private SinsurHelper() {
    }

    /**
     * Returns the given list itself when it is not null, otherwise an immutable empty list, so
     * callers can iterate without a null check.
     */
    public static List<DynamicObject> getEntities(List<DynamicObject> dataEntities) {
        if (dataEntities == null) {
            return Collections.emptyList();
        }
        return dataEntities;
    }

}
