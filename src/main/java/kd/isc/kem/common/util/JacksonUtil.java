/*
 * Shared JSON reading and writing. Every IOException is wrapped into a KemException, so callers
 * handle only runtime errors.
 */
package kd.isc.kem.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.isc.kem.common.exception.KemException;

/** JSON through jackson; null or blank text reads as null. */
public class JacksonUtil {
    /**
     * One mapper serves all calls; Jackson's ObjectMapper can be shared across threads once
     * configured. Unknown properties are ignored, so JSON with extra fields still reads into the
     * smaller classes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T readValue(String text, Class<T> type) {
        try {
            // Text that is only whitespace also gives null, because StringUtil.isEmpty trims it
            // first.
            return StringUtil.isEmpty(text) ? null : MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static <T> T readValue(String text, TypeReference<T> type) {
        try {
            return StringUtil.isEmpty(text) ? null : MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static JsonNode readTree(String text) {
        try {
            return StringUtil.isEmpty(text) ? null : MAPPER.readTree(text);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static String writeValueAsString(Object o) {
        try {
            // Writes compact JSON with no indentation; a null object gives the text "null".
            return MAPPER.writeValueAsString(o);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public static String writeValueAsPrettyString(Object o) {
        try {
            // The same as writeValueAsString but indented, for display.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /**
     * The resulting exception has no error code; it keeps the IOException as its cause and uses
     * the message "json error: " followed by the original message.
     */
    private static KemException fail(IOException e) {
        return new KemException(e, "isc-kem", "json error: {0}", new Object[]{e.getMessage()});
    }
}
