/*
 * Decodes a fixed byte layout of settings into the two objects passed in, reading one byte at a
 * time in order. Bytes 0 to 3 are four source levels, bytes 4 to 9 are skipped, bytes 10 and 11
 * form the fader, and bytes 12 and 13 form the balance. Anything after byte 13 is ignored.
 */
package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public class SettingsParser {
    private static final String TAG = "ASP[" + SettingsParser.class.getSimpleName() + "]";

    /**
     * Results are written into sourceLevels and faderBalance instead of being returned. An
     * IOException is only logged, so if it happens partway through, the earlier setters have
     * already run.
     */
    public static void parseSettings(@NonNull SourceLevelAdjuster sourceLevels, @NonNull FaderBalance faderBalance, @NonNull byte[] bytes) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            byte[] readBytes;
            byte carLevel, spGenuineLevel, mixGenuineLevel, spOtherLevel;
            byte frontFader, rearFader, leftBalance, rightBalance;

            // Each field gets its own one-byte buffer. The stream's position, not an index,
            // decides which byte is read, so reordering these blocks changes which setting each
            // byte feeds.
            readBytes = new byte[1];
            stream.read(readBytes);
            carLevel = ByteConverter.readByte(readBytes);
            // Each level is rounded for its own SourceType before being stored, so the value kept
            // can differ from the raw byte.
            sourceLevels.setCarSourceLevel(SpeakerFilterHelper.roundGainForSource(carLevel, SourceType.CAR_SOURCE));

            readBytes = new byte[1];
            stream.read(readBytes);
            spGenuineLevel = ByteConverter.readByte(readBytes);
            sourceLevels.setSpGenuineSourceLevel(SpeakerFilterHelper.roundGainForSource(spGenuineLevel, SourceType.SP_GENUINE_SOURCE));

            readBytes = new byte[1];
            stream.read(readBytes);
            mixGenuineLevel = ByteConverter.readByte(readBytes);
            sourceLevels.setMixSourceLevel(SpeakerFilterHelper.roundGainForSource(mixGenuineLevel, SourceType.MIX_GENUINE_SOURCE));

            readBytes = new byte[1];
            stream.read(readBytes);
            spOtherLevel = ByteConverter.readByte(readBytes);
            sourceLevels.setSpOtherSourceLevel(SpeakerFilterHelper.roundGainForSource(spOtherLevel, SourceType.SP_OTHER_SOURCE));

            // Skip 6 bytes
            stream.skip(6);

            readBytes = new byte[1];
            stream.read(readBytes);
            frontFader = ByteConverter.readByte(readBytes);

            readBytes = new byte[1];
            stream.read(readBytes);
            rearFader = ByteConverter.readByte(readBytes);
            // Front and rear are read as two separate bytes and then combined into one fader
            // value, so both reads must happen before this setter.
            faderBalance.setFader(SpeakerFilterHelper.combineFrontRear(frontFader, rearFader));

            readBytes = new byte[1];
            stream.read(readBytes);
            leftBalance = ByteConverter.readByte(readBytes);

            readBytes = new byte[1];
            stream.read(readBytes);
            rightBalance = ByteConverter.readByte(readBytes);
            // Balance is built the same way as the fader, from the left byte and then the right
            // byte.
            faderBalance.setBalance(SpeakerFilterHelper.combineLeftRight(leftBalance, rightBalance));

            Logger2.debug(TAG, sourceLevels.toString());
            Logger2.debug(TAG, faderBalance.toString());
        } catch (IOException e) {
            Logger2.error(TAG, e.toString(), e);
        }
    }
}
