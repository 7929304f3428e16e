// Stand-in for the helper reading the insured standard (sitbs_sinsurstd version rows) that applies to each file.
package kd.sit.sitbp.business.hrperson;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public final class SInsurFileStdHelper {
    private SInsurFileStdHelper() {
    }

    /**
     * File version id -> insurance item id -> the item's value in the standard version of the file
     * (fileStdMap: file boid -> standard version id; files without a version are left out).
     */
    public static Map<Long, Map<Long, StdInsuranceItemDTO>> querySinsurFileRefStandardItem(List<HrpiPersonInfoDTO> persons,
            Map<Long, Long> fileStdMap, Date date) {
        Set<Long> stdVIds = fileStdMap.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, Map<Long, StdInsuranceItemDTO>> itemsByStd = new HashMap<>(stdVIds.size());
        if (!stdVIds.isEmpty()) {
            for (DynamicObject std : new HRBaseServiceHelper("sitbs_sinsurstd").loadDynamicObjectArray(new QFilter("id", "in", stdVIds).toArray())) {
                Map<Long, StdInsuranceItemDTO> items = new HashMap<>(16);
                for (DynamicObject entry : std.getDynamicObjectCollection("entryentity")) {
                    items.put(entry.getLong("insuranceitem.id"), new StdInsuranceItemDTO(entry.getString("insuranceitem.name"),
                        entry.getBigDecimal("itemvalue"), entry.getString("roundtype")));
                }
                itemsByStd.put(std.getLong("id"), items);
            }
        }
        Map<Long, Map<Long, StdInsuranceItemDTO>> result = new HashMap<>(persons.size());
        for (HrpiPersonInfoDTO person : persons) {
            Long stdVId = fileStdMap.get(person.getSinsurFileBoId());
            if (stdVId != null) {
                result.put(person.getSinsurFileVId(), itemsByStd.getOrDefault(stdVId, Collections.emptyMap()));
            }
        }
        return result;
    }
}
