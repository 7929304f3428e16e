/*
 * Matches the tax files of calculation data. The header step is the base one (tax app of the
 * country). dealData reads, through the app's TaxFileAppService, the files the "data" rows name
 * (taxFileId, set by the adapter as for a calculation) and gives each row's key a result: the file's
 * id, number, tax unit (the row's taxUnit, else the file's) and org, or a failure when the file
 * does not exist.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitcs.business.api.app.TaxFileAppService;

public class TaxFileMatchCalHandler extends BaseTaxDataHandler<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {

    private static final TaxFileMatchCalHandler INSTANCE = new TaxFileMatchCalHandler();

    public static TaxFileMatchCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public TaxDataGetContext newParam(Map<String, Object> param) {
        return new TaxDataGetContext();
    }

    @Override
    public void dealData(TaxDataGetContext context) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) context.getTempParam("data");
        List<Long> fileIds = data.stream().map(row -> (Long) row.get("taxFileId")).distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> files = TaxFileAppService.lookUpTaxFileAppService(context.getAppId())
            .queryTaxFileByIds(fileIds, "matchCal").stream().collect(Collectors.toMap(file -> file.getLong("id"), file -> file));
        for (Map<String, Object> row : data) {
            String srcDataKey = (String) row.get("srcDataKey");
            Long fileId = (Long) row.get("taxFileId");
            DynamicObject file = files.get(fileId);
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
            item.put("srcDataKey", srcDataKey);
            item.put("success", file != null);
            if (file == null) {
                item.put("message", CalFailTypeEnum.TAX_FILE_NOT_EXIST.of(ResManager.loadKDString("纳税档案【{0}】不存在。",
                    "TaxFileMatchCalHandler_0", "sit-sitcs-business", fileId)).getMessage());
            } else {
                Long taxUnitId = (Long) row.get("taxUnitId");
                item.put("taxFile", fileId);
                item.put("taxFileNumber", file.getString("number"));
                item.put("taxUnit", taxUnitId != null && taxUnitId != 0L ? taxUnitId : file.getLong("taxunit.id"));
                item.put("org", file.getLong("org.id"));
            }
            context.addBizData(srcDataKey, item);
        }
    }
}
