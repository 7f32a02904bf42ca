// Stand-in for the host platform: one item of a list box.
package kd.bos.entity;

public class ListboxItem {
    private String id, content;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
