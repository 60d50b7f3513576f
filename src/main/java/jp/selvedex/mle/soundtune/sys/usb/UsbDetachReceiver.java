/*
 * Forwards USB detach and USB state broadcasts as app-internal close and state-change broadcasts.
 * createIntentFilter supplies the three actions that onReceive handles, for registering this
 * receiver. A detached device or accessory is re-sent as ACTION_USB_SHOULD_CLOSE_DEVICE or
 * ACTION_USB_SHOULD_CLOSE_ACCESSORY with the same parcel. A USB_STATE broadcast is re-sent as
 * ACTION_USB_STATE_CHANGE with its connected flag. Each outgoing broadcast is limited to this
 * app's package.
 */
package jp.selvedex.mle.soundtune.sys.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class UsbDetachReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ASP[" + UsbDetachReceiver.class.getSimpleName() + "]";

    // intent default action
    @NonNull
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Given as a plain action string; onReceive reads its boolean "connected" extra.
        filter.addAction("android.hardware.usb.action.USB_STATE");
        return filter;
    }

    /**
     * broadcast Close-Device Intent
     *
     * @param device target device
     */
    private void broadcastCloseDevice(Context context, @Nullable UsbDevice device) {
        // Unlike the open path there is no presence or permission check. A null device still sends
        // the broadcast, just without EXTRA_DEVICE.
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE");
        if (device != null) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    /**
     * broadcast Close-Accessory Intent
     *
     * @param accessory target accessory
     */
    private void broadcastCloseAccessory(Context context, @Nullable UsbAccessory accessory) {
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_ACCESSORY");
        if (accessory != null) {
            intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    private void broadcastUsbState(Context context, boolean connected) {
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_STATE_CHANGE");
        // The flag travels under the key "USB_CONNECTED", so listeners must read that key rather
        // than "connected".
        intent.putExtra("USB_CONNECTED", connected);
        sendPackageBroadcast(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.logDebug(LOG_TAG, "onReceive");
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Logger2.logDebug(LOG_TAG, action);


        // The detach branches neither lock nor validate; the close broadcast goes out even when
        // the intent lacks the device extra.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) { // USB-OTGデバイス切断
            logAndNotify(context, "ACTION_USB_DEVICE_DETACHED");

            UsbDevice device;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            } else {
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }
            broadcastCloseDevice(context.getApplicationContext(), device);

        } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) { // AOAデバイス切断
            logAndNotify(context, "ACTION_USB_ACCESSORY_DETACHED");

            UsbAccessory accessory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory.class);
            } else {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            }
            broadcastCloseAccessory(context.getApplicationContext(), accessory);
        } else if (action.equals("android.hardware.usb.action.USB_STATE")) { // USB connection state
            BaseBundle bundle = intent.getExtras();
            // State changes show no toast. An intent without the "connected" key is dropped rather
            // than reported as false, which getBoolean would otherwise default to.
            if (bundle != null && bundle.containsKey("connected")) {
                boolean connected = bundle.getBoolean("connected");
                broadcastUsbState(context, connected);
            }
        }
    }

    /**
     * Shows a short toast on every detach, in addition to the debug log.
     */
    private void logAndNotify(Context context, String message) {
        Logger2.logDebug(LOG_TAG, message);
        ToastUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    private static void sendPackageBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // setPackage keeps the close and state broadcasts inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
