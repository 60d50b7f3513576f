/*
 * Opens the inherited factory player on a USB OTG device. The device must be set first with
 * setUsbDevice. openOtg then opens a connection through UsbManager and passes its file descriptor,
 * IDs, name and raw descriptors to the inherited open. close shuts the player first and then the
 * USB connection.
 */
package jp.selvedex.mle.soundtune.player;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import jp.selvedex.mle.pmg.factoryTaEqCancel.PMGFactoryTaEqCancel;
import jp.selvedex.mle.soundtune.sys.Logger2;

//
// Opens PMGFactoryTaEqCancel on a USB OTG device.
//
public class OtgPlayer extends PMGFactoryTaEqCancel {
    private static final String		logTag = "SoundTune["+OtgPlayer.class.getSimpleName()+"]";
	/**
	 * The device and the connection are static, so every instance shares them and one setUsbDevice
	 * call affects all later opens.
	 */
	private static UsbDevice usbDevice = null;
	private static UsbDeviceConnection usbConnection = null;
    private boolean otgOpened = false;

	// device used by the next openOtg(Context)
	public static synchronized void setUsbDevice(UsbDevice device)
	{
        usbDevice = device;
	}

	private boolean prepareOtg(@NonNull Context context)
    {
        if( usbDevice == null )
        {
        	Logger2.debug(logTag, "_prepareOTG():No suitable UsbDevice found");
			return false;
        }

		UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// openDevice returns null on failure, for example when the app lacks permission for the
		// device, and that null is reported as a false result.
		usbConnection = manager.openDevice(usbDevice);
        if (usbConnection != null) {
            Logger2.debug(logTag, "_prepareOTG():UsbManager#openDevice succeeded");
            return true;
        }

        Logger2.debug(logTag, "_prepareOTG():UsbManager#openDevice failed");
        return false;
    }

    public boolean close() {
        // The player is closed before its USB connection, and the connection is released only if
        // the last openOtg succeeded.
        boolean result = super.close();
        if (otgOpened) {closeOtg();}
        Logger2.debug( logTag,"close() :"+result);
        otgOpened = false;
        return result;
    }

	public synchronized boolean openOtg(@NonNull Context context) {
      boolean result = false;
      if( prepareOtg(context) ) {
          if (usbConnection == null) {
              Logger2.debug( logTag, "open():UsbDeviceConnection is null");
          }
          else {
              // The descriptors are read twice: once for the byte array and once for its length.
              result = super.open( usbConnection.getFileDescriptor(),
                                   usbDevice.getProductId(),
                                   usbDevice.getVendorId(),
                                   usbDevice.getDeviceName(),
                                   usbConnection.getRawDescriptors(),
                                   usbConnection.getRawDescriptors().length );
              otgOpened = result;
              Logger2.debug( logTag,"open():"+result);
          }
      }
      else {
            Logger2.error(logTag, "open():_prepareOTG failed");
      }
          // The flag is set from the result on every path, so a failed open leaves otgOpened
          // false.
          otgOpened = result;
      return result;
    }

    private void closeOtg() {
        // With no device or no open connection there is nothing to close; otherwise the shared
        // connection is closed and cleared, so the next openOtg must open it again.
        if (usbDevice == null || usbConnection == null)
            return;
        Logger2.debug(logTag, "_closeOTG()");
        usbConnection.close();
        usbConnection = null;
        otgOpened = false;
    }
}
