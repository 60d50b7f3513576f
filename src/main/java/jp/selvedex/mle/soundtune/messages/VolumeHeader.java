/*
 * Lays out a volume request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class VolumeHeader extends RequestMessage
{
   /**
    * Set once when the class loads: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + VolumeHeaderFields.totalBitLength();

   public enum VolumeHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private VolumeHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (VolumeHeaderFields field : VolumeHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
