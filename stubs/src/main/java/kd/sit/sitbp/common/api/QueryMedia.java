// Stand-in for the sibling module's query media: how a data-get query filters, reads and completes rows.
package kd.sit.sitbp.common.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface QueryMedia<R, C> {
    String name();

    R accept(DynamicObject row, C context);

    List<QFilter> getFilters(C context);

    String getOrderBy(C context);

    BizMessage messageNotHint();

    void dealUnHintData(C context);
}
