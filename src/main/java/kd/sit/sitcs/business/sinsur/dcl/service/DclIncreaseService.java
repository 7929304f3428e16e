/*
 * Decides which files count as increases. A file must be normal this month. If it was also normal
 * last month, its change records of type "B" must pass checkInsurTypesSame.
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
 * 增员变动
 *
 */
public class DclIncreaseService extends DclIncreaseAndDecreaseCommonService {

    public DclIncreaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds,Table<Long,Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
        // Using the period end date lets the parent reuse one base-info query for both the
        // specific-period map and the current-period map.
        this.setSpecificPeriodDate(dclRecordCalDTO.getPeriodEndDate());
    }

    /**
     * 根据不同【社保档案状态】核对，增员的档案
     */
    @Override
    protected void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> validFileBoIds) {
        // Results go straight into modifyFileBoIds rather than validFileBoIds, so they stay
        // subject to the parent's insurance-type pruning. The both-normal branch is reached only
        // when the declaration does not have exactly one insurance type.
        if (SITStringUtils.equals(currFileStatus, "normal")) {
            if (SITStringUtils.equals(lastFileStatus, "normal")) {
                // 取出这一个周期此档案的变动人员数据（如果没有就是空的map），判断险种信息是否一致
                Map<String, List<DynamicObject>> dclPersonMap = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap());
                List<DynamicObject> currDclPersonDys = dclPersonMap.getOrDefault("B", Collections.emptyList());
                if (checkInsurTypesSame(currDclPersonDys)) {
                    modifyFileBoIds.add(dto.getBoId());
                }
            } else {
                modifyFileBoIds.add(dto.getBoId());
            }
        }
    }

}
