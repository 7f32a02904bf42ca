// Stand-in for the host platform: a localized text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
