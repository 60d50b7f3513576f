package jp.selvedex.mle.soundtune.convert;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.transaction.Packet;

/**
 * The log class that stores and provides history logs
 */
public class LogHistory {
    public static final String TAG_LOG = "SoundTune["+ LogHistory.class.getSimpleName()+"]";
    private static LogHistory mInstance =  null;
    private static final Object Lock = new Object();
    /**
     * The history keeps at most 20 entries; the oldest is dropped when a 21st arrives.
     */
    private final short MAX_LOG_COUNT = 20;
    private final long reservedId = 0;
    private final String reservedTag = "";
    private final String reservedLabel = "";
    private ArrayList<String> logStrings = new ArrayList<>();
    private final Object logsLock = new Object();

    public enum LogKind {
        Request, Response, Event
    }

    /**
     * Appends a log line to the history, dropping the oldest one when the history is full.
     */
    private void appendLog(String log) {
        synchronized (logsLock) {
            // Checked before add, so size never exceeds MAX_LOG_COUNT while the lock is held.
            if (logStrings.size() >= MAX_LOG_COUNT) {
                DebugLog.debugLog(TAG_LOG, "logs count max. delete log. [Count:"
                        + logStrings.size()
                        + "] > [MAX:"
                        + MAX_LOG_COUNT
                        + "]");
                // Removing index 0 of an ArrayList shifts all elements; with 20 entries this cost
                // is negligible.
                logStrings.remove(0);
                DebugLog.debugLog(TAG_LOG, "log deleted. [Count:" + logStrings.size() + "]");
            }
            DebugLog.debugLog(TAG_LOG, "log = " +  log);
            logStrings.add(log);
        }
    }

    /**
     * Returns the singleton instance of LogHistory.
     */
    private static LogHistory obtainInstance() {
        // The class lock makes creation happen once even if several threads call getInstance
        // together.
        synchronized (Lock) {
            if (mInstance == null) {
                mInstance = new LogHistory();
            }
            return mInstance;
        }
    }

    /**
     * Returns the list of stored log strings.
     * The returned list is a copy taken under the lock, so appendLog can't change it under a
     * caller that walks it.
     *
     * @return a copy of the log strings
     */
    private ArrayList<String> getLogsLocked() {
        synchronized (logsLock) {
            return new ArrayList<>(logStrings);
        }
    }

    /**
     * Returns the current time formatted as "hh:mm:ss.SSS".
     *
     * @return a formatted timestamp string
     */
    private static String formatTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        date.getTime();
        // "hh" is a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 both print as 01.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss.SSS", Locale.ENGLISH);
        return format.format(date);
    }


    /**
     * Logs an event [EVENT].
     */
    public void logEvent(@NonNull AspMessage message) {
        // The reserved fields are ignored for events, since the Event format uses only timestamp
        // and command.
        String log = formatEntry(
                LogKind.Event,
                formatTimestamp(),
                String.valueOf(message.getCode()),
                reservedId,
                reservedLabel, reservedTag);
        appendLog(log);
    }

    /**
     * Returns a copy of the log history list.
     *
     * @return a copy of the log strings
     */
    public ArrayList<String> getLogs() {
        return getLogsLocked();
    }

    /**
     * Return an instance.
     * @return LogHistory instance
     */
    public static LogHistory getInstance() {
        return obtainInstance();
    }

    /**
     * Logs an outgoing request [REQUEST].
     */
    public void logRequest(@NonNull Packet packet, boolean isCharging) {
        // Arguments are positional: reservedTag fills status and isCharging fills result, which is
        // what the Request format prints.
        String log = formatEntry(
                LogKind.Request,
                formatTimestamp(),
                String.valueOf(packet.getOpcode()),
                packet.getTransactionId(),
                reservedTag,
                String.valueOf(isCharging));
        appendLog(log);
    }

    /**
     * Logs a response [RESPONSE]
     */
    public void logResponse(@NonNull AspMessage aspMessage) {
        // Here the status slot carries the message status and the result slot is unused by the
        // Response format.
        String log = formatEntry(
                LogKind.Response,
                formatTimestamp(),
                String.valueOf(aspMessage.getCode()),
                aspMessage.getTransactionId(),
                String.valueOf(aspMessage.getStatus()),
                reservedTag);
        appendLog(log);
    }

    /**
     * Format a log entry with a consistent structure.
     *
     */
    private static String formatEntry(LogKind kind,
                                      String timestamp,
                                      String Command,
                                      long tid,
                                      String status,
                                      String result) {
        // Stays empty for a LogKind with no case; such an entry would still be appended.
        String logEntry = "";

        switch(kind) {
            case Request:
                logEntry = "[" + timestamp + "] " +
                        "request : " +
                        "cmd=" + Command + ", " +
                        "tid=" + tid + ", "+
                        "result=" + result;
                break;
            case Response:
                logEntry = "[" + timestamp + "] " +
                        "response : " +
                        "cmd=" + Command + ", " +
                        "tid=" + tid + ", "+
                        "status=" + status;
                break;
            case Event:
                logEntry = "[" + timestamp + "] " + "event : cmd=" + Command;
                break;
        default:
            break;
        }
        return logEntry;
    }
}
