/*
 * Turns push data messages into alert dialogs. When the system reports notifications enabled,
 * onMessageReceived copies the message's string data map into a Bundle and passes it to the
 * service client's handleAlertBundle. The static helpers work on the same six keys:
 * extractAlertBundle copies them from Intent extras, buildAlertBundle resolves button codes,
 * escaped newlines and the link URL, and createAlertDialog builds a dialog from that result for
 * type "1" or "2". When a recognised type lacks a required field, sendEmptyAlert hands the client
 * a placeholder bundle of type "0" and no dialog is built.
 */
package jp.selvedex.mle.soundtune.firebase;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

public class FcmDataManager extends FirebaseMessagingService {

    /**
     * Null-tolerant test for whether an Intent carries an alert; presence alone counts, even if
     * the extra's value is not a String.
     */
    public static boolean hasDialogType(Intent intent) {
        return intent != null && intent.hasExtra("dialogType");
    }

    /**
     * Normalises the five display fields of a raw alert bundle into a new Bundle; dialogType is
     * not copied. Missing keys come out as null, button codes "0" and "1" become localised labels,
     * and any other button text is kept as sent, so "Later" stays "Later".
     */
    public static Bundle buildAlertBundle(Bundle bundle, Context context) {
        String titleBodyAos;
        String messageBodyAos;
        String linkUrlAos;
        String actionButtonAos;
        String closeButtonAos;
        String custMessageTitle = "titleAppAlert";
        if (bundle.getString(custMessageTitle) != null) {
            titleBodyAos = bundle.getString(custMessageTitle);
        } else {
            titleBodyAos = null;
        }
        String custMessageBody = "bodyAppAlert";
        if (bundle.getString(custMessageBody) != null) {
            messageBodyAos = bundle.getString(custMessageBody);
        } else {
            messageBodyAos = null;
        }
        String custActionLinkURL = "androidLinkUrl";
        if (bundle.getString(custActionLinkURL) != null) {
            linkUrlAos = bundle.getString(custActionLinkURL);
        } else {
            linkUrlAos = null;
        }
        String custButtonAForActionAlert = "actionButtonString";
        if (bundle.getString(custButtonAForActionAlert) != null) {
            actionButtonAos = bundle.getString(custButtonAForActionAlert);
        } else {
            actionButtonAos = null;
        }
        String custButtonBForActionAlert = "closeButtonString";
        if (bundle.getString(custButtonBForActionAlert) != null) {
            closeButtonAos = bundle.getString(custButtonBForActionAlert);
        } else {
            closeButtonAos = null;
        }
        // Action codes: "0" gives the go_to_app string, "1" the see_website string; other values
        // pass through unchanged.
        if (actionButtonAos != null) {
            switch (actionButtonAos) {
                case "0":
                    actionButtonAos = context.getString(R.string.go_to_app);
                    break;
                case "1":
                    actionButtonAos = context.getString(R.string.see_website);
                    break;
            }
        }
        // Close codes: "0" gives the ok string, "1" the no_thanks string; other values pass
        // through unchanged.
        if (closeButtonAos != null) {
            switch (closeButtonAos) {
                case "0":
                    closeButtonAos = context.getString(R.string.ok);
                    break;
                case "1":
                    closeButtonAos = context.getString(R.string.no_thanks);
                    break;
                default:
                    break;
            }
        }
        // Line breaks arrive as a literal backslash followed by n; each such pair becomes a real
        // newline, so a two-part title shows on two lines. TextUtils.isEmpty also covers null.
        if (!TextUtils.isEmpty(titleBodyAos)) {
            titleBodyAos = titleBodyAos.replace("\\n", "\n");
        }
        if (!TextUtils.isEmpty(messageBodyAos)) {
            messageBodyAos = messageBodyAos.replace("\\n", "\n");
        }

        // The URL object is built only to test parsing; a string that fails to parse is replaced
        // by null, which then stops a type "2" dialog from being built.
        try {
            new URL(linkUrlAos);
        } catch (MalformedURLException ignored) {
            linkUrlAos = null;
        }
        Bundle bundleToBeCached = new Bundle();
        bundleToBeCached.putString(custMessageTitle, titleBodyAos);
        bundleToBeCached.putString(custMessageBody, messageBodyAos);
        bundleToBeCached.putString(custActionLinkURL, linkUrlAos);
        bundleToBeCached.putString(custButtonAForActionAlert, actionButtonAos);
        bundleToBeCached.putString(custButtonBForActionAlert, closeButtonAos);
        return bundleToBeCached;
    }

