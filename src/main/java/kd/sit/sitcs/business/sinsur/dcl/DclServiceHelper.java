/*
 * Shared HRBaseServiceHelper constants, one per entity number: insurance file, declaration person,
 * declaration record, base info and insurance item. As interface fields they are implicitly static
 * and final, so every user shares one helper per entity.
 */
package kd.sit.sitcs.business.sinsur.dcl;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface DclServiceHelper {
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    public static final HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    public static final HRBaseServiceHelper DCL_RECODE_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    public static final HRBaseServiceHelper SINSUR_BASE_HELPER = new HRBaseServiceHelper("hcsi_sibase");
    public static final HRBaseServiceHelper SINSUR_ITEM_HELPER = new HRBaseServiceHelper("sitbs_insuranceitem");
}
