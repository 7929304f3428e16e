// Stand-in for the platform's DataSet: rows of a query, read once, with distinct and group-by counts.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    DataSet distinct();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
