/*
 * Picks the insured files whose declared file data changed, so they get a modification declaration
 * marked "C". For a file normal at both period ends the comparison starts from the version in force
 * at the last period end (FileInfoDTO.lastFileVId); for a file normal only now it starts from the
 * version this period's increase declaration of another record declared. A file counts as changed
 * when its current version differs from that version and the welfare payer (currCompanyId) or the
 * insured standard (standardBoId) differ between them. Files whose current version was already
 * declared in this period by another increase or modification record are skipped. The type entries
 * list the file's insured types at the current period end, limited to the record's types when it
 * names any; files left without a type are dropped. genTypeEntryColl reads the map filled by
 * filterFileBoIds, so it must run after it.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.DclServiceHelper;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * className: DclModifyService
 * description: 变更 对应的存在社保个人申报信息
 *
 */
public class DclModifyService extends DclAdjustAndModifyCommonService {
    /**
     * File BO id to the insurance type ids written into its type entries.
     */
    private Map<Long, Set<Long>> modifyInsurTypeMap = new HashMap<>(16);

    public DclModifyService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }

    @Override
    public void filterFileBoIds() {
        filterDoublePeriodFileBoId();
        modifyInsurTypeMap = new HashMap<>(fileBoIds.size());
        Set<Long> allFileBoIds = new HashSet<>(doublePeriodNormalFileBoIds);
        allFileBoIds.addAll(onlyCurrPeriodNormalFileBoIds);
        if (allFileBoIds.isEmpty()) {
            return;
        }
        // 档案BOID与比较起点版本ID
        Map<Long, Long> refFileVIdMap = new HashMap<>(allFileBoIds.size());
        for (Long fileBoId : doublePeriodNormalFileBoIds) {
            refFileVIdMap.put(fileBoId, fileInfoDTOMap.get(fileBoId).getLastFileVId());
        }
        // 本期间其他申报记录已申报的档案版本
        Set<Long> declaredFileBoIds = new HashSet<>(16);
        List<DynamicObject> dclPersonDys = getDclPersonDys(allFileBoIds, Optional.empty(),
                "sinsurfile.id,sinsurfilev.id,dclrecord.modifytype");
        for (DynamicObject dclPersonDy : dclPersonDys) {
            Long fileBoId = dclPersonDy.getLong("sinsurfile.id");
            Long declaredFileVId = dclPersonDy.getLong("sinsurfilev.id");
            String modifyType = dclPersonDy.getString("dclrecord.modifytype");
            if (!"A".equals(modifyType) && !"D".equals(modifyType)) {
                continue;
            }
            if (declaredFileVId.equals(fileInfoDTOMap.get(fileBoId).getCurrFileVId())) {
                declaredFileBoIds.add(fileBoId);
            } else if ("A".equals(modifyType) && onlyCurrPeriodNormalFileBoIds.contains(fileBoId)) {
                refFileVIdMap.putIfAbsent(fileBoId, declaredFileVId);
            }
        }
        refFileVIdMap.keySet().removeAll(declaredFileBoIds);
        // Same version (or none to compare with) means nothing changed in this period.
        refFileVIdMap.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() == 0L
                || entry.getValue().equals(fileInfoDTOMap.get(entry.getKey()).getCurrFileVId()));
        if (refFileVIdMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection refFileVDys = DclServiceHelper.SINSUR_FILE_HELPER.queryOriginalCollection(
                "id,welfarepayer.id,sinsurstd.id", new QFilter("id", "in", new HashSet<>(refFileVIdMap.values())).toArray());
        Map<Long, DynamicObject> refFileVDyMap = refFileVDys.stream()
                .collect(Collectors.toMap(fileVDy -> fileVDy.getLong("id"), fileVDy -> fileVDy, (oldVal, newVal) -> oldVal));
        currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(refFileVIdMap.keySet(), dclRecordCalDTO.getPeriodEndDate());
        Collection<Long> dclInsurTypes = dclRecordCalDTO.getInsurTypes();
        for (Map.Entry<Long, Long> entry : refFileVIdMap.entrySet()) {
            Long fileBoId = entry.getKey();
            FileInfoDTO dto = fileInfoDTOMap.get(fileBoId);
            DynamicObject refFileVDy = refFileVDyMap.get(entry.getValue());
            if (refFileVDy == null || !isDeclaredDataChanged(dto, refFileVDy)) {
                continue;
            }
            Set<Long> insurTypeIds = new LinkedHashSet<>(currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId
                    .getOrDefault(fileBoId, Collections.emptyMap()).keySet());
            if (!dclInsurTypes.isEmpty()) {
                insurTypeIds.retainAll(dclInsurTypes);
            }
            if (insurTypeIds.isEmpty()) {
                continue;
            }
            modifyInsurTypeMap.put(fileBoId, insurTypeIds);
            modifyFileBoIds.add(fileBoId);
        }
    }

    /**
     * 参保单位或社保标准是否发生变化
     */
    private boolean isDeclaredDataChanged(FileInfoDTO dto, DynamicObject refFileVDy) {
        return !Objects.equals(dto.getCurrCompanyId(), refFileVDy.getLong("welfarepayer.id"))
                || !Objects.equals(dto.getStandardBoId(), refFileVDy.getLong("sinsurstd.id"));
    }

    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {
        Set<Long> modifyInsurTypeIds = modifyInsurTypeMap.getOrDefault(fileId, Collections.emptySet());
        initTypeEntry(entityType, typeEntryEntity, modifyInsurTypeIds, "C");
    }
}
