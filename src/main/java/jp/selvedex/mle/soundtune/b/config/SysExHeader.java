/*
 * A settable pair of byte arrays that start with defaults, one byte for the header and four for
 * the ID; nothing checks the length of arrays set later, so either can be replaced by an array of
 * any size.
 */
package jp.selvedex.mle.soundtune.b.config;

/**
 * Holds a header byte array and a four-byte ID, returned and stored by reference without copying.
 */
public final class SysExHeader {
    /**
     * Defaults to a single header byte.
     */
    private byte[] headerBytes = new byte[]{Integer.valueOf(64).byteValue()};
    /**
     * The default ID has 1 in its last byte and zeros in the other three.
     */
    private byte[] idBytes = new byte[]{0, 0, 0, Integer.valueOf(1).byteValue()};


    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }

    public void setIdBytes(byte[] idBytes) {
        this.idBytes = idBytes;
    }

    public byte[] getHeaderBytes() {
        return this.headerBytes;
    }

    public byte[] getIdBytes() {
        return this.idBytes;
    }
}
