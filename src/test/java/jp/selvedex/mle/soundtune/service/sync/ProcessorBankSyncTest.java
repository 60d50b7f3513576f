/*
 * Builds one PROCESSOR bank with a sync time and three copies of it, differing in type, timestamp,
 * content and starting flag. It runs syncBanksToProcessor over the copies and checks each copy's
 * synced flag and matchesProcessorBank. Each copy's flag starts opposite to the expected result,
 * so only the sync can have set it.
 */
package jp.selvedex.mle.soundtune.service.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

/**
 * A bank counts as written to the processor when its MD5 (taken with its own timestamp) equals
 * the processor bank's (taken with its sync time); processor banks always count as synced.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorBankSyncTest {

    /**
     * Used both as the processor bank's sync time and as the written bank's timestamp, so the two
     * hashes are taken over the same time value.
     */
    private static final long WRITTEN_AT = 1_700_000_000_000L;

    @Test
    public void marksTheBanksWhoseHashMatchesTheProcessorBank() {
        Bank processor = Bank.createInitialBank(RuntimeEnvironment.getApplication(),
                SpeakerGroup.STANDARD, Bank.BankType.PROCESSOR);
        processor.setSyncTime(WRITTEN_AT);

        // Same content and time as the processor bank, with type CUSTOM and the flag cleared; it
        // must be marked synced, so the type change does not affect the match.
        Bank written = processor.copy();
        written.setBankType(Bank.BankType.CUSTOM);
        written.setTimestamp(WRITTEN_AT);
        written.setSynced(false);

        // Only the TA setting is flipped, and the flag starts true, so the sync has to clear it.
        Bank editedSince = written.copy();
        editedSince.setTaEnabled(!written.isTaEnabled());
        editedSince.setSynced(true);

        Bank otherProcessorCopy = processor.copy();
        // A later timestamp, WRITTEN_AT plus 60000, means its hash cannot match, yet as a
        // PROCESSOR bank it must still come out synced.
        otherProcessorCopy.setTimestamp(WRITTEN_AT + 60_000L);
        otherProcessorCopy.setSynced(false);

        ProcessorBankSync.syncBanksToProcessor(Arrays.asList(written, editedSince, otherProcessorCopy), processor);

        assertTrue(written.isSynced());
        assertFalse(editedSince.isSynced());
        assertTrue(otherProcessorCopy.isSynced());
        assertTrue(ProcessorBankSync.matchesProcessorBank(written, processor));
        assertFalse(ProcessorBankSync.matchesProcessorBank(editedSince, processor));
    }
}
