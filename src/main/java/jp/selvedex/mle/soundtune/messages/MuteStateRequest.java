/*
 * Fixes the wire size of the mute state request: the enum's byte widths in wire order, summed and
 * added to the header size, give TOTAL_LENGTH.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 15: the transaction id, then the mute flag as a 4-byte boolean.
 */
public final class MuteStateRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + MuteStateRequestFields.totalSize();

   public enum MuteStateRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), MUTE_STATE(4);

      private final int size;

      private MuteStateRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Sums 8 + 4 into a 12-byte body, so a whole packet is 20 bytes; every constant counts,
         // so each new field must carry its width.
         for (MuteStateRequestFields field : MuteStateRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
