/*
 * Finds allowed USB sound hardware among the attached host-mode devices and accessories, and
 * starts the permission and open flow for it. Devices are matched by vendor/product ID and
 * accessories by manufacturer/model against two static allow-lists that setAllowedFilters can
 * replace. requestUsbPermission tries devices first, then accessories. It either sends an
 * ACTION_USB_SHOULD_OPEN_* broadcast or asks UsbManager for permission with a PendingIntent
 * addressed to USBConnectionReceiver, which later re-checks presence through the is*ConnectedSure
 * methods. The finder methods share one pattern: read the UsbManager list fresh on each call, log
 * each entry when filterMine is true, and return a match.
 */
package jp.selvedex.mle.soundtune.sys.usb;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.selvedex.mle.soundtune.sys.Logger2;

public final class UsbConnectionChecker {
    private static final String LOG_TAG = "ASP[" + UsbConnectionChecker.class.getSimpleName() + "]";


    /**
     * AOA
     */
    public static final class AccessoryId {
        /**
         * Compared with case-sensitive String.equals against UsbAccessory.getManufacturer() and
         * getModel(). Both fields must be non-null, since findAccessory calls isEmpty() on them.
         */
        public String manufacturer;
        public String model;

        public AccessoryId(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }
    }

    /**
     * USB-OTG
     */
    public static final class VendorProductId {
        /**
         * Compared with == against UsbDevice.getVendorId() and getProductId(). No value acts as a
         * wildcard, so an entry with 0xFFFF matches only product ID 0xFFFF.
         */
        public int vendorId;
        public int productId;

        public VendorProductId(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    // 使用するサウンドカードの検出許可
    public static List<VendorProductId> allowedDevices = Arrays.asList(
            new VendorProductId(0x08EC, 0xFFFF),
            new VendorProductId(0x08EC, 0x01ED)
    );
    /**
     * Both lists are read by requestUsbPermission and dumpConnectedDevices2 on every call.
     * Arrays.asList gives fixed-size lists, so entries can be replaced in place but not added or
     * removed.
     */
    public static List<AccessoryId> allowedAccessories = Arrays.asList(
            new AccessoryId("Interface Co.,Ltd.", "ASP"),
            new AccessoryId("Pioneer", "DEQ-1000A")
    );

    /**
     * Swaps both allow-lists by reference. The lists passed in are used directly, so later changes
     * to them affect matching, and the next requestUsbPermission call sees the new filters.
     */
    public static void setAllowedFilters(@NonNull List<AccessoryId> allowedAccessories2, @NonNull List<VendorProductId> allowedDevices2) {
        allowedAccessories = allowedAccessories2;
        allowedDevices = allowedDevices2;
    }

    /**
     * Find the last connected Accessory that matches one of the allowed accessories
     *
     * @param context    Context
     * @param filterMine true to log every connected accessory
     */
    @Nullable
    private static UsbAccessory findAccessory(Context context, List<AccessoryId> allowedAccessories, boolean filterMine) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();
        UsbAccessory target = null;

        // With no accessory list the loop is skipped and null is returned.
        if (accessories != null) {
            for (UsbAccessory tmpAccessory : accessories) {

                // log for debugging
                if (filterMine) {
                    String str = String.format(Locale.ENGLISH, "AOA getAccessoryList: Manufacturer=%s, Model=%s, Version=%s, Description=%s",
                            tmpAccessory.getManufacturer(), tmpAccessory.getModel(), tmpAccessory.getVersion(), tmpAccessory.getDescription());
                    Logger2.logDebug(LOG_TAG, str);
                }


                // an entry with empty manufacturer and model matches any accessory
                for (AccessoryId allowedAccessory : allowedAccessories) {
                    if ((allowedAccessory.manufacturer.isEmpty() && allowedAccessory.model.isEmpty())
                            || (tmpAccessory.getManufacturer().equals(allowedAccessory.manufacturer) && tmpAccessory.getModel().equals(allowedAccessory.model))) {
                        target = tmpAccessory;
                        // The break leaves only the inner filter loop. The outer loop keeps going,
                        // so with either flag value the last matching accessory in the list is
                        // returned; with two attached accessories that both match one entry, the
                        // second wins.
                        if (!filterMine) { // stop checking filters for this accessory
                            break;
                        }
                    }
                }
            }
        }
        return target;
    }

