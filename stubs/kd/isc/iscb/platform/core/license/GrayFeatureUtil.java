// Stand-in for the integration platform: feature licences. None can be had here.
package kd.isc.iscb.platform.core.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.except.IscBizException;

public class GrayFeatureUtil {
    public static final String APPLY_FORM = "isc_gray_feature_apply";

    /** Always refuses: no feature licence is available in this stand-in. */
    public static void checkLicenseState(String feature) {
        throw new IscBizException("No licence for the feature " + feature + ".");
    }

    /** Opens the licence apply form for the feature. */
    public static void showApplyFormWhenNoLicense(AbstractFormPlugin plugin, String feature, String featureName, String caption) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(APPLY_FORM);
        p.setCaption(caption);
        p.setCustomParam("feature", feature);
        p.setCustomParam("featureName", featureName);
        p.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(p);
    }
}
