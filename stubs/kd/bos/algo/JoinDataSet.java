// Stand-in for the host platform: a join under construction (leftJoin or hashJoin).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet addHashTable(HashTable table, String leftField, String[] rightFields, boolean outer);

    JoinDataSet selectLeftFields(String[] leftFields);

    DataSet finish();
}
