/*
 * Lays out a mode request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class ModeHeader extends RequestMessage
{
   /**
    * Computed once at class load: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + ModeHeaderFields.totalBitLength();

   public enum ModeHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private ModeHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (ModeHeaderFields field : ModeHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
