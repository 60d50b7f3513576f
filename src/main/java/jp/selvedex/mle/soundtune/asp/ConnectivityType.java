/*
 * Transport the client uses; each constant has a fixed code from 0 to 3.
 */
package jp.selvedex.mle.soundtune.asp;

public enum ConnectivityType {

    UNKNOWN(0),
    USB_OVER_AOA(1),
    USB_OVER_OTG(2),
    BLUETOOTH(3);

    private final int code;

    private ConnectivityType(int code) {
        this.code = code;
    }

}
