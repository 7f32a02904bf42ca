// Stand-in for the host platform: a row of a data set.
package kd.bos.algo;

import java.util.Map;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    /** Stand-in extra: the row's values by lower-case field name. */
    Map<String, Object> toMap();
}
