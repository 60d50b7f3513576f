/*
 * Maps a connection kind to a fixed integer code and back. fromCode scans every constant and falls
 * back to UNKNOWN, so fromCode(2) gives AOA while fromCode(7) or fromCode(-1) gives UNKNOWN.
 */
package jp.selvedex.mle.soundtune.sys.usb;

public enum ConnectionType {
    UNKNOWN(0), // 不明
    OTG(1),// Host/On The Go
    AOA(2);// Android Open Accessory

    private final int code;

    ConnectionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ConnectionType fromCode(int code) {
        ConnectionType[] values = ConnectionType.values();
        ConnectionType connType = null;
        for (ConnectionType ct : values) {
            if (ct.getCode() == code) {
                connType = ct;
                break;
            }
        }
        return connType == null ? ConnectionType.UNKNOWN : connType;
    }
}
