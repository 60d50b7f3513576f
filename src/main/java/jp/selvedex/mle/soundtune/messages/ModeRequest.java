/*
 * Fixes the wire size of the source mode request: the enum holds the body field widths, and
 * TOTAL_LENGTH is the shared header size plus their sum.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 11: the transaction id, then the source mode code as an int.
 */
public final class ModeRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + ModeRequestFields.getSize();

   public enum ModeRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), SOURCE_MODE(4);

      private final int size;

      private ModeRequestFields(int size) {this.size = size;}

      public static int getSize()
      {
         int totalLength = 0;

         // Adds 8 and 4 for a 12-byte body, so TOTAL_LENGTH comes to 8 + 12 = 20; a field added to
         // the enum changes it too.
         for (ModeRequestFields field : ModeRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
