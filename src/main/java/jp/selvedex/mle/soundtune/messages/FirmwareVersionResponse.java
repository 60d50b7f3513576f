/*
 * Lays out a firmware-version reply in wire order, with isSupported returning a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class FirmwareVersionResponse extends ResponseMessage
{
   public enum FirmwareVersionResponseFields
   {
      /**
       * Widths add to 8 + 4 + 2 = 14 bits, so the version field is narrower than the others.
       */
      TRANSACTION_ID(8), STATUS(4), FW_VERSION(2);

      private final int bitLength;

      private FirmwareVersionResponseFields(int bitLength)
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
