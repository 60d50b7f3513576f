/*
 * Carries six dialog strings and converts them to and from an Android Bundle under fixed keys;
 * both directions return null when given null.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Bundle;

import java.io.Serializable;

public class FcmData implements Serializable {
    private static final long serialVersionUID = 7813248156L;
    private String dialogType = "0";
    private String title = "";
    private String body = "";
    private String closeButton = "0";
    private String actionButton = "0";
    private String linkUrl = "";

    /**
     * The keys differ from the field names and must stay identical to the ones fromBundle reads.
     */
    public static Bundle toBundle(FcmData model) {
        Bundle bundle = null;
        if (model != null) {
            bundle = new Bundle();
            bundle.putString("dialogType", model.dialogType);
            bundle.putString("titleAppAlert", model.title);
            bundle.putString("bodyAppAlert", model.body);
            bundle.putString("closeButtonString", model.closeButton);
            bundle.putString("actionButtonString", model.actionButton);
            bundle.putString("androidLinkUrl", model.linkUrl);
        }
        return bundle;
    }

    public static FcmData fromBundle(Bundle bundle) {
        FcmData model = null;
        // Bundle.getString returns null for a missing key, so a bundle without a key leaves that
        // field null, not at its field default.
        if (bundle != null) {
            model = new FcmData();
            model.dialogType = bundle.getString("dialogType");
            model.title = bundle.getString("titleAppAlert");
            model.body = bundle.getString("bodyAppAlert");
            model.closeButton = bundle.getString("closeButtonString");
            model.actionButton = bundle.getString("actionButtonString");
            model.linkUrl = bundle.getString("androidLinkUrl");
        }
        return model;
    }
}
