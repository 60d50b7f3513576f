/*
 * Receives audio data in blocks and is released when it is no longer needed.
 */
package jp.selvedex.mle.soundtune.player;

public interface DataSink {

    void write( byte[] block, int size );

    void release();

}
