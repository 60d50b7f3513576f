/*
 * Tests Bank.lock and Bank.unlock. A bank locks once and stays locked through copy and copyFrom.
 * Only the password that locked it unlocks it, and a password over 32 bytes of UTF-8 locks
 * nothing.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locking a bank with a password, and unlocking it, also after the bank has been copied. */
@RunWith(RobolectricTestRunner.class)
public class BankLockTest {

    @Test
    public void onlyTheSamePasswordUnlocksACopiedBank() {
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        assertTrue(bank.lock("tune-2024"));
        // A locked bank refuses a second lock, even with a different password.
        assertFalse(bank.lock("other"));

        Bank copy = bank.copy();
        // copy carries the lock over to the new bank.
        assertTrue(copy.getLocked());
        assertFalse(copy.unlock("tune-2025"));
        assertTrue(copy.getLocked());
        assertTrue(copy.unlock("tune-2024"));
        assertFalse(copy.getLocked());
        assertArrayEquals(new byte[32], copy.getEncryptedPassword());
        // The copy is already unlocked, so unlocking it again returns false.
        assertFalse(copy.unlock("tune-2024"));
    }

    @Test
    public void unlockingABankCopiedIntoAnotherLeavesTheOriginalLocked() {
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        assertTrue(bank.lock("tune-2024"));
        float level = bank.getSpeakers().get(0).getLevel();

        Bank other = new Bank();
        other.copyFrom(bank);
        assertTrue(other.unlock("tune-2024"));
        // Changes made through the copy must not show in the original bank's speakers.
        other.getSpeakers().get(0).setLevel(level + 5f);

        assertTrue(bank.getLocked());
        assertTrue(bank.unlock("tune-2024"));
        assertEquals(level, bank.getSpeakers().get(0).getLevel(), 0f);
    }

    @Test
    public void aPasswordLongerThan32BytesLocksNothing() {
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.NETWORK, Bank.BankType.CUSTOM);
        // 33 ASCII characters, one byte each, go over the limit.
        assertFalse(bank.lock("0123456789abcdef0123456789abcdef!"));
        assertFalse(bank.getLocked());
        // 32 bytes of UTF-8 fit.
        assertTrue(bank.lock("äöü0123456789abcdef0123456789"));
        assertTrue(bank.unlock("äöü0123456789abcdef0123456789"));
    }
}
