/*
 * Lays out a mute request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class MuteHeader extends RequestMessage
{
   /**
    * Set once when the class loads: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + MuteHeaderFields.totalBitLength();

   public enum MuteHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private MuteHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (MuteHeaderFields field : MuteHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
