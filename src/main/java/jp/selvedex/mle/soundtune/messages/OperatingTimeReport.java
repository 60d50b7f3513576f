/*
 * Lays out an operating-time reply as a transaction id, a status and eleven 4-bit counters, with
 * isSupported returning a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class OperatingTimeReport extends ResponseMessage
{
   public enum OperatingTimeReportFields
   {
      /**
       * Widths add to 8 + 4 + 11 × 4 = 56 bits, so a counter inserted or removed shifts every
       * field after it.
       */
      TRANSACTION_ID(8), STATUS(4), BOOT_UP_COUNT(4), TOTAL_OPERATING_TIME(4), IOS_CAR_SOURCE_TIME(4), IOS_SP_GENUINE_SOURCE_TIME(4)
      , IOS_SP_OTHER_SOURCE_TIME(4), OTG_CAR_SOURCE_TIME(4)
      , OTG_SP_GENUINE_SOURCE_TIME(4), OTG_SP_OTHER_SOURCE_TIME(4), AOA_CAR_SOURCE_TIME(4), AOA_SP_GENUINE_SOURCE_TIME(4)
      , AOA_SP_OTHER_SOURCE_TIME(4);

      private final int bitLength;

      private OperatingTimeReportFields(int bitLength)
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
      return false;
   }
}
