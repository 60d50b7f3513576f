/*
 * Public, mutable SysEx frame fields preset to start byte 0xF0, end byte 0xF7 and a null payload.
 */
package jp.selvedex.mle.soundtune.asp;

public class PacketTemplate {

    public byte startByte = (byte) 0xF0;

    public byte[] modelId = new byte[]{0x40};

    public byte[] commandTag = new byte[]{0x00, 0x00, 0x00, 0x01};

    public byte[] payload;

    public byte endByte = (byte) 0xF7;

}
