// Stand-in for the host platform: a localized text holding one value.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return new LocaleString(null);
        }
        String v = map.get("zh_CN");
        return new LocaleString(v != null ? v : map.values().iterator().next());
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
