/*
 * Lets the player read the activation state, source type and USB connection type without depending
 * on the model classes.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

//
// Interface between Player and Models.
//
public interface ModelProvider {
  public ActivationState getSoundModel();
  public SourceType  getSettings();
  public ConnectionType getUsbState();

}
