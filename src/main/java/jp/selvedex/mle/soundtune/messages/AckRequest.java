/*
 * Sizes request 32 by summing the widths of its body fields and adding
 * PacketLayout.FieldSize.totalSize(), the shared header.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 32: nothing but the transaction id.
 */
public final class AckRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + AckRequestFields.totalSize();

   /**
    * Field widths in wire order; totalSize adds them to 8, so TOTAL_LENGTH is the header size plus
    * 8.
    */
   public enum AckRequestFields
   {
      /**
       * Widths in bytes in wire order, 8 in all.
       */
      TRANSACTION_ID(8);

      private final int size;

      private AckRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         // Sums over values(), so a new constant is counted in TOTAL_LENGTH with no other change.
         int totalLength = 0;

         for (AckRequestFields field : AckRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
