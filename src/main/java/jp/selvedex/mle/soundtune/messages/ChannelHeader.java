/*
 * Lays out a channel request header holding one 8-bit transaction id, and derives the header
 * length from that field's width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class ChannelHeader extends RequestMessage
{
   /**
    * Fixed at class initialization: the layout total plus 8 bits, so editing TRANSACTION_ID's
    * width changes it.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + ChannelHeaderFields.totalBitLength();

   public enum ChannelHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private ChannelHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (ChannelHeaderFields field : ChannelHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
