/*
 * Callbacks that report playback start and stop, completed seeks, end of playback, result codes,
 * errors with an error code, and USB connection changes.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

//
// Interface to Player for any event listeners.
//
public interface PlayerEventListener {

    void onStarted();

    void onStopped();

    void onSeekDone();

    void onFinished();

    void onResult( PMGPlayer.ResultCode result );

    void onError2( PlayerStatus.ErrorStatus status, int err );

    void onUsbStateChanged( ConnectionType connection );

}
