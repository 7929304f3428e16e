/*
 * Matches the tax files of calculation data. The header step is the base one (tax app of the
 * country). dealData reads, through the app's TaxFileAppService, the files the "data" rows name
 * (taxFileId, set by the adapter as for a calculation) and gives each row's key a result: the file's
 * id and number with the tax unit and org the calculation takes from it (as DoTaxCalHandler does),
 * or a failure when the file does not exist.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxFileAppService;

public class TaxFileMatchCalHandler extends TaxDataGetHandler {

    private static final TaxFileMatchCalHandler INSTANCE = new TaxFileMatchCalHandler();

    public static TaxFileMatchCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void dealData(TaxDataGetContext context) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) context.getTempParam("data");
        List<Long> fileIds = data.stream().map(row -> (Long) row.get("taxFileId")).distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> files = TaxFileAppService.lookUpTaxFileAppService(context.getAppId())
            .queryTaxFileByIds(fileIds, "matchCal").stream().collect(Collectors.toMap(file -> file.getLong("id"), file -> file));
        for (Map<String, Object> row : data) {
            String srcDataKey = BaseDataConverter.toString(row.get("srcDataKey"));
            Long fileId = (Long) row.get("taxFileId");
            DynamicObject file = files.get(fileId);
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
            item.put("srcDataKey", srcDataKey);
            item.put("success", file != null);
            if (file == null) {
                item.put("message", ResManager.loadKDString("个税档案ID无效。", "TaxFileMatchCalHandler_0", "sit-sitcs-business"));
            } else {
                item.put("taxFile", fileId);
                item.put("taxFileNumber", file.getString("number"));
                item.put("taxUnit", file.getLong("taxunit.id"));
                item.put("taxOrg", file.getLong("org.id"));
            }
            context.addBizData(srcDataKey, item);
        }
    }
}
