/*
 * Declares one set of operations on the sound state so that callers can work through this single
 * type whichever side they hold. Read accessors expose the current repeat mode, banks, cars,
 * source and effect settings. Setters and editing calls change the same state. Banks and cars are
 * addressed by int indexes, and a current bank and a current car index are kept alongside their
 * lists. Two results need care: the band-gain calls return a boolean outcome, and adjustBank may
 * return null.
 */
package jp.selvedex.mle.soundtune.audio;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.transaction.Packet;

/**
 * The sound settings, banks and cars that the service keeps and the client forwards: both
 * SoundTuneService and SoundTuneServiceClient implement these through SoundTuneController.
 */
public interface SoundLog {
    RepeatMode getRepeatMode();
    List<Bank> getBanks();
    Bank getCurrentBank();
    /**
     * An int index among the cars; setSelectedCarIndex takes an index of the same kind.
     */
    int getCurrentCarIndex();
    List<CarProfile> getCars();
    CarProfile getCurrentCar();
    SourceType getSourceMode();
    EqualizerPreset getMakeupEq();
    SourceLevelAdjuster getSourceLevelAdjuster();
    LiveSimulation getLiveSimulation();
    boolean isSoundEffectEnabled();
    BeatBlasterLevel getSuperTodorokiSound();
    SoundProcessor getSoundProcessor();

    void refreshState();
    void startPlayback();
    void refreshCurrentBank();
    void start();
    void deleteCar(int carIndex);
    void setPlayerVolume(int volume);
    void selectBank(int bankIndex);
    void deleteBank(int bankIndex);
    void setMasterVolumeIndex(int index);
    void setBankIndex(int bankIndex);
    void setSelectedCarIndex(int index);
    void setMasterLevelLimitEnabled(boolean enabled);
    void setAutoSaveMode(boolean value);
    void setSoundEffectEnabled(boolean enabled);
    void setPhysicalConnectionFlag(boolean flag);
    void setAudioFocusEnabled(boolean boolToSet);
    void setSpeakers(ArrayList<Speaker> speakers);
    void replaceSpeakers(ArrayList<Speaker> speakers);
    void updateSpeakers(ArrayList<Speaker> speakers);
    void applySpeakers(ArrayList<Speaker> speakers);
    void replaceCurrentBank(Bank updatedBank);
    void addCar(CarProfile car);
    void sendPacket(Packet packet);
    /**
     * Both gain calls take two lists of the same BandGain type, the second named peq, and report a
     * boolean outcome that callers can check.
     */
    boolean applyBandGains(List<BandGain> gains, List<BandGain> peqGains);
    boolean setBandGains(List<BandGain> gains, List<BandGain> peqGains);
    void setBankName(String name);
    void loadPreset(int bankIndex, String path);
    void setCurrentBank(Bank targetBank);
    /**
     * replaceBank and duplicateBank address banks by index; duplicateBank also takes the name for
     * the copy.
     */
    void replaceBank(int bankIndex, Bank bankData);
    void duplicateBank(int sourceIndex, int destinationIndex, String bankName);
    /**
     * The car must not be null; the answer is an int index, the same kind that insertCar and
     * editCar take together with a car.
     */
    int findCarIndex(@NonNull CarProfile car);
    void insertCar(int carIndex, CarProfile car);
    void editCar(int carIndex, CarProfile car);
    void setSourceMode(SourceType mode);
    void setMasterMuteState(SoundSwitch status);
    void setSourceLevelAdjuster(SourceLevelAdjuster level);
    void setLiveSimulation(LiveSimulation state);
    void setSuperTodorokiSound(BeatBlasterLevel level);
    void setMakeupEq(EqualizerPreset eq);
    void setDialogBundle(Bundle bundle);
    void setFaderBalance(FaderBalance position);
    void setProcessorMode(ProcessorMode mode);
    void setSpeakerSelection(SpeakerSelection selection);
    void setSpeakerLayout(SpeakerLayout layout);
    void setFoundationPreset(FoundationPreset preset);
    void setRepeatMode(RepeatMode mode);
    void setToggleState(ToggleState status);
    /**
     * The car may be null but the bank may not, and the result may be null, so every caller must
     * check it before use.
     */
    @Nullable
    Bank adjustBank(@Nullable CarProfile car, @NonNull Bank bank);
}
