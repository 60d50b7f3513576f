/*
 * Lays out a device request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class DeviceHeader extends RequestMessage
{
   /**
    * Computed once at class load: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + DeviceHeaderFields.totalBitLength();

   public enum DeviceHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private DeviceHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (DeviceHeaderFields field : DeviceHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
