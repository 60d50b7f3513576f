/*
 * Lays out a crash-report reply, and unlike most replies here its isSupported returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class CrashReportResponse extends ResponseMessage
{
   public enum CrashReportResponseFields
   {
      /**
       * Widths add to 8 + 4 + 256 = 268 bits, most of them in the report body.
       */
      TRANSACTION_ID(8), STATUS(4), CRASH_REPORT(256);

      private final int bitLength;

      private CrashReportResponseFields(int bitLength)
      {
         this.bitLength = bitLength;
      }


      public int getBitLength()
      {
         return bitLength;
      };
   }

   public static boolean isSupported()
   {
      return true;
   }
}
