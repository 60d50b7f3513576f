/*
 * Checks and requests Android runtime permissions for storage, microphone, location and phone
 * state, and passes permission events on to listeners. Checks go through
 * ContextCompat.checkSelfPermission and requests through ActivityCompat.requestPermissions. Each
 * request is tagged with the request code of its PermissionType, so the result the system later
 * hands back to the activity can be matched to it. checkAllPermissions, notifyPermissionChanged
 * and resetPermissionListeners all walk the one listener array held by the shared static instance.
 */
package jp.selvedex.mle.soundtune.sys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Manager class for managing permissions.
 */
public class PermissionManager {
    private static final String TAG = "Sound Tune[" + PermissionManager.class.getSimpleName() + "]";

    /**
     * Created eagerly when the class loads, and getInstance returns this same object, so every
     * caller shares one listener array.
     */
    public static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    public interface PermissionListener {
        void onPermissionChanged(PermissionManager.PermissionType type, boolean permitted);

        void onPermissionsReset();
    }

    /**
     * The notify loops read size() once before iterating, so the array must not change while a
     * listener callback is running.
     */
    private SparseArray<PermissionListener> listeners = new SparseArray<>();

    /**
     * Each constant maps to a distinct request code from 1 to 8 in declaration order; for example,
     * mic gives 2 and privacyPolicy gives 8.
     */
    public enum PermissionType {
        externalStorage, mic, location, phone,
        @Deprecated drawOverlays,
        EULA,
        usageNote,
        privacyPolicy;

        public static int codeOf(PermissionType type) {
            switch (type) {
                case externalStorage:
                    return 1;
                case mic:
                    return 2;
                case location:
                    return 3;
                case phone:
                    return 4;
                case drawOverlays:
                    return 5;
                case EULA:
                    return 6;
                case usageNote:
                    return 7;
                case privacyPolicy:
                    return 8;
            }
            // No constant reaches this line, since every case returns; a null type throws
            // NullPointerException at the switch instead.
            return 0;
        }

        public int getRequestCode() {
            return codeOf(this);
        }

    }

    /**
     * Tells every listener to clear its permission state; the manager itself holds no permission
     * state to reset.
     */
    public void resetPermissionListeners() {
        for (int i = 0, len = listeners.size(); i < len; i++) {
            PermissionListener listener = listeners.valueAt(i);
            listener.onPermissionsReset();
        }
    }

    /**
     * <p>Checks to see if the app has phone permission. </p>
     *
     * @param context application context.
     * @return true if permission was granted, or false.
     */
    @SuppressLint("NewApi")
    public boolean hasPhoneStatePermission(Context context) {
        // A null context counts as not granted rather than raising an error, as in the other has*
        // methods.
        if (context == null) {
            return false;
        }
        int permission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return permission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Asks permission to access storage.
     *
     * @return true if the permission is already granted, or false.
     */
    public boolean requestStoragePermission(Activity activity) {
        String permission;
        // TIRAMISU is API 33. From that level the media-audio permission takes the place of the
        // external-storage read permission, and hasStoragePermission makes the same choice, so the
        // request and the check stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (activity == null) {
            return false;
        }

        int permissionState = ContextCompat
                .checkSelfPermission(activity.getApplicationContext(), permission);
        // When the permission is not granted, the request is only started. The user's answer
        // arrives later through the activity's permission-result callback with request code 1, so
        // false here means not yet granted, not denied.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    permission
            };
            ActivityCompat.requestPermissions(activity, permissions,
                    PermissionType.externalStorage.getRequestCode());
            return false;
        }

        return true;
    }

    /**
     * Request microphone permission.
     */
    public void requestMicPermission(Activity activity) {
        if (activity == null) {
            return;
        }

        int permissionState = ContextCompat
                .checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
            // There is no return value, so callers learn the outcome from the activity's
            // permission result with code 2 or by calling hasMicPermission afterwards.
            ActivityCompat.requestPermissions(activity, permissions,
                    PermissionType.mic.getRequestCode());
        }
    }

    /**
     * Request location permission.
     */
    public void requestLocationPermission(Activity activity) {
        if (activity == null) {
            return;
        }
        int permissionState = ContextCompat
                .checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // Only fine location is requested; coarse location is never asked for.
            ActivityCompat.requestPermissions(activity, permissions,
                    PermissionType.location.getRequestCode());
        }
    }

    /**
     * Request phone permission.
     */
    @SuppressLint("NewApi")
    public void requestPhonePermission(Activity activity) {
        if (activity == null) {
            return;
        }
        // Passes the activity as the Context to hasPhoneStatePermission, so the check and the
        // request use the same READ_PHONE_STATE permission.
        if (!hasPhoneStatePermission(activity)) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE
            };
            ActivityCompat.requestPermissions(activity, permissions,
                    PermissionType.phone.getRequestCode());
        }
    }

    /**
     * Returns whether or not the storage access permission is granted.
     */
    public boolean isStoragePermissionGranted(Activity activity) {
        if (activity == null) {
            return false;
        }
        // The check runs against the application context; a null activity returns false before
        // anything is touched.
        return hasStoragePermission(activity.getApplicationContext());
    }

    /**
     * <p>Checks to see if the app has storage permission (android.permission.READ_EXTERNAL_STORAGE).
     * On Android 13+, it checks READ_MEDIA_AUDIO permission instead.</p>
     *
     * @param context application context.
     * @return true if permission was granted, or false.
     */
    public boolean hasStoragePermission(Context context) {
        if (context == null) {
            return false;
        }
        int permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            permission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return permission == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * <p>Checks to see if the app has microphone permission.</p>
     *
     * @param context application context.
     * @return true if permission was granted, or false.
     */
    public boolean hasMicPermission(Context context) {
        if (context == null) {
            return false;
        }
        int permission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return permission == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Notifies listeners of each permission that is not granted yet.
     */
    public void checkAllPermissions(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only missing permissions produce events, each with permitted set to false. Granted
        // permissions and location are never reported here, so a listener must not wait for a true
        // from this method.
        if (!hasStoragePermission(activity)) {
            notifyPermissionChanged(PermissionType.externalStorage, false);
        }
        if (!hasMicPermission(activity)) {
            notifyPermissionChanged(PermissionType.mic, false);
        }
        if (!hasPhoneStatePermission(activity)) {
            notifyPermissionChanged(PermissionType.phone, false);
        }
    }

    /**
     * Calls each listener directly on the caller's thread and stores nothing, so a listener
     * registered later never sees earlier events.
     */
    public void notifyPermissionChanged(PermissionManager.PermissionType type, boolean permitted) {
        for (int i = 0, len = listeners.size(); i < len; i++) {
            PermissionListener listener = listeners.valueAt(i);
            listener.onPermissionChanged(type, permitted);
        }
    }

}
