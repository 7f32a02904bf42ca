package kd.isc.kem.form.plugin.home.util;

import java.net.URL;

/** Pictures of the home cards, shipped as classpath resources kem/images/NAME.png. */
public class KemCardUtil {
    private KemCardUtil() {
    }

    public static String buildPictureUrl(String name) {
        URL url = KemCardUtil.class.getResource("/kem/images/" + name + ".png");
        return url == null ? null : url.toExternalForm();
    }
}
