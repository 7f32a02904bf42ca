// Stand-in for the host platform: tab container; keeps the active tab page.
package kd.bos.form.container;

public class Tab extends Container {
    private String activeTab;

    public void activeTab(String key) {
        activeTab = key;
    }

    public String getActiveTab() {
        return activeTab;
    }
}
