package kd.isc.kem.form.plugin.event;

import java.util.EventObject;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the event edit forms' plug-ins. */
public abstract class AbstractKemEventBasePlugin extends AbstractFormPlugin {
    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
