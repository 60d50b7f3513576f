/*
 * Lays out a boot request header holding one 8-bit transaction id, and derives the header length
 * from that field's width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class BootHeader extends RequestMessage
{
   /**
    * Set once when the class loads: the shared layout total plus the 8 bits summed below.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + BootHeaderFields.totalBitLength();

   public enum BootHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private BootHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (BootHeaderFields field : BootHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
