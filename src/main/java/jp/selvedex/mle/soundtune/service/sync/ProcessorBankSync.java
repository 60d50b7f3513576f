package jp.selvedex.mle.soundtune.service.sync;

import java.util.List;

import jp.selvedex.mle.soundtune.asp.AspClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;

/**
 * {@code ProcessorBankSync} handles processor bank synchronization.
 */
public class ProcessorBankSync {
    private static final String TAG = "SoundTune[" + ProcessorBankSync.class.getSimpleName() + "]";

    /**
     * Matches all {@code Bank}s with the current processor bank based on {@code AspClient.calcBankHash} function.
     * It marks a bank as synced if the bank matches the current processor bank.
     *
     * @param allBanks    The list of all banks.
     * @param procBankRef The reference to the current processor bank.
     */
    public static void syncBanksToProcessor(List<Bank> allBanks, Bank procBankRef) {
        // Calculate the processor bank hash.
        String currentCarHash = AspClient.calcBankHash(procBankRef, true);
        Logger2.logDebug(TAG, "processorBankHash:" + currentCarHash);

        // Every bank gets its synced flag rewritten on each call, so a bank that matched earlier
        // is cleared when it no longer matches.
        for (Bank bank : allBanks) {
            // Processor banks are always in sync.
            if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                bank.setSynced(true);
            } else { // Match all other banks with the current car bank.
                String bankHash = AspClient.calcBankHash(bank, false);
                // currentCarHash is the receiver of equals, so a null bank hash just counts as a
                // mismatch.
                if (currentCarHash.equals(bankHash)) {
                    Logger2.logDebug(TAG, "[Match] processorBankHash:" + currentCarHash + " bankHash:" + bankHash);
                    bank.setSynced(true);
                } else {
                    Logger2.logDebug(TAG, "[MisMatch] processorBankHash:" + currentCarHash + " bankHash:" + bankHash);
                    bank.setSynced(false);
                }
            }

            Logger2.logDebug(TAG, "type:" + bank.getBankType() + "title:" + bank.getTitle() + "synced:" + bank.isSynced());
        }
    }

    /**
     * Matches {@code currentCarBank} with the {@code processorBank}.
     *
     * @param currentCarBank The current car bank.
     * @param processorBank  The processor bank ref.
     * @return true if the bank matches the processor bank.
     */
    public static boolean matchesProcessorBank(Bank currentCarBank, Bank processorBank) {
        // Calculate the processor bank hash.
        String procBankHash = AspClient.calcBankHash(processorBank, true);
        Logger2.logDebug(TAG, "processorBankHash:" + procBankHash);

        // Calculate the bank hash for the selected car bank.
        String carBankHash = AspClient.calcBankHash(currentCarBank, false);
        Logger2.logDebug(TAG, "currentCarBank:" + currentCarBank);

        // Uses the same flag pairing as syncBanksToProcessor, true for the processor and false for
        // the car bank, so both methods agree on what a match is.
        boolean result = procBankHash.equals(carBankHash);
        Logger2.logDebug(TAG, "result:" + result);
        return result;
    }
}
