package jp.selvedex.mle.soundtune.compat;

import android.content.Context;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneController;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Validates whether effect changes or filter configurations are allowed
 * under current audio state, and determines if rollback is necessary.
 * Provides utility methods for specific effect types such as MakeupEq or liveSimulation.
 */
public final class ConfigValidator {

    /** Log tag string */
    public static final String logTag = "SoundTune[" + ConfigValidator.class.getSimpleName() + "]";

    /**
     * Validates MakeupEq setting and enqueues rollback actions if the configuration is not allowed.
     *
     * @param context applicationContext
     * @param makeupEq a target EqualizerPreset for validation
     * @param soundTuneController SoundTuneController
     * @param revertCallback Callback to receive revert actions
     * @return a validation result code
     */
    public static ValidationResult validateMakeupEq(Context context,
                                                    EqualizerPreset makeupEq,
                                                    final SoundTuneController soundTuneController,
                                                    RevertCallback revertCallback) {
        // Stays OK unless some conflict appends text to reason; the result is derived solely from
        // whether reason is non-empty.
        ValidationResult result = ValidationResult.OK;
        String reason = "";

        // Current SuperTodorokiSound level
        final BeatBlasterLevel currentSuperTodorokiSound = soundTuneController.getSuperTodorokiSound();

        // A fresh list per call; it is handed to the callback even when empty, so callers can
        // always iterate it.
        ArrayList<Runnable> revertActions = new ArrayList<>();

        // MakeupEq active  -> SuperTodorokiSound must be OFF
        if (makeupEq.getPresetType2() != EqualizerPreset.EqPresetType.FLAT &&
                makeupEq.getPresetType2() != EqualizerPreset.EqPresetType.UNKNOWN) {

            // UNKNOWN and FLAT presets are both treated as inactive and never force
            // SuperTodorokiSound off.
            if (currentSuperTodorokiSound != BeatBlasterLevel.OFF) {
                // Captured as a final local so the anonymous Runnable can read it when run later.
                final BeatBlasterLevel NEW_SUPER_TODOROKI_SOUND = BeatBlasterLevel.OFF;
                reason += "Current SuperTodorokiSound is not OFF\n"
                        + currentSuperTodorokiSound + " -> " + NEW_SUPER_TODOROKI_SOUND + "\n";

                // Request reset to OFF
                revertActions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only when the caller executes the revert actions, not during
                        // validation, so the controller state is unchanged when this method
                        // returns.
                        soundTuneController.setSuperTodorokiSound(NEW_SUPER_TODOROKI_SOUND);
                    }
                });
            }
        }

        // If any issue was found, escalate to spec violation and log details.
        if (0 < reason.length()) {
            // SPEC_VIOLATION means the change is allowed but conflicting settings must be reverted
            // via the delivered actions.
            result = ValidationResult.SPEC_VIOLATION;
            Logger2.warn(logTag, "[Spec Violation]\n\n" + reason);
        }

        // Deliver actions (possibly empty list) to the caller
        revertCallback.addRevertActions(revertActions);
        return result;
    }

    /**
     * Applies no constraints. This method does not modify state,
     * hands an empty action list to the callback and always returns
     * {@link ValidationResult#OK}.
     *
     * @param context             application or service context
     * @param enableAutomatic     the requested value
     * @param soundTuneController controller providing current audio parameters
     * @param revertCallback      callback receiving an empty list of rollback actions
     * @return always {@link ValidationResult#OK}
     */
    public static ValidationResult validateNoChange(Context context,
            boolean enableAutomatic,
            SoundTuneController soundTuneController,
            RevertCallback revertCallback) {

        final ValidationResult result = ValidationResult.OK;

        // An empty list rather than null keeps the callback contract uniform with the other
        // validators.
        revertCallback.addRevertActions(new ArrayList<Runnable>());

        return result;
    }

    /**
     * Validates LiveSimulation settings and determines whether updates
     * are allowed under current audio state. May enqueue rollback actions
     * when forbidden combinations are detected.
     *
     * @param liveSimulation the target live simulation parameters
     * @return a {@link ValidationResult} indicating whether the update is allowed
     */
    public static ValidationResult validateLiveSimulation(Context context,
            LiveSimulation liveSimulation,
            SoundTuneController soundTuneController,
            RevertCallback revertCallback) {
        ValidationResult result = ValidationResult.OK;
        String reason = "";
        // Current SuperTodorokiSound level
        final BeatBlasterLevel currentSuperTodorokiSound = soundTuneController.getSuperTodorokiSound();

        ArrayList<Runnable> revertActions = new ArrayList<>();

        // Active                                         -> SuperTodorokiSound must be set OFF
        if (liveSimulation.getMode() != LiveSimulation.SoundFieldMode.OFF &&
                liveSimulation.getMode() != LiveSimulation.SoundFieldMode.UNKNOWN) {
            // Mirrors validateMakeupEq: an active LiveSimulation with any non-OFF
            // SuperTodorokiSound level queues a reset of that level to OFF.
            if (currentSuperTodorokiSound != BeatBlasterLevel.OFF) {
                reason += "Current SuperTodorokiSound is not OFF\n"
                            + currentSuperTodorokiSound + " -> " + BeatBlasterLevel.OFF + "\n";
                final BeatBlasterLevel NEW_SUPER_TODOROKI_SOUND = BeatBlasterLevel.OFF;
                revertActions.add(new Runnable() {
                    @Override
                    public void run() {
                        soundTuneController.setSuperTodorokiSound(NEW_SUPER_TODOROKI_SOUND);
                    }
                });
            }
        }

        if (0 < reason.length()) {
            result =  ValidationResult.SPEC_VIOLATION;
            Logger2.warn(logTag, "[Spec Violation]\n\n" + reason);
        }
        revertCallback.addRevertActions(revertActions);
        return result;
    }

    /**
     * Validates SuperTodorokiSound (Beat Blaster) settings and determines
     * whether changes are allowed under the current system state.
     * Enqueues rollback actions when invalid combinations are detected.
     *
     * @param superTodorokiSound the SuperTodorokiSound parameters to validate
     * @return a {@link ValidationResult} indicating validity
     */
    public static ValidationResult validateSuperTodorokiSound(Context context,
                                                              BeatBlasterLevel superTodorokiSound,
                                                              SoundTuneController soundTuneController,
                                                              RevertCallback revertCallback) {
        ValidationResult result = ValidationResult.OK;
        String reason = "";
        // Reads the current MakeupEq and LiveSimulation, not requested ones; the conflict is
        // between the requested level and what is already set.
        EqualizerPreset makeupEq = soundTuneController.getMakeupEq();
        LiveSimulation liveSimulation = soundTuneController.getLiveSimulation();
        // The return value is discarded, so source type has no effect on this validation.
        soundTuneController.getSourceMode();

        ArrayList<Runnable> revertActions = new ArrayList<>();

        // If SuperTodorokiSound is not OFF, MakeupEQ must be FLAT and LiveSimulation must be OFF
        if (superTodorokiSound != BeatBlasterLevel.OFF) {

            // Active                                         -> MakeupEQ must be set FLAT
            if (makeupEq.getPresetType2() != EqualizerPreset.EqPresetType.FLAT &&
                    makeupEq.getPresetType2() != EqualizerPreset.EqPresetType.UNKNOWN) {
                reason += "\nCurrent MakeupEQ is not FLAT/UNKNOWN\n"
                        + makeupEq.getPresetType2() + " -> " + EqualizerPreset.EqPresetType.FLAT + "\n";
                // Both conflicts may apply at once; each adds its own action, so the list can hold
                // two entries.
                revertActions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a new FLAT preset instead of editing the current one, so the
                        // current object held by the controller is not mutated.
                        EqualizerPreset flat = new EqualizerPreset();
                        flat.setBandType(EqualizerPreset.EqPresetType.FLAT);
                        // context is read when the action runs, so it must still be valid at that
                        // time.
                        flat.setName(context.getString(R.string.eq_preset_flat)); // Set initial name
                        soundTuneController.setMakeupEq(flat);
                    }
                });
            }

            // Active                                         -> LiveSimulation must be set OFF
            if (liveSimulation.getMode() != LiveSimulation.SoundFieldMode.OFF &&
                    liveSimulation.getMode() != LiveSimulation.SoundFieldMode.UNKNOWN) {
                reason += "\nCurrent LiveSimulation is not OFF/UNKNOWN\n"
                        + liveSimulation.getMode() + " -> " + LiveSimulation.SoundFieldMode.OFF
                        + "\n";
                revertActions.add(new Runnable() {
                    @Override
                    public void run() {
                        LiveSimulation off = new LiveSimulation();
                        off.setMode(LiveSimulation.SoundFieldMode.OFF);
                        off.setTitle(context.getString(R.string.live_simulation_preset_000));
                        soundTuneController.setLiveSimulation(off);
                        // The mode is set OFF and the feature disabled separately; both steps are
                        // needed to fully clear LiveSimulation.
                        soundTuneController.setSoundEffectEnabled(false);
                    }
                });
            }
        }

        if (0 < reason.length()) {
            result =  ValidationResult.SPEC_VIOLATION;
            Logger2.warn(logTag, "[Spec Violation]\n\n" + reason);
        }
        revertCallback.addRevertActions(revertActions);
        return result;
    }

    /**
     * Checks whether a specific sound effect can be applied under the
     * current signal source type.
     *
     * @param effectType the SoundEffectType being checked
     * @param sourceType the source type currently active
     * @return a {@link ValidationResult} indicating whether the configuration is allowed
     */
    public static ValidationResult checkEffectAllowed(SoundEffectType effectType, SourceType sourceType) {

        ValidationResult result = ValidationResult.OK;

        // A null effectType throws NullPointerException here, as switch on an enum dereferences
        // it.
        switch (effectType) {
            case LIVE_SIMULATION:
                // fallthrough
            case SUPER_TODOROKI_SOUND:
                // Only the listed source types allow these effects; any other SourceType,
                // including ones added later, is FORBIDDEN by default.
                switch (sourceType) {
                    case UNKNOWN:
                        // fallthrough
                    case MIX_GENUINE_SOURCE:
                        // fallthrough
                    case SP_GENUINE_SOURCE:
                        // fallthrough
                    case CAR_SOURCE:
                        // fallthrough
                    case STAND_ALONE:
                        break;
                    default:
                        result = ValidationResult.FORBIDDEN;
                }
                break;

            case MAKEUP_EQ:
                // MakeupEq is blocked only for pure-genuine sources; every other source is OK.
                if (sourceType.isPureGenuine()) result = ValidationResult.FORBIDDEN;
                break;
            // UNKNOWN returns OK after the warning, so an unknown effect is never rejected.
            case UNKNOWN :
                // Shouldn't reach here
                Logger2.warn(logTag, "EffectType is UNKNOWN");
                break;
        }
        return result;
    }
}
