/*
 * Lays out an alert reply as an 8-bit transaction id then a 4-bit status, with isSupported
 * returning a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class AlertResponse extends ResponseMessage
{
   public enum AlertResponseFields
   {
      TRANSACTION_ID(8), STATUS(4);

      private final int bitLength;

      private AlertResponseFields(int bitLength)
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
