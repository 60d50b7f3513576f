package jp.selvedex.mle.soundtune.fragment;

/**
 * Common parent type for the callbacks.
 */
public interface BaseCallback {

  /** Marker interface for callbacks */

}
