// Stand-in for the host platform: an algo data set (a SQL query over H2).
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    int count(String field, boolean distinct);

    DataSet select(String[] fields);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet right);

    HashTable toHashTable(String keyField);

    JoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer);

    @Override
    void close();
}
