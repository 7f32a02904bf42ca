// Stand-in for the host platform: before the F7 (pick list) of a basedata field opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.form.Property;

public class BeforeF7SelectEvent extends EventObject {
    private final Property property;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, Property property, FormShowParameter parameter) {
        super(source);
        this.property = property;
        this.formShowParameter = parameter;
    }

    public Property getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
