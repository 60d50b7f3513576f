/*
 * Lays out a user-status reply as an 8-bit transaction id then a 4-bit status, and its isSupported
 * returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class UserStatusResponse extends ResponseMessage
{
   public enum UserStatusResponseFields
   {
      TRANSACTION_ID(8), STATUS(4);

      private final int bitLength;

      private UserStatusResponseFields(int bitLength)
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
