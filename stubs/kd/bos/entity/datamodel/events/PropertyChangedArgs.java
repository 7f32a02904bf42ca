// Stand-in for the host platform: a field value changed.
package kd.bos.entity.datamodel.events;

import kd.bos.standin.form.Property;

public class PropertyChangedArgs {
    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Property property, ChangeData... changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
