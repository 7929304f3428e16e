/*
 * Picks the insured files whose insurance base changed so they get a modification declaration
 * marked "B". filterFileBoIds compares current-period base values per insurance type and property
 * against one of two sources. For files in doublePeriodNormalFileBoIds the source is last period's
 * base info. For files in onlyCurrPeriodNormalFileBoIds it is the existing declaration person
 * entries. Changed files go into modifyFileBoIds and their changed types into adjustBaseMap.
 * genTypeEntryColl later reads that map, so it must run after filterFileBoIds.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;

import org.apache.commons.collections.CollectionUtils;

/**
 * className: DclAdjustBaseService
 * description: 调基 对应的存在社保个人申报信息
 *
 */
public class DclAdjustBaseService extends DclAdjustAndModifyCommonService {
    private static final Log log = LogFactory.getLog(DclAdjustBaseService.class);
    /**
     * File BO id to the insurance type ids whose base value differs. It stays null until
     * filterFileBoIds or a filterValidBoId variant runs, and genTypeEntryColl dereferences it
     * without a check.
     */
    private Map<Long, Set<Long>> adjustBaseMap;

    public DclAdjustBaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }

    @Override
    public void filterFileBoIds() {
        // The loops below read the two file id sets and the grouped base-info maps, so these
        // parent calls must come first.
        filterDoublePeriodFileBoId();
        // Recreated on each call, so results from an earlier filterFileBoIds run are discarded
        // before new comparisons.
        adjustBaseMap = new HashMap<>(fileBoIds.size());
        getDoublePeriodBaseInfo();
        if (doublePeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : doublePeriodNormalFileBoIds) {
                Map<Long, List<DynamicObject>> baseInfoVDyGroupByInsurTypeId = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap());
                Set<Long> currPeriodInsurTypes = baseInfoVDyGroupByInsurTypeId.keySet();
                Map<Long, List<DynamicObject>> lastWelfaretypeBaseMap = lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap());
                Set<Long> lastPeriodInsurTypes = lastWelfaretypeBaseMap.keySet();
                filterValidBoId(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes);
            }
        }
        if (onlyCurrPeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : onlyCurrPeriodNormalFileBoIds) {
                Set<Long> currPeriodInsurTypes = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                Map<Long, List<DynamicObject>> lastPeriodInsurTypes = dclPersonDysGroupByFileBoIdAndInsurType.getOrDefault(fileBoId, Collections.emptyMap());
                filterValidBoIdForIncreaseDclRecord(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes.keySet());
            }
        }
        // When the record names insurance types, only files whose adjusted types overlap them are
        // kept. For example, adjusted {1, 2} with requested {3} is disjoint, so the file is
        // removed; requested {2, 3} keeps it. An empty request list keeps every file.
        if (!dclRecordCalDTO.getInsurTypes().isEmpty()) {
            Iterator<Long> iterator = modifyFileBoIds.iterator();
            while (iterator.hasNext()) {
                Long fileBoId = iterator.next();
                Set<Long> adjustInsurTypes = adjustBaseMap.getOrDefault(fileBoId, Collections.emptySet());
                if (!Collections.disjoint(adjustInsurTypes, dclRecordCalDTO.getInsurTypes())) {
                    continue;
                }
                iterator.remove();
            }
        }
    }

    /**
     * Compares current base info with declaration person rows. For each insurance type on both
     * sides, current rows are grouped by property and person rows by
     * entryentityitem.insuranceitem.insurancetypeattr.id. The first current value from
     * getSiBaseValByProp is then compared, as a string, with the first person row's
     * entryentityitem.numvalue. Example: type 7, property 5, current "5000" against declared
     * "4800" records {file: {7}} and adds the file to modifyFileBoIds.
     */
    private void filterValidBoIdForIncreaseDclRecord(Long fileBoId, Set<Long> currPeriodInsurTypes, Set<Long> lastPeriodInsurTypes) {
        if (adjustBaseMap == null) {
            adjustBaseMap = new HashMap<>(doublePeriodNormalFileBoIds.size());
        }
        Set<Long> retainInsurTypes = new HashSet<>(currPeriodInsurTypes);
        // Only types present on both sides are compared; a type that exists on just one side never
        // counts as a base change here.
        retainInsurTypes.retainAll(lastPeriodInsurTypes);
        boolean isChanged = false;
        if (retainInsurTypes.size() > 0) {
            for (Long insurType : retainInsurTypes) {
                List<DynamicObject> currPeriodBaseInfoVDys = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                List<DynamicObject> dclPersonDys = dclPersonDysGroupByFileBoIdAndInsurType.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                if (!CollectionUtils.isEmpty(currPeriodBaseInfoVDys) && !CollectionUtils.isEmpty(dclPersonDys)) {
                    Map<Long, List<DynamicObject>> currPeriodBaseInfoGroupByInsurProp = getSiBaseInfoGroupByInsurProp(currPeriodBaseInfoVDys);
                    Map<Long, List<DynamicObject>> dclPersonDyGroupByInsurProp = dclPersonDys.stream().collect(Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("entryentityitem.insuranceitem.insurancetypeattr.id")));
                    for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfoGroupByInsurProp.entrySet()) {
                        Long insurPropId = entry.getKey();
                        List<DynamicObject> dclPersonInfos = dclPersonDyGroupByInsurProp.get(insurPropId);
                        if (!CollectionUtils.isEmpty(entry.getValue()) && !CollectionUtils.isEmpty(dclPersonInfos)) {
                            String currPeriodInsurItemVal = getSiBaseValByProp(entry.getValue().get(0), insurPropId);
                            String dclPersonItemVal = dclPersonInfos.get(0).getString("entryentityitem.numvalue");
                            if (!HRStringUtils.equals(currPeriodInsurItemVal, dclPersonItemVal)) {
                                adjustBaseMap.computeIfAbsent(fileBoId, key -> new HashSet<>(retainInsurTypes.size())).add(insurType);
                                isChanged = true;
                                // Leaves only the property loop: once one property of this type
                                // differs, the type is recorded and the next type is checked, so a
                                // file can collect several types.
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The file is added at most once per call even when several types changed.
        if (isChanged) {
            modifyFileBoIds.add(fileBoId);
        }
    }

    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {
        // Files with no recorded change pass an empty set, so initTypeEntry receives no insurance
        // types for them.
        Set<Long> baseInsurTypeIds = adjustBaseMap.getOrDefault(fileId, Collections.emptySet());
        initTypeEntry(entityType, typeEntryEntity, baseInsurTypeIds, "B");
    }

    /**
     * Same comparison as filterValidBoIdForIncreaseDclRecord, but both sides come from base info:
     * current period against last period, each value read through getSiBaseValByProp for the same
     * property. Mismatches fill adjustBaseMap and modifyFileBoIds as there.
     */
    protected void filterValidBoId(Long fileBoId, Set<Long> currPeriodInsurTypes, Set<Long> lastPeriodInsurTypes) {
        if (adjustBaseMap == null) {
            adjustBaseMap = new HashMap<>(doublePeriodNormalFileBoIds.size());
        }
        Set<Long> retainInsurTypes = new HashSet<>(currPeriodInsurTypes);
        retainInsurTypes.retainAll(lastPeriodInsurTypes);
        boolean isChanged = false;
        if (retainInsurTypes.size() > 0) {
            for (Long insurType : retainInsurTypes) {
                List<DynamicObject> currPeriodBaseInfoVDys = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                List<DynamicObject> lastPeriodBaseInfoVDys = lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                if (!CollectionUtils.isEmpty(currPeriodBaseInfoVDys) && !CollectionUtils.isEmpty(lastPeriodBaseInfoVDys)) {
                    Map<Long, List<DynamicObject>> currPeriodBaseInfoGroupByInsurProp = getSiBaseInfoGroupByInsurProp(currPeriodBaseInfoVDys);
                    Map<Long, List<DynamicObject>> lastPeriodBaseInfoGroupByInsurProp = getSiBaseInfoGroupByInsurProp(lastPeriodBaseInfoVDys);
                    for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfoGroupByInsurProp.entrySet()) {
                        Long insurPropId = entry.getKey();
                        List<DynamicObject> lastBaseInfos = lastPeriodBaseInfoGroupByInsurProp.get(insurPropId);
                        if (!CollectionUtils.isEmpty(entry.getValue()) && !CollectionUtils.isEmpty(lastBaseInfos)) {
                            String currPeriodInsurItemVal = getSiBaseValByProp(entry.getValue().get(0), insurPropId);
                            String lastPeriodInsurItemVal = getSiBaseValByProp(lastBaseInfos.get(0), insurPropId);
                            if (!HRStringUtils.equals(currPeriodInsurItemVal, lastPeriodInsurItemVal)) {
                                adjustBaseMap.computeIfAbsent(fileBoId, key -> new HashSet<>(retainInsurTypes.size())).add(insurType);
                                isChanged = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (isChanged) {
            modifyFileBoIds.add(fileBoId);
        }
    }
}
