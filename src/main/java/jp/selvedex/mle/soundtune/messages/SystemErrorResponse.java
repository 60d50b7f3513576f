/*
 * Lays out a system-error reply, and its isSupported returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class SystemErrorResponse extends ResponseMessage
{
   public enum SystemErrorResponseFields
   {
      /**
       * Widths add to 8 + 4 + 4 = 16 bits, with the error flags in the last four.
       */
      TRANSACTION_ID(8), STATUS(4), SYSTEM_ERROR_FLAGS(4);

      private final int bitLength;

      private SystemErrorResponseFields(int bitLength)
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
