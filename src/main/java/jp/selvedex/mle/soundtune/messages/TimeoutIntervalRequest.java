/*
 * Fixes the wire size of the timeout interval request: the enum's byte widths, summed and added to
 * the shared header size, give TOTAL_LENGTH.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 33: the transaction id, then the link timeout interval in ms as an int.
 */
public final class TimeoutIntervalRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + TimeoutIntervalRequestFields.totalSize();

   public enum TimeoutIntervalRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), TIMEOUT_INTERVAL(4);

      private final int size;

      private TimeoutIntervalRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Sums 8 + 4 into a 12-byte body, so TOTAL_LENGTH is 20; the interval travels as a 4-byte
         // int of milliseconds.
         for (TimeoutIntervalRequestFields field : TimeoutIntervalRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
