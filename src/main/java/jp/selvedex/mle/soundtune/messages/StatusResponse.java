/*
 * Lays out a status reply as an 8-bit transaction id then a 4-bit status, and its isSupported
 * returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class StatusResponse extends ResponseMessage
{
   public enum StatusResponseFields
   {
      TRANSACTION_ID(8), STATUS(4);

      private final int bitLength;

      private StatusResponseFields(int bitLength)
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
