/*
 * Lays out a device-information reply in wire order; isSupported returns a constant false while
 * isResponse returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class DeviceInfoResponse extends ResponseMessage
{
   public enum DeviceInfoResponseFields
   {
      /**
       * Widths add to 8 + 4 + 12 + 4 + 4 = 32 bits, with RESERVED holding four bits between the
       * device id and speaker mode.
       */
      TRANSACTION_ID(8), STATUS(4), DEVICE_ID(12), RESERVED(4), SPEAKER_MODE(4);

      private final int bitLength;

      private DeviceInfoResponseFields(int bitLength)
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
    * Always true for the device information reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
