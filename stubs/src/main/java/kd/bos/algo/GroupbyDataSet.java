// Stand-in for the platform's GroupbyDataSet: a grouping of a DataSet with its aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet count(String alias);

    DataSet finish();
}
