/*
 * Shared part of the adjust-base ("C") and modify ("D") declarations. Both only handle files that
 * are normal at the current period end and compare their present state with an earlier one: last
 * period for files normal at both period ends, or, for files normal only now, what this period's
 * increase declaration of another record declared. filterDoublePeriodFileBoId splits the loaded
 * files into those two groups; getDoublePeriodBaseInfo loads the insured base rows at both period
 * ends and the declared increase rows' item entries, each grouped by file BO id and insurance type.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * 调基、变更申报通用处理
 *
 */
public abstract class DclAdjustAndModifyCommonService extends DclService {
    /**
     * 上期末、本期末档案状态都为正常的档案BOID
     */
    protected Set<Long> doublePeriodNormalFileBoIds = new LinkedHashSet<>(16);
    /**
     * 仅本期末档案状态为正常的档案BOID（上期末无版本或非正常）
     */
    protected Set<Long> onlyCurrPeriodNormalFileBoIds = new LinkedHashSet<>(16);
    /**
     * File BO id to insurance type id to insured base rows effective at the last period end; only
     * files in doublePeriodNormalFileBoIds are queried.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = Collections.emptyMap();
    /**
     * File BO id to insurance type id (the item's group) to flat rows of declared increase ("A")
     * person rows of other records in this period, one row per item entry, carrying
     * entryentityitem.insuranceitem.insurancetypeattr.id and entryentityitem.numvalue; only files in
     * onlyCurrPeriodNormalFileBoIds are queried.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> dclPersonDysGroupByFileBoIdAndInsurType = Collections.emptyMap();

    public DclAdjustAndModifyCommonService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }

    /**
     * Files not normal at the current period end (for example sealed) join neither group.
     */
    protected void filterDoublePeriodFileBoId() {
        doublePeriodNormalFileBoIds.clear();
        onlyCurrPeriodNormalFileBoIds.clear();
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            if (!"normal".equals(dto.getCurrFileStatus())) {
                continue;
            }
            if ("normal".equals(dto.getLastFileStatus())) {
                doublePeriodNormalFileBoIds.add(dto.getBoId());
            } else {
                onlyCurrPeriodNormalFileBoIds.add(dto.getBoId());
            }
        }
    }

    /**
     * Must run after filterDoublePeriodFileBoId. The current-period map covers both groups and is
     * reused by packageDclPersonDys for the item entries.
     */
    protected void getDoublePeriodBaseInfo() {
        Set<Long> allFileBoIds = new HashSet<>(doublePeriodNormalFileBoIds);
        allFileBoIds.addAll(onlyCurrPeriodNormalFileBoIds);
        currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(allFileBoIds, dclRecordCalDTO.getPeriodEndDate());
        lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(doublePeriodNormalFileBoIds, dclRecordCalDTO.getLastPeriodEndDate());
        if (onlyCurrPeriodNormalFileBoIds.isEmpty()) {
            dclPersonDysGroupByFileBoIdAndInsurType = Collections.emptyMap();
            return;
        }
        String selectProps = "id,sinsurfile.id,entryentityitem.insuranceitem.group.id,"
                + "entryentityitem.insuranceitem.insurancetypeattr.id,entryentityitem.numvalue";
        List<DynamicObject> dclPersonDys = getDclPersonDys(onlyCurrPeriodNormalFileBoIds, Optional.of("A"), selectProps);
        // Rows of persons without item entries carry no type and are left out.
        dclPersonDysGroupByFileBoIdAndInsurType = dclPersonDys.stream()
                .filter(dclPersonDy -> dclPersonDy.getLong("entryentityitem.insuranceitem.group.id") != 0L)
                .collect(Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"),
                        Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("entryentityitem.insuranceitem.group.id"))));
    }
}
