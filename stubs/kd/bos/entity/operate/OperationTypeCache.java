// Stand-in for the host platform: operation types.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> FORM_TYPES = Arrays.asList("new", "copy", "modify", "view", "refresh", "close", "donothing");

    /** Whether an operation of this type acts on the entity's data (form-only types do not). */
    public static boolean isEntityOperation(String type) {
        return type != null && !FORM_TYPES.contains(type.toLowerCase());
    }
}
