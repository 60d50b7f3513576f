/*
 * Declares the operations an implementation must provide for volume, playback and connection
 * state, car profiles and their equalizer banks, sound-processing settings, speaker setup, saving
 * and restoring, and sending packets. It holds no state or logic, so every behavior, including
 * range checks and the order in which calls must be made, belongs to the implementing class.
 */
package jp.selvedex.mle.soundtune.audio;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.transaction.Packet;

/**
 * Sound Tune Service Interface
 */
public interface SoundTuneController {
    void setVolume(int volume);
    void setConnectionState(int action, int type, String ip);

    void setPlaying(boolean power);
    void setPresetIndex(int index);
    void loadPreset(int index, String identifier);
    void save();

    void setCarAt(int index, CarProfile car);

    /**
     * The car is marked non-null, so callers must check before calling; what is returned for a car
     * not in the list is up to the implementation.
     */
    int findCarIndex(@NonNull CarProfile car);

    void setBankAt(int index, Bank bank);

    /**
     * The car may be null but carBank may not, and the result is nullable, so callers must handle
     * a null bank.
     */
    @Nullable
    Bank updateBank(@Nullable CarProfile car, @NonNull Bank carBank);

    /**
     * restoreState takes a Bundle such as the one saveState returns, so the two form a pair for
     * keeping state across recreation.
     */
    void restoreState(Bundle savedInstanceState);
    boolean isReady();
    void load();
    void setCurrentCarName(String currentCar);
    void setCar(CarProfile carProfile);
    boolean isConnected();
    /**
     * setAutoSave and setAutoSaveMode both take a single boolean; how they differ lies in the
     * implementation, so check it before choosing one.
     */
    void setAutoSave(boolean autoSaveState);
    void setAutoSaveMode(boolean isChecked);
    Bundle saveState();


    // Send packet
    void sendPacket(Packet packet);

    void setProcessorMode(ProcessorMode processorMode);
    void setSourceType(SourceType sourceType);
    void setSourceIndex(int index);
    /**
     * Four setters take an ArrayList<Speaker>: setSpeakerOptions, setSpeakers, setSpeakerList and
     * setSpeakerPositions; the parameter type alone does not tell them apart.
     */
    void setSpeakerOptions(ArrayList<Speaker> speakers);
    void setSpeakers(ArrayList<Speaker> options);
    void setSpeakerList(ArrayList<Speaker> options);
    void setLocked(boolean locked);
    void setRepeatMode(RepeatMode repeatMode);
    void setToggleState(ToggleState toggleState);
    void setEnabled(boolean enabled);

    void setFoundationPreset(FoundationPreset foundationPreset);
    void setFaderBalance(FaderBalance faderBalance);
    /**
     * gainsEqual and gainsChanged both compare two lists of band gains and return a boolean; the
     * interface does not say whether one is the negation of the other.
     */
    boolean gainsEqual(List<MultiBandEq.BandGain> gains1, List<MultiBandEq.BandGain> gains2);
    void reset();

    List<Bank> getBanks();
    int getCurrentCarIndex();
    List<CarProfile> getCars();

    Bank getCurrentBank();
    CarProfile getCurrentCar();
    RepeatMode getRepeatMode();
    boolean isShuffleEnabled();
    void clearSelection();
    void setSelectedIndex(int selectedBankIndex);

    int getVolume();
    SourceType getSourceType();
    int getSourceMode();
    SoundSwitch getSoundSwitch();
    EqualizerPreset getEqualizerPreset();
    SourceLevelAdjuster getSourceLevelAdjuster();
    LiveSimulation getLiveSimulation();
    BeatBlasterLevel getBeatBlasterLevel();
    EngineState getEngineState();
    SoundProcessor getSoundProcessor();
    boolean gainsChanged(List<MultiBandEq.BandGain> gains1, List<MultiBandEq.BandGain> list2);

    void setSoundSwitch(SoundSwitch soundSwitch);

    /**
     * The index-based members, such as setCarIndex, removeBankAt, setBankAt, setCarAt and
     * setBankIndex, leave bounds checking to the implementation.
     */
    void setCarIndex(int carIndex);
    void removeBankAt(int index);
    void addBank(Bank newBank);

    void refresh();
    void setSourceLevelAdjuster(SourceLevelAdjuster sourceLevelAdjuster);
    void setEqualizerPreset(EqualizerPreset preset);
    void setLiveSimulation(LiveSimulation liveSimulation);
    void setBeatBlasterLevel(BeatBlasterLevel beatBlasterLevel);
    void setBank(Bank bank);
    void setSpeakerPositions(ArrayList<Speaker> sourcePositions);
    void setSpeakerSelection(SpeakerSelection selection);
    void setSpeakerLayout(SpeakerLayout speakerLayout);
    void setBankIndex(int bankIndex);

}
