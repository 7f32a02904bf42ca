package kd.isc.kem.form.plugin.event;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the event edit forms' plug-ins. */
public abstract class AbstractKemEventBasePlugin extends AbstractFormPlugin {
}
