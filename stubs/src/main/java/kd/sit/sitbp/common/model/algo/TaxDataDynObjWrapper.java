// Stand-in for the sibling module's wrapper of one tax data / raw data category row for algorithms.
package kd.sit.sitbp.common.model.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataDynObjWrapper {
    private final DynamicObject obj;

    public TaxDataDynObjWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getDynamicObject() {
        return obj;
    }
}
