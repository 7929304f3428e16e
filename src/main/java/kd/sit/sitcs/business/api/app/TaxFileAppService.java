/*
 * Contract for reading tax file records by id in a given sense, looked up per application id.
 */
package kd.sit.sitcs.business.api.app;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * 定义外部与税务文件交互接口
 */
public interface TaxFileAppService extends BizService {
    /**
     * No empty-id check here, so an empty id still reaches the factory as "TaxFileAppService".
     */
    static TaxFileAppService lookUpTaxFileAppService(String serviceAppId) {
        return ((TaxFileAppService) BizServiceFactory.lookup(serviceAppId + "TaxFileAppService"));
    }

    List<DynamicObject> queryTaxFileByIds(Collection<Long> fileIds, String sense);

}
