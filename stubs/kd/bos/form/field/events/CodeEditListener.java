// Stand-in for the host platform: listener of code editor hints.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {
    void customHints(Map<String, Object> word);
}