    /**
     * Check target Accessory is connected after having permission
     */
    public static boolean isAccessoryConnectedSure(Context context, UsbAccessory targetAccessory) {
        // Passes filterMine true, so every call also logs each attached accessory. Returns true
        // when any attached accessory has the same manufacturer and model, not necessarily the
        // same instance.
        boolean result = findMatchingAccessory(context, targetAccessory, true) != null;
        Logger2.logDebug(LOG_TAG, "checkAccessoryConnectedSure: result :" + result);
        return result;
    }

    /**
     * Check target Device is connected after having permission
     */
    public static boolean isDeviceConnectedSure(Context context, UsbDevice targetDevice) {
        // Matches only on vendor and product ID, so a second unit of the same model on another
        // port also counts as connected.
        boolean result = findMatchingDevice(context, targetDevice, true) != null;
        Logger2.logDebug(LOG_TAG, "checkDeviceConnectedSure: result :" + result);
        return result;
    }

    /**
     * Request permission.
     * Do nothing if USB device is not found.
     */
    public static boolean requestUsbPermission(Context context) {
        // Devices are tried first, and an accessory is looked for only when no allowed device is
        // attached. So each call results in at most one permission request or open broadcast.
        UsbDevice targetDevice = findDevice(context, allowedDevices, false);
        if (targetDevice != null) {
            // have the permission?
            UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
            // Returns false while the permission dialog is pending. The answer arrives later as
            // ACTION_USB_DEVICE_PERMISSION at USBConnectionReceiver, which sends the open
            // broadcast on a grant.
            if (!manager.hasPermission(targetDevice)) {
                // ? ask the permission
                Intent tmpIntent = new Intent("jp.selvedex.mle.soundtune.ACTION_USB_DEVICE_PERMISSION");
                // tell our component
                tmpIntent.setComponent(new ComponentName(context, USBConnectionReceiver.class));
                manager.requestPermission(targetDevice, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, PendingIntent.FLAG_MUTABLE) // Android S
                        : PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, 0));
                return false;

            } else {
                // OK, we now can open the device
                broadcastOpenDevice(context.getApplicationContext(), targetDevice);
                // True is returned only here and in the accessory branch, when access was already
                // held and the open broadcast was sent.
                return true;
            }

        } else {
            UsbAccessory targetAccessory = findAccessory(context, allowedAccessories, false);
            if (targetAccessory != null) {
                // have the permission?
                UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                if (!manager.hasPermission(targetAccessory)) {
                    // ? ask the permission
                    Intent tmpIntent = new Intent("jp.selvedex.mle.soundtune.ACTION_USB_ACCESSORY_PERMISSION");
                    // tell our component
                    tmpIntent.setComponent(new ComponentName(context, USBConnectionReceiver.class));

                    manager.requestPermission(targetAccessory, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, PendingIntent.FLAG_MUTABLE) // Android S
                            : PendingIntent.getBroadcast(context.getApplicationContext(), 0, tmpIntent, 0));
                    return false;

                } else {
                    // OK, we now can open the accessory
                    broadcastOpenAccessory(context.getApplicationContext(), targetAccessory);
                    return true;
                }

            } else {
                // False means either that a request is now pending or that no allowed hardware is
                // attached.
                Logger2.logDebug(LOG_TAG, "No device or accessory found");
                return false;
            }
        }

    }

    // Print all connected devices
    public static void dumpConnectedDevices2(Context context) {
        Logger2.logDebug(LOG_TAG, "dumpConnectedDevices()");

        // Both finders run with filterMine true only for their debug logging; their results are
        // discarded.
        findDevice(context, allowedDevices, true);

        findAccessory(context, allowedAccessories, true);
    }

    private static void broadcastOpenAccessory(Context context, @Nullable UsbAccessory accessory) {
        // Same action and extra as USBConnectionReceiver's broadcastOpenAccessory, so listeners
        // get one form whichever path opened the accessory.
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY");
        if (accessory != null) {
            intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    /**
     * broadcast Open-Device Intent
     *
     * @param device target device
     */
    private static void broadcastOpenDevice(Context context, @Nullable UsbDevice device) {
        // Mirrors the receiver's device-open broadcast; EXTRA_DEVICE is omitted when device is
        // null.
        Intent intent = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE");
        if (device != null) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        // send only packages
        sendPackageBroadcast(context, intent);
    }

    /**
     * OTG
     * Find the last connected Device that matches one of the allowed devices
     *
     * @param context    Context
     * @param filterMine true to log every connected device
     */
    @Nullable
    private static UsbDevice findDevice(Context context, List<UsbConnectionChecker.VendorProductId> allowedDevices, boolean filterMine) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = manager.getDeviceList();
        UsbDevice target = null;

        // getDeviceList() is keyed by device name; a null or empty map returns null at once.
        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }

        Set<String> keySet = deviceList.keySet();
        for (String key : keySet) {
            UsbDevice device = deviceList.get(key);
            // log for debugging
            if (filterMine) {
                String str = String.format(Locale.ENGLISH, "OTG getDeviceList: VenderId=%d, ProductId=%d, ProductName=%s, DeviceId=%d, DeviceName=%s",
                        device.getVendorId(), device.getProductId(), device.getProductName(), device.getDeviceId(), device.getDeviceName());
                Logger2.logDebug(LOG_TAG, str);
            }
            for (UsbConnectionChecker.VendorProductId vendorId : allowedDevices) {
                if (device.getVendorId() == vendorId.vendorId && device.getProductId() == vendorId.productId) {
                    target = device;
                    // As in findAccessory, break ends only the filter loop for this device, so the
                    // last matching device in the map's iteration order is returned. Example: a
                    // device 0x08EC/0x01ED fails the first entry (product 0xFFFF) and matches the
                    // second.
                    if (!filterMine) { // stop checking filters for this device
                        break;
                    }
                }
            }
        }
        return target;
    }


    /**
     * OTG
     * Find a connected Device with the same vendor and product id
     *
     * @param context     Context
     * @param matchDevice target reference device to filter
     * @param filterMine  true to log every connected device and return the last match
     */
    @Nullable
    private static UsbDevice findMatchingDevice(Context context, UsbDevice matchDevice, boolean filterMine) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = manager.getDeviceList();
        UsbDevice target = null;

        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }

        Set<String> keySet = deviceList.keySet();
        for (String key : keySet) {
            UsbDevice device = deviceList.get(key);
            // log for debugging
            if (filterMine) {
                String str = String.format(Locale.ENGLISH, "OTG getDeviceList: VenderId=%d, ProductId=%d, ProductName=%s, DeviceId=%d, DeviceName=%s",
                        device.getVendorId(), device.getProductId(), device.getProductName(), device.getDeviceId(), device.getDeviceName());
                Logger2.logDebug(LOG_TAG, str);
            }
            // Device name and device ID are not compared, so any unit with the same vendor and
            // product matches.
            if (device.getVendorId() == matchDevice.getVendorId()
                    && device.getProductId() == matchDevice.getProductId()) {
                target = device;
                // With filterMine false the first match returns at once. With true the scan
                // continues to log every device, and the last match is returned.
                if (!filterMine) { // return first one
                    return target;
                }
            }
        }
        return target;
    }


    /**
     * AOA
     * Find a connected Accessory with the same manufacturer and model
     *
     * @param context          Context
     * @param matchedAccessory target reference Accessory to filter
     * @param filterMine       true to log every connected accessory and return the last match
     */
    @Nullable
    private static UsbAccessory findMatchingAccessory(Context context, UsbAccessory matchedAccessory, boolean filterMine) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();
        UsbAccessory target = null;

        // A null reference accessory or a null list yields null without logging anything.
        if (accessories != null && matchedAccessory != null) {
            for (UsbAccessory tmpAccessory : accessories) {

                // log for debugging
                if (filterMine) {
                    String str = String.format(Locale.ENGLISH, "AOA getAccessoryList: Manufacturer=%s, Model=%s, Version=%s, Description=%s",
                            tmpAccessory.getManufacturer(), tmpAccessory.getModel(), tmpAccessory.getVersion(), tmpAccessory.getDescription());
                    Logger2.logDebug(LOG_TAG, str);
                }

                // Exact, case-sensitive match on manufacturer and model; version and description
                // are only logged, not compared.
                if (tmpAccessory.getManufacturer().equals(matchedAccessory.getManufacturer())
                        && tmpAccessory.getModel().equals(matchedAccessory.getModel())) {
                    target = tmpAccessory;
                    if (!filterMine) { // return first one
                        return target;
                    }
                }
            }
        }
        return target;
    }

    private static void sendPackageBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // Limits delivery to this app's package, the same as the receivers' own helpers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
