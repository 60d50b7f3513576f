/*
 * Plain holder of the player's current status, end reason, repeat mode, mix style, error and tempo
 * scale. The setters accept any value, so the caller, not this class, keeps the order of
 * PlayStatus changes. The other defaults are MIX_PLAY_END, no repeat, mix style NONE, no error and
 * a tempo scale of 1.0.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * State of the player as PMGPlayer keeps it: what it is doing now, how the last track ended, the
 * repeat mode, the mix style, the last error and the tempo scale. A new player starts EMPTY.
 */
public class PlayerStatus {

    /** What the player is doing. */
    public enum PlayStatus {
        EMPTY,              /**< not opened */
        INITIALIZED,        /**< opened, no music loaded */
        PLAY_START,         /**< play thread starting */
        PLAY,               /**< playing the current track */
        MIX_PLAY,           /**< playing between the mix point and the out point */
        PLAYER_SWITCH,      /**< swapping the current and the next player */
        WAIT_NEXT_MUSIC,    /**< past the out point, waiting for the next track to take over */
        PAUSE_START,        /**< pause requested, play thread not yet stopped */
        PAUSE,              /**< paused */
        LOAD_ERROR          /**< the current track failed to load */
    }

    /** How the current track is to end. */
    public enum PlayEndStatus {
        MIX_PLAY_END,       /**< normal end, mixed into the next track */
        TRACK_CHANGE,       /**< ended by a track change */
        ERROR_NEXT_MUSIC    /**< ended because the next track failed to load */
    }

    /** Order of play after the current track. */
    public enum RepeatMode {
        NONE,               /**< to the end of the playlist once */
        ALL_MUSIC_REPEAT,   /**< the whole playlist over and over */
        ONE_MUSIC_REPEAT,   /**< the current track over and over */
        ONE_MUSIC_PLAY      /**< the current track once */
    }

    /** Mix style handed to the engine; the value is the engine's code. */
    public enum MixStyle {
        /**
         * The only mix style, with code 0.
         */
        NONE(0);

        private final int mValue;

        MixStyle(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Errors reported to the listeners. */
    public enum ErrorStatus {
        /**
         * NONE means no error and is the starting value.
         */
        NONE,
        ERROR_PLAY_MUSIC,
        ERROR_LOAD_MUSIC,
        ERROR_START_PLAY,
        ERROR_TIME_OUT,
        ERROR_UNEXPECTED,
        ERROR_USBAUDIO_FATAL,
        ERROR_MIDI_SEND
    }

    private PlayStatus mPlayStatus = PlayStatus.EMPTY;
    /**
     * Stays at the normal end until a track change or a next-track error is set.
     */
    private PlayEndStatus mPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
    private RepeatMode mRepeatMode = RepeatMode.NONE;
    private MixStyle mMixStyle = MixStyle.NONE;
    private ErrorStatus mErrorStatus = ErrorStatus.NONE;
    /**
     * Starts at 1.0 and is stored unchecked, including zero or negative values.
     */
    private float mTempoScale = 1.0f;

    public PlayStatus getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayStatus(PlayStatus playStatus) {
        mPlayStatus = playStatus;
    }

    public PlayEndStatus getPlayEndStatus() {
        return mPlayEndStatus;
    }

    public void setPlayEndStatus(PlayEndStatus playEndStatus) {
        mPlayEndStatus = playEndStatus;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    public MixStyle getMixStyle() {
        return mMixStyle;
    }

    public void setMixStyle(MixStyle mixStyle) {
        mMixStyle = mixStyle;
    }

    public ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public void setErrorStatus(ErrorStatus errorStatus) {
        mErrorStatus = errorStatus;
    }

    public float getTempoScale() {
        return mTempoScale;
    }

    public void setTempoScale(float tempoScale) {
        mTempoScale = tempoScale;
    }
}
