/*
 * Fixes the wire size of the keep-alive request. Its enum gives the byte width of each body field,
 * and TOTAL_LENGTH adds the shared header size to the sum of those widths.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 24: nothing but the transaction id.
 */
public final class KeepAliveRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + KeepAliveRequestFields.totalSize();

   public enum KeepAliveRequestFields
   {
      /**
       * Widths in bytes in wire order, 8 in all.
       */
      TRANSACTION_ID(8);

      private final int size;

      private KeepAliveRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Sums the widths in declaration order; the 8-byte body plus the 8-byte header makes
         // TOTAL_LENGTH 16.
         for (KeepAliveRequestFields field : KeepAliveRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
