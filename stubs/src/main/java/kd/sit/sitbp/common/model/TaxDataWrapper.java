// Stand-in for the sibling module's wrapper of a tax (raw) data basic row with its category rows
// (keyed by tax category id) and their item entry rows (entryentity, keyed by tax item id).
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaxDataWrapper {
    private static final String ITEMS = "entryentity";
    private DynamicObject basicData;
    private final Map<Long, DynamicObject> categoryData = new LinkedHashMap<>();
    /** category id -> item id -> item row. */
    private final Map<Long, Map<Long, DynamicObject>> items = new HashMap<>();

    public TaxDataWrapper(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public DynamicObject getBasicData() {
        return basicData;
    }

    void setBasicData(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public Object getBasicProp(String prop) {
        return basicData == null ? null : basicData.get(prop);
    }

    public void setBasicProp(String prop, Object value) {
        basicData.set(prop, value);
    }

    public Map<Long, DynamicObject> getCategoryData() {
        return categoryData;
    }

    public DynamicObject getCategory(Long taxCategoryId) {
        return categoryData.get(taxCategoryId);
    }

    /** Adds (or replaces) the category row of its tax category and indexes its item rows. */
    public void addCategoryData(DynamicObject category) {
        Long catId = category.getLong("taxcategory");
        categoryData.put(catId, category);
        Map<Long, DynamicObject> index = new HashMap<>();
        items.put(catId, index);
        for (DynamicObject item : category.getDynamicObjectCollection(ITEMS)) {
            index.put(item.getLong("taxitem"), item);
        }
    }

    /** Empties the item rows of one category so they are rebuilt. */
    public void clearCategoryAtFirst(Long taxCategoryId) {
        DynamicObject category = categoryData.get(taxCategoryId);
        if (category != null) {
            category.getDynamicObjectCollection(ITEMS).clear();
        }
        items.remove(taxCategoryId);
    }

    /** Empties the item rows of every category so they are rebuilt. */
    public void clearItems() {
        for (Long catId : categoryData.keySet()) {
            clearCategoryAtFirst(catId);
        }
    }

    public DynamicObject getItem(Long taxItemId, Long taxCategoryId) {
        Map<Long, DynamicObject> index = items.get(taxCategoryId);
        return index == null ? null : index.get(taxItemId);
    }

    /** The item row, added to the category when missing; null when the category is missing. */
    public DynamicObject getOrAddItem(Long taxItemId, Long taxCategoryId) {
        DynamicObject item = getItem(taxItemId, taxCategoryId);
        DynamicObject category = categoryData.get(taxCategoryId);
        if (item != null || category == null) {
            return item;
        }
        DynamicObjectCollection rows = category.getDynamicObjectCollection(ITEMS);
        item = rows.addNew();
        item.set("taxitem", taxItemId);
        addItem(item, taxCategoryId);
        return item;
    }

    /** Indexes an item row of the category. */
    public void addItem(DynamicObject item, Long taxCategoryId) {
        items.computeIfAbsent(taxCategoryId, k -> new HashMap<>()).put(item.getLong("taxitem"), item);
    }
}