        /**
         * Runs for each incoming push message; when the app's notifications are disabled the
         * message is dropped with no further work.
         */
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            if(NotificationManagerCompat.from(this).areNotificationsEnabled())
            {
            Bundle bundlePayload = new Bundle();
            SoundTuneClient soundTuneServiceClient = SoundTuneServiceClient.getInstance();
            // Every data entry is copied under its own key unchanged, so button codes and escaped
            // newlines are still raw at this point.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                bundlePayload.putString(entry.getKey(), entry.getValue());
            }
            soundTuneServiceClient.handleAlertBundle(bundlePayload);
        }
    }

    /**
     * Builds an AlertDialog from an alert bundle, or returns null when dialogType is absent,
     * matches neither "1" nor "2", or required fields are missing. The dialog is created but not
     * shown here. Example: the placeholder from sendEmptyAlert has dialogType "0", matches no case
     * and yields null.
     */
    public static AlertDialog createAlertDialog(Bundle bundle, Context context) {
        AlertDialog alertDialog = null;
        // Holds the key name first, then is overwritten with the type value read under that key.
        String dialogType = "dialogType";

        if (bundle.getString(dialogType) != null) {
            dialogType = bundle.getString(dialogType);
            Bundle bundleAlert = FcmDataManager.buildAlertBundle(bundle, context);

            switch (dialogType) {
                // Type "1": a message with one button that only dismisses; the title falls back to
                // an empty string when absent.
                case "1": {
                    // Confirmation Alert
                    // Options: Ok
                    // If any of required fields are not available, hide the dialog
                    if (bundleAlert.getString("bodyAppAlert") == null ||
                            bundleAlert.getString("closeButtonString") == null) {
                        // Posts the placeholder to the client and leaves alertDialog null, so the
                        // caller receives null as well.
                        sendEmptyAlert();
                        break;
                    }

                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(bundleAlert.getString("titleAppAlert") != null ? bundleAlert.getString("titleAppAlert") : "")
                            .setMessage(bundleAlert.getString("bodyAppAlert"))
                            .setPositiveButton(bundleAlert.getString("closeButtonString"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    break;
                }
                // Type "2": action and close buttons; the action opens the link, which must have
                // survived URL parsing in buildAlertBundle.
                case "2": {
                    // App Action Alert
                    // Options: Action & Close
                    // If any of required fields are not available, hide the dialog
                    String linkUrl = bundleAlert.getString("androidLinkUrl");
                    if (bundleAlert.getString("bodyAppAlert") == null ||
                            bundleAlert.getString("closeButtonString") == null ||
                            bundleAlert.getString("actionButtonString") == null ||
                            bundleAlert.getString("androidLinkUrl") == null) {
                        sendEmptyAlert();
                        break;
                    }
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(bundleAlert.getString("titleAppAlert") != null ? bundleAlert.getString("titleAppAlert") : "")
                            .setMessage(bundleAlert.getString("bodyAppAlert"))
                            .setPositiveButton(bundleAlert.getString("actionButtonString"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the link with whatever app handles ACTION_VIEW for
                                    // that URI; if none is installed the exception is swallowed
                                    // and the click just closes the dialog.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                    try {
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException ignored) {
                                    }
                                }
                            })
                            .setNegativeButton(bundleAlert.getString("closeButtonString"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    break;
                }
            }
        }
        return alertDialog;
    }

    /**
     * Copies the six alert keys from string extras into a new Bundle, skipping any that are absent
     * or not strings, so getString on the result returns null for them. Unlike hasDialogType, this
     * needs a non-null intent.
     */
    public static Bundle extractAlertBundle(Intent intent) {
        Bundle extractedBundle = new Bundle();
        String dialogTypeKey = "dialogType";
        if (intent.getStringExtra(dialogTypeKey) != null) {
            extractedBundle.putString(dialogTypeKey, intent.getStringExtra(dialogTypeKey));
        }
        String titleBodyAosKey = "titleAppAlert";
        if (intent.getStringExtra(titleBodyAosKey) != null) {
            extractedBundle.putString(titleBodyAosKey, intent.getStringExtra(titleBodyAosKey));
        }
        String messageBodyAosKey = "bodyAppAlert";
        if (intent.getStringExtra(messageBodyAosKey) != null) {
            extractedBundle.putString(messageBodyAosKey, intent.getStringExtra(messageBodyAosKey));
        }
        String linkUrlAosKey = "androidLinkUrl";
        if (intent.getStringExtra(linkUrlAosKey) != null) {
            extractedBundle.putString(linkUrlAosKey, intent.getStringExtra(linkUrlAosKey));
        }
        String actionButtonAosKey = "actionButtonString";
        if (intent.getStringExtra(actionButtonAosKey) != null) {
            extractedBundle.putString(actionButtonAosKey, intent.getStringExtra(actionButtonAosKey));
        }
        String closeButtonAosKey = "closeButtonString";
        if (intent.getStringExtra(closeButtonAosKey) != null) {
            extractedBundle.putString(closeButtonAosKey, intent.getStringExtra(closeButtonAosKey));
        }
        return extractedBundle;
    }

    /**
     * Hands the service client a placeholder alert: type "0", empty text and link, and "0" button
     * codes. createAlertDialog handles no type "0", so a dialog built from this bundle is always
     * null.
     */
    public static void sendEmptyAlert() {
        Bundle alertBundle = new Bundle();
        String dialogTypeKey = "dialogType";
        alertBundle.putString(dialogTypeKey, "0");
        String titleBodyAosKey = "titleAppAlert";
        alertBundle.putString(titleBodyAosKey, "");
        String messageBodyAosKey = "bodyAppAlert";
        alertBundle.putString(messageBodyAosKey, "");
        String linkUrlAosKey = "androidLinkUrl";
        alertBundle.putString(linkUrlAosKey, "");
        String actionButtonAosKey = "actionButtonString";
        alertBundle.putString(actionButtonAosKey, "0");
        String closeButtonAosKey = "closeButtonString";
        alertBundle.putString(closeButtonAosKey, "0");
        SoundTuneServiceClient.getInstance().setDialogBundle(alertBundle);
    }
}
