// Stand-in for the platform's DataSet engine: rows (column -> value) with distinct and group-by counts.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class RowSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private int cursor;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return RowSet.this.hasNext();
            }

            public Row next() {
                return RowSet.this.next();
            }
        };
    }

    @Override
    public DataSet distinct() {
        return new RowSet(new ArrayList<>(new LinkedHashSet<>(rows.subList(cursor, rows.size()))));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, Integer> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows.subList(cursor, rows.size())) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            groups.merge(key, 1, Integer::sum);
        }
        return new GroupbyDataSet() {
            private String alias;

            public GroupbyDataSet count(String name) {
                alias = name;
                return this;
            }

            public DataSet finish() {
                List<Map<String, Object>> out = new ArrayList<>();
                groups.forEach((key, n) -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        row.put(fields[i], key.get(i));
                    }
                    if (alias != null) {
                        row.put(alias, n);
                    }
                    out.add(row);
                });
                return new RowSet(out);
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** One row of a RowSet. */
    static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        Object get(String name) {
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("no column " + name + " in " + values.keySet());
            }
            return values.get(name);
        }

        public Long getLong(String name) {
            return (Long) Store.convert(Schema.Kind.LONG, get(name));
        }

        public Integer getInteger(String name) {
            return (Integer) Store.convert(Schema.Kind.INT, get(name));
        }

        public String getString(String name) {
            return (String) Store.convert(Schema.Kind.STRING, get(name));
        }
    }
}
