// Stand-in for the sibling module's select-list description: an entity's default fields (or an explicit
// list), ignored fields, and the fields of entries / referenced objects.
package kd.sit.sitbp.common.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertiesQueryInfo {
    private final String entityName;
    /** Explicit top-level fields; null means the entity's default fields. */
    private final List<String> props;
    private final Set<String> ignoreProps = new LinkedHashSet<>();
    /** Entry / reference -> the only sub fields read. */
    private final Map<String, List<String>> subProps = new LinkedHashMap<>();
    /** Entry / reference -> sub fields read in addition to its defaults. */
    private final Map<String, List<String>> addSubProps = new LinkedHashMap<>();

    public PropertiesQueryInfo(String entityName) {
        this(entityName, null);
    }

    private PropertiesQueryInfo(String entityName, List<String> props) {
        this.entityName = entityName;
        this.props = props;
    }

    public static PropertiesQueryInfo special(String entityName, String[] props) {
        return new PropertiesQueryInfo(entityName, Arrays.asList(props));
    }

    public PropertiesQueryInfo ignoreProp(String... props) {
        ignoreProps.addAll(Arrays.asList(props));
        return this;
    }

    public PropertiesQueryInfo subProp(String entryName, String... props) {
        subProps.put(entryName, Arrays.asList(props));
        return this;
    }

    public PropertiesQueryInfo addSubProp(String entryName, String... props) {
        addSubProps.put(entryName, Arrays.asList(props));
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<String> getProps() {
        return props;
    }

    public Set<String> getIgnoreProps() {
        return ignoreProps;
    }

    public Map<String, List<String>> getSubProps() {
        return subProps;
    }

    public Map<String, List<String>> getAddSubProps() {
        return addSubProps;
    }
}
