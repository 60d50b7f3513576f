/*
 * Fixes the wire size of the transaction id request: its body is one 8-byte field, and
 * TOTAL_LENGTH adds the shared header size.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 7: nothing but the transaction id.
 */
public final class TransactionIdRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + TransactionIdRequestFields.getSize();

   public enum TransactionIdRequestFields
   {
      /**
       * Widths in bytes in wire order, 8 in all.
       */
      TRANSACTION_ID(8);

      private final int size;

      private TransactionIdRequestFields(int size) {this.size = size;}

      public static int getSize()
      {
         int totalLength = 0;

         // Walks the single constant, so the body is 8 bytes and the whole packet 8 + 8 = 16.
         for (TransactionIdRequestFields field : TransactionIdRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
