/*
 * Data source given to the request dispatcher through AspClient.setRequestProvider. It reports the
 * processing mode and readiness, creates banks, and turns a bank into packets.
 */
package jp.selvedex.mle.soundtune.asp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;

public interface AspRequestProvider {

    SourceType getProcessingMode();

    boolean isReady();

    List<Packet> createRequests(Bank bank, SourceType sourceType);

    Bank createBank(SpeakerGroup speakerMode, Bank.BankType bankType);

    /**
     * Accepts a null bank.
     */
    SoundTuneTransaction buildBankRequest(@Nullable Bank bank);

    /**
     * May return null, so callers must check the result before use.
     */
    @Nullable
    UserConfigurationPacket buildProgramRequest(@NonNull Bank bank);

}
