/*
 * Tells the platform audio system that a USB audio card is connected or disconnected. updateCardId
 * reads /proc/asound/cards to find the card number for an adapter name, and setUsbDeviceConnected
 * then calls the hidden android.media.AudioSystem.setDeviceConnectionState through reflection for
 * the USB output and input device types, addressing the card found. updateCardId must run first,
 * otherwise card 1 is used. Each reflective step returns -99 on failure instead of throwing.
 */
package jp.selvedex.mle.soundtune.audio;

import android.content.Context;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class UsbAudioCardHelper {
    
    private static final String TAG = "ASP[" + UsbAudioCardHelper.class.getSimpleName() + "]";
    private int cardId = 1;
    Class<?> audioSystemClass = null;

    private static UsbAudioCardHelper INSTANCE = new UsbAudioCardHelper();

    public static UsbAudioCardHelper getInstance() {
        return INSTANCE;
    }
    
    public UsbAudioCardHelper() {
        // Look up the hidden class android.media.AudioSystem.
        try {
            audioSystemClass = Class.forName("android.media.AudioSystem");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private int readUsbCardId(String adapterName, Context context) {
        String FILE_PATH = "/proc/asound/cards";

        Logger2.debug(TAG, "Getting USB Audio Card ID....." +adapterName);

        int cardId = 1;
        try {
            RandomAccessFile raf = new RandomAccessFile(FILE_PATH, "r");
            String line = "";
            // A line is accepted only where the adapter name occurs after its first character, so
            // absent names (-1) and matches at position 0 are both skipped.
            do {
                line = raf.readLine();
            } while (line != null && line.indexOf(adapterName) <= 0);
            if (line != null) {
                try {
                    // Card lines begin with their index, so a line like " 2 [Device ]: USB-Audio"
                    // gives " 2", which is trimmed and parsed as 2; on no match or a parse error
                    // the default 1 is kept.
                    cardId = Integer.parseInt(line.substring(0, 2).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            raf.close();

            Logger2.debug(TAG, "Card Id="+cardId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cardId;
    }

    private int getDeviceIntField(String field) {

        // Retrieve an instance of the Java Field corresponding to the
        // given field name.
        Class<?> audioSystemClass = this.audioSystemClass;
        if (audioSystemClass == null) {
            return -99;
        }

        Field fld;
        try {
            fld = audioSystemClass.getDeclaredField(field);
        } catch (Exception e) {
            e.printStackTrace();

            return -99;
        }

        // Read the actual value of the retrieved Java field, and return
        // it.
        try {
            // The field is static, so the object passed to get is ignored; the value is unboxed
            // from Integer.
            return (Integer) fld.get(int.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -99;
    }

    private int callSetDeviceConnectionState(int type, int state, String address, String deviceName) {

        Method method = null;

        try {
            // If the class lookup failed, audioSystemClass is null and this throws, which the
            // catch turns into -99.
            method = audioSystemClass.
                    getMethod("setDeviceConnectionState", new Class[] {Integer.TYPE, Integer.TYPE, String.class, String.class});

        } catch (Exception e) {

            e.printStackTrace();
            return -99;
        }

        Object mar = 0;

        try {
            mar = method.invoke(audioSystemClass, type, state, address, deviceName);
            return (int) mar;
        } catch (Exception e) {
            e.printStackTrace();
            return -99;
        }
    }

    private int setDeviceState(String name, Boolean state) {
        // For card 2 the address is "card=2;device=0;".
        String address = "card=" + cardId + ";device=0;";
        int r = callSetDeviceConnectionState(getDeviceIntField(name), state ? 1 : 0, address, "");
        Logger2.debug(TAG,"setDeviceConnectionState "+ name +"state=" + state +" ret=" + r);

        return r;
    }

    public void setUsbDeviceConnected(Boolean isConnected) {
        // Output is set before input, and both return codes are only logged.
        setDeviceState("DEVICE_OUT_USB_DEVICE", isConnected);
        setDeviceState("DEVICE_IN_USB_DEVICE", isConnected);
    }

    public void updateCardId(String audioCard, Context context) {

        this.cardId = readUsbCardId(audioCard, context);
    }
}
