/*
 * Callbacks for PMGPlayer covering music analysis, playback start, pause and end, spectrum
 * analysis, smart shuffle, errors and MIDI; events about a track carry its music ID so a listener
 * can match them to its own list.
 */
package jp.selvedex.mle.pmg.player;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.player.data.PlayerStatus;

/**
 * Events of PMGPlayer. They are delivered on the player's handler thread, except where the player
 * calls a listener directly from the thread that made the request.
 */
public interface PMGPlayerListener {

    /** Analysis of a list was cancelled while the given music was being analyzed. */
    void onCancelMusicAnalyze(int musicID);

    /** One music of an analysis list was analyzed; data is the analysis work buffer. */
    void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result);

    /**
     * A track finished: how it ended, whether the player was idling, the played time and the play
     * range time in milliseconds, and the music IDs of the finished and of the next track.
     */
    void onCompletePlayMusic(PlayerStatus.PlayEndStatus playEndStatus, boolean idling,
                             int playedTime, int playRangeTime, int musicID, int nextMusicID);

    /** Spectrum levels of the output and the band of the peak. */
    void onCompletePostSpeAna(float[] spectrum, int maxBand);

    /** A smart shuffle finished with the shuffled list of music IDs. */
    void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicIDList);

    /**
     * errorStatus is one of PlayerStatus.ErrorStatus, and musicID is the track the error concerns.
     */
    void onError(PlayerStatus.ErrorStatus errorStatus, int musicID);

    /**
     * Carries no track or time; it only signals that play has paused.
     */
    void onPauseMusic();

    /**
     * size is the number of bytes in message to use.
     */
    void onReceiveMidiMessage(byte[] message, int size);

    /**
     * musicID is the track whose play has started.
     */
    void onStartPlayMusic(int musicID);
}
