/*
 * Handles the source status update of raw tax data: the data-get flow through TaxRawStatusUptMedia,
 * which changes the loaded <app>_taxrawdatabasic rows and collects them in the temp param
 * "tempDynamicObject"; this handler then saves those rows.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxDataGetContext;

public class TaxDataStatusUpdateHandler extends TaxDataGetHandler {

    private static final TaxDataStatusUpdateHandler INSTANCE = new TaxDataStatusUpdateHandler();

    public static TaxDataStatusUpdateHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void dealData(TaxDataGetContext context) {
        super.dealData(context);
        List<DynamicObject> changed = (List<DynamicObject>) context.removeTempParam("tempDynamicObject");
        if (changed != null && !changed.isEmpty()) {
            new HRBaseServiceHelper(context.getAppId() + "_" + context.queryEntity()).save(changed.toArray(new DynamicObject[0]));
        }
    }
}
