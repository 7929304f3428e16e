/*
 * Decrease declaration: the constructor sets the specific period date to the last period's end
 * date. filterValidFileBoId acts only on files whose current status is "seal". If the last status
 * was "normal", the file goes to modifyFileBoIds. Otherwise it is added to validFileBoIds only
 * when its "A" declaration person rows pass checkInsurTypesSame and the set is non-null.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * className: DclDecreaseService
 * description: 减员
 *
 */
public class DclDecreaseService extends DclIncreaseAndDecreaseCommonService {

    public DclDecreaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
        this.setSpecificPeriodDate(dclRecordCalDTO.getLastPeriodEndDate());
    }

    @Override
    protected void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> validFileBoIds) {
        if (SITStringUtils.equals(currFileStatus, "seal")) {
            // Any other current status leaves the file out of both sets.
            if (!SITStringUtils.equals(lastFileStatus, "normal")) {
                Map<String, List<DynamicObject>> dclPersonMap = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap());
                List<DynamicObject> currDclPersonDys = dclPersonMap.getOrDefault("A", Collections.emptyList());
                if (checkInsurTypesSame(currDclPersonDys) && validFileBoIds != null) {
                    validFileBoIds.add(dto.getBoId());
                }
            } else {
                modifyFileBoIds.add(dto.getBoId());
            }
        }
    }
}
