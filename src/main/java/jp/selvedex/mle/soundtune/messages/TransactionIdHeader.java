/*
 * Lays out a request header holding just an 8-bit transaction id, and derives the header length
 * from that single width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class TransactionIdHeader extends RequestMessage
{
   /**
    * Set once when the class loads: the shared layout total plus the 8 bits summed below.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + TransactionIdHeaderFields.totalBitLength();

   public enum TransactionIdHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private TransactionIdHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (TransactionIdHeaderFields field : TransactionIdHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
