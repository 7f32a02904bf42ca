// Stand-in for the host platform: a model property, known by its name.
package kd.bos.standin.form;

public class Property {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
