// Stand-in for the host platform: a field value changed.
package kd.bos.entity.datamodel.events;

import kd.bos.standin.form.Property;

public class PropertyChangedArgs {
    private final Property property;

    public PropertyChangedArgs(Property property) {
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }
}
