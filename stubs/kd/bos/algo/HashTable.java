// Stand-in for the host platform: rows by key, for hash joins.
package kd.bos.algo;

public interface HashTable {
    DataSet getDataSet();

    String getKeyField();
}
