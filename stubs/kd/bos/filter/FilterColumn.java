// Stand-in for the host platform: a list filter column and its default value.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(Object v) {
        defaultValue = v;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
