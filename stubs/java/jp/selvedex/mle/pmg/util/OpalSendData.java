// Stand-in for the sound processor's DSP library (pmg.util): one block of data for the processor;
// not the real library.
package jp.selvedex.mle.pmg.util;

import java.nio.ByteBuffer;

/**
 * A block of configuration data with its configuration id. The buffer is positioned at 0 and its
 * capacity is the size of the block.
 */
public class OpalSendData {
    public final int configID;
    public final ByteBuffer data;

    public OpalSendData(int configID, ByteBuffer data) {
        this.configID = configID;
        this.data = data;
    }
}
