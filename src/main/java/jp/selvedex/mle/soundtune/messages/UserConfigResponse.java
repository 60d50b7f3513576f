/*
 * Lays out a user-configuration reply in wire order; isSupported returns a constant false while
 * isResponse returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class UserConfigResponse extends ResponseMessage
{
   public enum UserConfigResponseFields
   {
      /**
       * Widths add to 8 + 4 + 2028 = 2040 bits, or 255 bytes, almost all of it configuration data.
       */
      TRANSACTION_ID(8), STATUS(4), USER_CONFIGURATION(2028);

      private final int bitLength;

      private UserConfigResponseFields(int bitLength)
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

   /**
    * Always true for the write reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
