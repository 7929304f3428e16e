// Stand-in for the platform's Row: one row of a DataSet by column name.
package kd.bos.algo;

public interface Row {

    Long getLong(String name);

    Integer getInteger(String name);

    String getString(String name);
}
