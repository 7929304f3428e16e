/*
 * Normalizes the raw request rows before calculation and fills in missing parameters from a remote
 * service. decorateParamContext runs after the parent's decoration and rewrites each row of the
 * "data" temp param in place. It turns taxFile, taxUnit and each item's taxCategory and taxItem
 * into Long id fields. It collects category ids per row and in the context-wide "taxCategoryIds"
 * set, and decodes encoded item values. fetchCompleteParam sends four keys to the hscs
 * ICalTableService and adds any original parameter the result lacks.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxCalParamAdapter;

/**
 * 个税计算参数适配：转换纳税档案、纳税单位、个税类别及项目，
 * 解密加密的项目值，并补全计算参数
 *
 */
public class TaxCalSalaryParamAdapter extends BaseTaxCalSalaryParamAdapter implements TaxCalParamAdapter {

    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);
        List<Map<String, Object>> data = (List<Map<String, Object>>)taxCalContext.getTempParam("data");
        HashSet<Object> taxCategoryIdsAll = (HashSet<Object>) taxCalContext.computeTempParamIfAbsent("taxCategoryIds", k -> Sets.newHashSetWithExpectedSize(16));
        for (Map<String, Object> datum : data) {
            // The source key is removed and replaced by an id field, with 0L given as the default.
            // TaxCalHandler reads taxUnitId from these rows.
            datum.put("taxFileId", BaseDataConverter.convert(datum.remove("taxFile"), Long.class, 0L));
            datum.put("taxUnitId", BaseDataConverter.convert(datum.remove("taxUnit"), Long.class, 0L));
            List<Map<String, Object>> items = (List<Map<String, Object>>) datum.get("items");
            // Rows without items get no taxCategoryIds entry.
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            Set<Long> taxCategoryIds = Sets.newHashSetWithExpectedSize(8);
            datum.put("taxCategoryIds", taxCategoryIds);
            for (Map<String, Object> item : items) {
                Long taxCategoryId = BaseDataConverter.convert(item.remove("taxCategory"), Long.class, 0L);
                Long taxItemId = BaseDataConverter.convert(item.remove("taxItem"), Long.class, 0L);
                taxCategoryIds.add(taxCategoryId);
                taxCategoryIdsAll.add(taxCategoryId);
                item.put("taxCategoryId", taxCategoryId);
                item.put("taxItemId", taxItemId);
                String itemValue = BaseDataConverter.toString(item.get("itemValue"));
                String itemValueEnc = BaseDataConverter.toString(item.remove("itemValueEnc"));
                // A plain itemValue takes priority. itemValueEnc is removed from the item either
                // way, and it is decoded into itemValue only when itemValue is null and the
                // encoded text is not empty.
                if (itemValue == null && !StringUtils.isEmpty(itemValueEnc)) {
                    Encrypter encrypter = EncrypterFactory.getEncrypter();
                    itemValue = encrypter.decode(itemValueEnc);
                    item.put("itemValue", itemValue);
                }
            }
        }
    }

    @Override
    public Map<String, Object> fetchCompleteParam(Map<String, Object> params) {
        // Only operateKey, calTaskId, calBatchId and data are sent to the remote service.
        Map<String, Object> rpcParam = new HashMap<>(8);
        rpcParam.put("operateKey", params.get("operateKey"));
        rpcParam.put("calTaskId", params.get("calTaskId"));
        rpcParam.put("calBatchId", params.get("calBatchId"));
        rpcParam.put("data", params.get("data"));
        Map<String, Object> completeParam = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hscs", 
        		"ICalTableService", 
        		"getTaxSourceItemResultValue", 
        		new Object[]{rpcParam});
        // Entries returned by the service win. Originals are copied only for keys the result does
        // not have, so a returned "data" replaces the request's data.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            completeParam.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return completeParam;
    }
}
