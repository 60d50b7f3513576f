/*
 * Receives USB attach and permission-result broadcasts and turns them into app-internal open
 * requests. When permission is already held, an attach intent for a device or accessory goes
 * straight to an ACTION_USB_SHOULD_OPEN_* broadcast. Otherwise it calls
 * UsbManager.requestPermission with a PendingIntent aimed back at this same receiver. That result
 * then arrives as one of the two ACTION_USB_*_PERMISSION actions. There a grant is checked with
 * UsbConnectionChecker against what is still attached before the open broadcast goes out. Each
 * outgoing broadcast is limited to this app's package, and each handled action both logs and shows
 * a toast.
 */
package jp.selvedex.mle.soundtune.sys.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.audio.UsbAudioCardHelper;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class USBConnectionReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ASP[" + USBConnectionReceiver.class.getSimpleName() + "]";

    /**
     * broadcast Open-Device Intent
     *
     * @param device target device
     */
    private void broadcastOpenDevice(Context context, @Nullable UsbDevice device) {
        // Receivers inside the app match on this action string. The device is attached only when
        // non-null, so a listener must cope with a missing EXTRA_DEVICE.
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE");
        if (device != null) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logDebug(LOG_TAG, "onReceive");
        // A null intent or a null action ends handling with no broadcast and no toast.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Logger2.logDebug(LOG_TAG, action);

        // This branch matches only the app's own device-attach action string, while the accessory
        // branch below also accepts the platform constant.
        if (action.equals("jp.selvedex.mle.soundtune.sys.usb.action.USB_DEVICE_ATTACHED")) { // USB-OTGデバイス接続
            // Locks on this receiver object, so the branches run one at a time when onReceive is
            // called on the same instance.
            synchronized (this) {
                UsbDevice device;
                logAndNotify(context, "ACTION_USB_DEVICE_ATTACHED");

                UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                // From API 33 (TIRAMISU) the class-typed getParcelableExtra is used; older
                // releases have only the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                // Without a device extra nothing is updated or requested, though the toast above
                // has already been shown.
                if (device == null) {
                    return;
                }

                // update sound card ID
                UsbAudioCardHelper.getInstance().updateCardId(device.getProductName(), context);

                // The sound card ID is refreshed from the product name before the permission
                // check, so it is updated whether or not access is already granted.
                if (manager.hasPermission(device)) {
                    broadcastOpenDevice(context.getApplicationContext(), device);

                } else {
                    // setComponent makes the intent explicit, so the permission result comes back
                    // to this class. From Android 12 (S) a mutability flag is required, and it
                    // must be mutable so the system can add EXTRA_DEVICE and
                    // EXTRA_PERMISSION_GRANTED to it.
                    Intent tmpIntent = new Intent("jp.selvedex.mle.soundtune.ACTION_USB_DEVICE_PERMISSION");
                    // tell our component
                    tmpIntent.setComponent(new ComponentName(context, USBConnectionReceiver.class));
                    // request permission
                    manager.requestPermission(device, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, PendingIntent.FLAG_MUTABLE) // Android S
                            : PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, 0)
                    );
                }
            }

        } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                || action.equals("jp.selvedex.mle.soundtune.sys.usb.action.USB_ACCESSORY_ATTACHED")) { // AOAデバイス接続
            // Accepts both the platform accessory-attached action and the app's own. Only the
            // app's own action gets a re-check that the accessory is still listed before it is
            // opened.
            synchronized (this) {
                UsbAccessory accessory;
                logAndNotify(context, "ACTION_USB_ACCESSORY_ATTACHED");

                // have the permission?
                UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory.class);
                } else {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                }

                if (accessory == null) {
                    return;
                }

                if (manager.hasPermission(accessory)) {
                    if (action.equals("jp.selvedex.mle.soundtune.sys.usb.action.USB_ACCESSORY_ATTACHED")) {
                        // Matches by manufacturer and model against UsbManager.getAccessoryList(),
                        // so an accessory removed between the grant and this broadcast is not
                        // opened.
                        if (UsbConnectionChecker.isAccessoryConnectedSure(context.getApplicationContext(), accessory)) {
                            // OK, we now can open the accessory
                            broadcastOpenAccessory(context.getApplicationContext(), accessory);
                        } else {
                            Logger2.logError(LOG_TAG, "permission granted but accessory is gone" + accessory);
                        }
                    } else {
                        // For the platform action, the accessory is opened with no presence check.
                        broadcastOpenAccessory(context.getApplicationContext(), accessory);
                    }

                } else {
                    // ? ask the permission
                    Intent tmpIntent = new Intent("jp.selvedex.mle.soundtune.ACTION_USB_ACCESSORY_PERMISSION");
                    // tell our component
                    tmpIntent.setComponent(new ComponentName(context, USBConnectionReceiver.class));

                    // The request intent is copied with new Intent(...) before wrapping. The
                    // result comes back as ACTION_USB_ACCESSORY_PERMISSION, with EXTRA_ACCESSORY
                    // filled in by the system.
                    manager.requestPermission(accessory, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(tmpIntent), PendingIntent.FLAG_MUTABLE) // Android S
                            : PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(tmpIntent), 0)
                    );
                }
            }

        } else if (action.equals("jp.selvedex.mle.soundtune.ACTION_USB_DEVICE_PERMISSION")) {  // ユーザーが権限許可/不許可選択後のブロードキャスト
            // This is the result of a device permission request made here or in
            // UsbConnectionChecker.requestUsbPermission. EXTRA_PERMISSION_GRANTED defaults to
            // false, so a missing extra is treated as a denial.
            synchronized (this) {
                logAndNotify(context, "ACTION_USB_DEVICE_PERMISSION");

                UsbDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                // perform operation when permission is granted
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // A grant with no device extra is dropped without a log. Otherwise the device
                    // must still match a connected one by vendor and product ID before the open
                    // broadcast.
                    if (device != null) {
                        if (UsbConnectionChecker.isDeviceConnectedSure(context.getApplicationContext(), device)) {
                            // OK, we now can open the device
                            broadcastOpenDevice(context.getApplicationContext(), device);
                        } else {
                            Logger2.logError(LOG_TAG, "permission granted but device is gone" + device);
                        }
                    }
                } else {
                    Logger2.logError(LOG_TAG, "permission denied for device " + device);
                }
            }
        } else if (action.equals("jp.selvedex.mle.soundtune.ACTION_USB_ACCESSORY_PERMISSION")) {  // ユーザーが権限許可/不許可選択後のブロードキャスト
            // Same flow as the device result, but keyed on EXTRA_ACCESSORY and checked by
            // manufacturer and model.
            synchronized (this) {
                logAndNotify(context, "ACTION_USB_ACCESSORY_PERMISSION");

                UsbAccessory accessory;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory.class);
                } else {
                    accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                }

                // perform operation when permission is granted
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (accessory != null) {
                        if (UsbConnectionChecker.isAccessoryConnectedSure(context.getApplicationContext(), accessory)) {
                            // OK, we now can open the accessory
                            broadcastOpenAccessory(context.getApplicationContext(), accessory);
                        } else {
                            Logger2.logError(LOG_TAG, "permission granted but accessory is gone" + accessory);
                        }
                    }
                } else {
                    Logger2.logError(LOG_TAG, "permission denied for accessory " + accessory);
                }
            }
        }
    }

    /**
     * Each of the four handled actions both logs at debug level and shows a short toast with the
     * action name.
     */
    private void logAndNotify(Context context, String message) {
        Logger2.logDebug(LOG_TAG, message);
        ToastUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * broadcast Open-Accessory Intent
     *
     * @param accessory target accessory
     */
    private void broadcastOpenAccessory(Context context, @Nullable UsbAccessory accessory) {
        // Carries the accessory under UsbManager.EXTRA_ACCESSORY only when non-null. The action
        // string matches the one UsbConnectionChecker sends for the same purpose.
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY");
        if (accessory != null) {
            intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    /**
     * setPackage restricts delivery to receivers in this app's own package, so other apps do not
     * receive the device or accessory parcel.
     */
    private static void sendPackageBroadcast(@NonNull Context context, @NonNull Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

}
