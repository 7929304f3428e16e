/*
 * Base for per-application tax file services: the appId given to the constructor sets both the
 * service name, appId + "TaxFileAppService", and the queried entity, appId + "_taxfile".
 * queryTaxFileByIds loads files by ID, choosing the field list by the sense argument.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitcs.business.api.app.TaxFileAppService;

public abstract class BaseTaxFileAppServiceImpl implements TaxFileAppService {

    protected final String appId;

    /**
     * Field list for queries other than "validate"; this class never assigns it.
     */
    protected String fileFields;

    protected BaseTaxFileAppServiceImpl(String appId) {
        this.appId = appId;

    }

    public String name() {
        return  appId + "TaxFileAppService";
    }
    
    @Override
    public List<DynamicObject> queryTaxFileByIds(Collection<Long> fileIds, String sense) {
        String fields;
        // The "validate" sense needs only the ID, tax unit and org; any other sense, null
        // included, uses fileFields.
        if("validate".equals(sense)) {
            fields = "id,taxunit.id,org.id";
        }else {
            fields = fileFields;
        }
         
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxfile");
        // Copied into a new mutable list, so callers can modify the result.
        return Lists.newArrayList(serviceHelper.query(fields, new QFilter("id", "in", fileIds).toArray()));
    }
}
