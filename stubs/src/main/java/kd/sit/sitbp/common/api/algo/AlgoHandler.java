// Stand-in for the sibling module's data algorithm handlers. LOCAL_CAL_SPLIT splits each locally
// calculated (from-tax) item value of a tax data category back onto its raw data: the push calculated now
// (raw basic srcstatus "0", else the last live push) gets the total less what the other live pushes hold.
package kd.sit.sitbp.common.api.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public interface AlgoHandler {
    static BaseResult<AlgoHandler> genAlgoHandler(String algoCode) {
        if (AlgoHandlerEnum.LOCAL_CAL_SPLIT.getAlgoCode().equals(algoCode)) {
            return BaseResult.success(new LocalCalSplit());
        }
        return BaseResult.fail(ResManager.loadKDString("不支持的算法【{0}】。", "AlgoHandler_0", "sit-sitbp-common", algoCode));
    }

    /** taxData: tax data category rows; srcData: tax data id -> its raw category rows; param holds the TaxTaskEntity. */
    BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> taxData, Map<Long, List<TaxDataDynObjWrapper>> srcData,
        Map<String, Object> param);

    class LocalCalSplit implements AlgoHandler {
        @Override
        public BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> taxData, Map<Long, List<TaxDataDynObjWrapper>> srcData,
            Map<String, Object> param) {
            TaxTaskEntity task = null;
            for (Object v : param.values()) {
                task = v instanceof TaxTaskEntity ? (TaxTaskEntity) v : task;
            }
            List<DynamicObject> rows = new ArrayList<>(taxData.size());
            taxData.forEach(w -> rows.add(w.getDynamicObject()));
            BatchResult<DynamicObject> result = new BatchResult<>(true, rows);
            for (DynamicObject data : rows) {
                List<DynamicObject> raws = new ArrayList<>();
                for (TaxDataDynObjWrapper w : srcData.getOrDefault(data.getLong("id"), new ArrayList<>())) {
                    if (!"E".equals(w.getDynamicObject().getString("status"))) {
                        raws.add(w.getDynamicObject());
                    }
                }
                try {
                    if (task != null && !raws.isEmpty()) {
                        split(task, data, raws);
                    }
                } catch (RuntimeException e) {
                    result.addFailItem(data, ResManager.loadKDString("个税数据拆分失败：{0}", "AlgoHandler_1", "sit-sitbp-common", e.getMessage()), 0);
                }
            }
            return result;
        }

        private static void split(TaxTaskEntity task, DynamicObject data, List<DynamicObject> raws) {
            DynamicObject target = raws.get(raws.size() - 1);
            for (DynamicObject raw : raws) {
                if ("0".equals(raw.getString("taxdatabasic.srcstatus"))) {
                    target = raw;
                    break;
                }
            }
            for (DynamicObject item : data.getDynamicObjectCollection("entryentity")) {
                long itemId = item.getLong("taxitem");
                TaxItemEntity taxItem = task.getTaxItem(itemId);
                Object total = item.get("calvalue");
                if (taxItem == null || total == null || !CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId())) {
                    continue;
                }
                Object value = total;
                if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                    BigDecimal rest = BaseDataConverter.convert(total, BigDecimal.class);
                    if (rest == null) {
                        continue;
                    }
                    for (DynamicObject raw : raws) {
                        DynamicObject rawItem = raw == target ? null : itemOf(raw, itemId, false);
                        BigDecimal held = rawItem == null ? null : BaseDataConverter.convert(rawItem.get("calvalue"), BigDecimal.class);
                        rest = held == null ? rest : rest.subtract(held);
                    }
                    value = BaseDataRoundHandler.handle(rest, DataRoundEnum.nameById(taxItem.getDataRoundId()), taxItem.getDataPrecisionScale());
                }
                DynamicObject rawItem = itemOf(target, itemId, true);
                rawItem.set("calvalue", value);
                if (rawItem.getString("datadirect") == null || rawItem.getString("datadirect").isEmpty()) {
                    rawItem.set("datadirect", CalTaxTypeEnum.RETURN.getCode());
                    rawItem.set("entryyearmonth", target.get("yearmonth"));
                }
            }
        }

        private static DynamicObject itemOf(DynamicObject category, long itemId, boolean add) {
            for (DynamicObject item : category.getDynamicObjectCollection("entryentity")) {
                if (item.getLong("taxitem") == itemId) {
                    return item;
                }
            }
            if (!add) {
                return null;
            }
            DynamicObject item = category.getDynamicObjectCollection("entryentity").addNew();
            item.set("taxitem", itemId);
            return item;
        }
    }
}
