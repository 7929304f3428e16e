// Stand-in for the HR platform's HRBaseServiceHelper: reads, saves, deletes rows of one entity ("original" = flat rows).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /**
     * The select string is ignored in this stub, so whole rows with every field are loaded, unlike
     * the platform helper, which reads only the listed fields; query, queryOne, load and the
     * loadOne overloads all come through here.
     */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return first(Query.load(entityName, filters, null));
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject loadOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadOne(String select, QFilter[] filters) {
        return queryOne(select, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(Query.flat(entityName, select, filters, orderBy));
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return first(queryOriginalCollection(select, filters));
    }

    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        return Query.dataSet(entityName, select, filters, null);
    }

    public int count(String entity, QFilter[] filters) {
        return Query.load(entity, filters, null).size();
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[]{object})[0];
    }

    public void updateOne(DynamicObject object) {
        Store.save(object);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, ((Number) pk).longValue());
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject o : Query.load(entityName, filters, null)) {
            Store.delete(entityName, o.getLong("id"));
        }
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
