/*
 * Works out which social-insurance files count as an increase or decrease change for a declaration
 * period, and stores their base info per insurance type. filterFileBoIds handles two groups in
 * turn. Files that are normal in both months while the declaration has a single insurance type are
 * checked against base data at two period ends. Every other file is checked by the subclass's
 * filterValidFileBoId. genTypeEntryColl later reads the base-info map filled here, so filtering
 * must run before type entries are built.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * 增减员变动申报通用处理
 *
 */
public abstract class DclIncreaseAndDecreaseCommonService extends DclService {
    /**
     * 查询基数信息时使用的指定日期
     */
    private Date specificPeriodDate;

    public DclIncreaseAndDecreaseCommonService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }

    /**
     * Order matters: the single-type ids are skipped by the per-status check. They are added to
     * modifyFileBoIds only after the insurance-type pruning, so they are never pruned.
     */
    @Override
    public void filterFileBoIds() {
        Collection<Long> pointedOneInsurTypeFileBoIds = filterFileBoIdForOneInsurType();
        filterFileBoIdForOtherScene(pointedOneInsurTypeFileBoIds);
    }

    /**
     * 核对档案前后状态都是正常并且报增减员只申报一个险种，判断是否增减员
     */
    protected Collection<Long> filterFileBoIdForOneInsurType() {
        List<Long> fileBoIdsPointedOneInsurType = new ArrayList<>(fileInfoDTOMap.size());
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            if (isAllNormalAndHasOneInsurType(dto)) {
                fileBoIdsPointedOneInsurType.add(dto.getBoId());
            }
        }

        // The flag for the current period end is true only for DclIncreaseService, and the last
        // period end gets the opposite flag. A file therefore qualifies only if it matches both
        // queries.
        Boolean insured = this instanceof DclIncreaseService;
        Collection<Long> currPeriodValidFileBoId = queryFileBoIdFromBase(fileBoIdsPointedOneInsurType,
                dclRecordCalDTO.getInsurTypes(), dclRecordCalDTO.getPeriodEndDate(), insured);
        // An empty current-period result would empty the intersection anyway, so the second query
        // is skipped.
        if (currPeriodValidFileBoId.isEmpty()) {
            return Collections.emptyList();
        }

        Collection<Long> lastPeriodValidFileBoId = queryFileBoIdFromBase(fileBoIdsPointedOneInsurType,
                dclRecordCalDTO.getInsurTypes(), dclRecordCalDTO.getLastPeriodEndDate(), !insured);

        // 交集
        lastPeriodValidFileBoId.retainAll(currPeriodValidFileBoId);
        return lastPeriodValidFileBoId;
    }

    /**
     * The size check does not depend on the file. When the declaration lists zero or several
     * insurance types, no file passes, and every file goes through filterValidFileBoId instead.
     */
    private boolean isAllNormalAndHasOneInsurType(FileInfoDTO dto) {
        return "normal".equals(dto.getCurrFileStatus())
                && "normal".equals(dto.getLastFileStatus())
                && dclRecordCalDTO.getInsurTypes().size() == 1;
    }

    /**
     * 判断不是，核对档案前后状态都是正常并且报增减员只申报一个险种的场景下增减员的社保档案
     *
     * @param pointedOneInsurTypeFileBoIds 满足，核对档案前后状态都是正常并且报增减员只申报一个险种的档案ID
     */
    protected void filterFileBoIdForOtherScene(Collection<Long> pointedOneInsurTypeFileBoIds) {

        Set<Long> validFileBoIds = new HashSet<>(64);
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {

            if (isAllNormalAndHasOneInsurType(dto)) {
                continue;
            }

            String currFileStatus = dto.getCurrFileStatus();
            String lastFileStatus = dto.getLastFileStatus();

            filterValidFileBoId(dto, currFileStatus, lastFileStatus, validFileBoIds);

        }

        // Base info is queried for the union of the single-type ids, ids already in
        // modifyFileBoIds (including any the subclass added directly) and the subclass's valid
        // ids.
        Set<Long> allFileBoIds = new HashSet<>(pointedOneInsurTypeFileBoIds);
        allFileBoIds.addAll(modifyFileBoIds);
        allFileBoIds.addAll(validFileBoIds);

        Map<Long, Map<Long, List<DynamicObject>>> specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(allFileBoIds, getSpecificPeriodDate());
        // 增员状态取期间结束时间的来判人
        if (this instanceof DclIncreaseService) {
            // DclIncreaseService sets the specific date to the period end date, so the map just
            // queried can be reused instead of querying the same date again.
            currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;
        } else {
            currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(allFileBoIds, dclRecordCalDTO.getPeriodEndDate());
        }

        // Drops a file from modifyFileBoIds when its base info at the specific date has none of
        // the declared insurance types. A file with no base info maps to an empty set and is
        // always dropped. The whole check is skipped when no types are declared.
        if (!dclRecordCalDTO.getInsurTypes().isEmpty()) {
            Iterator<Long> iterator = modifyFileBoIds.iterator();
            while (iterator.hasNext()) {
                Long fileBoId = iterator.next();
                // 判断是否有需要申报的险种
                Set<Long> insurTypeIds = specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                if (Collections.disjoint(insurTypeIds, dclRecordCalDTO.getInsurTypes())) {
                    iterator.remove();
                }
            }
        }

        // These additions come after the pruning loop, so single-type ids and subclass-valid ids
        // are kept even without a matching insurance type.
        modifyFileBoIds.addAll(pointedOneInsurTypeFileBoIds);
        modifyFileBoIds.addAll(validFileBoIds);
    }

    /**
     * 根据不同【增员/减员】和不同【社保档案状态】核对，增/减员的档案
     *
     * @param dto          社保档案相关信息
     * @param currFileStatus 当月社保档案状态
     * @param lastFileStatus 上月社保档案状态
     * @param validFileBoIds 核对通过的档案id（返回值）
     */
    protected abstract void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> validFileBoIds);

    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileBoId, DynamicObjectCollection typeEntryEntity) {
        // 生成变化险种信息
        Set<Long> baseInsurTypeIds = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
        initTypeEntry(entityType, typeEntryEntity, baseInsurTypeIds, "A");
    }

    public Date getSpecificPeriodDate() {
        return specificPeriodDate;
    }

    /**
     * Must be set before filterFileBoIds runs, because the base-info query there reads this date.
     */
    public void setSpecificPeriodDate(Date specificPeriodDate) {
        this.specificPeriodDate = specificPeriodDate;
    }

}
