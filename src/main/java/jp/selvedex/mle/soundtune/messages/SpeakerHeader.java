/*
 * Lays out a speaker request header holding one 8-bit transaction id, and derives the header
 * length from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class SpeakerHeader extends RequestMessage
{
   /**
    * Fixed at class initialization: the layout total plus 8 bits, so editing TRANSACTION_ID's
    * width changes it.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + SpeakerHeaderFields.totalBitLength();

   public enum SpeakerHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private SpeakerHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (SpeakerHeaderFields field : SpeakerHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
