/*
 * Exposes a length and a short code.
 */
package jp.selvedex.mle.soundtune.asp;

public interface SizedPayload {

    int getLength();

    short getCode();

}
