// Stand-in for the host platform: container panel; keeps its background image.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private String backgroundImg;

    public void setBackgroundImg(String url) {
        backgroundImg = url;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }
}
