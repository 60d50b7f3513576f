/*
 * Turns a status integer from a processor reply into a readable name for logging; only success and
 * the no-entry case have names, and every other value is printed with its number.
 */
package jp.selvedex.mle.soundtune.asp.protocol;

/**
 * Names of the status values that the processor puts in its replies, for the service's log.
 */
public final class AspStatusCodes {

    private AspStatusCodes() {
    }

    public static final class Status {

        /** 0: the request was carried out. */
        public static final int OK = 0;
        /** -9: nothing is stored under the requested entry (read user configuration). */
        public static final int NO_ENTRY = -9;

        private Status() {
        }

        /**
         * Never returns null; for example nameOf(-3) gives "ERROR(-3)" and nameOf(-9) gives
         * "NO_ENTRY".
         */
        public static String nameOf(int status) {
            switch (status) {
                case OK:
                    return "OK";
                case NO_ENTRY:
                    return "NO_ENTRY";
                default:
                    return "ERROR(" + status + ")";
            }
        }
    }
}
