/*
 * Lays out a ping request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class PingHeader extends RequestMessage
{
   /**
    * Computed once at class load: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + PingHeaderFields.totalBitLength();

   public enum PingHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private PingHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (PingHeaderFields field : PingHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
