// Stand-in for the host platform: serialization (JSON text, Base64-encoded).
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String serializeToBase64(Object o) {
        return Base64.getEncoder().encodeToString(JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
    }
}
