/*
 * Fixes the wire size of the mute state query request: the enum's byte widths, summed and added to
 * the header size, give TOTAL_LENGTH.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 27: the transaction id, then the system mute flag as a 4-byte boolean.
 */
public final class MuteStateQuery extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + MuteStateQueryFields.totalSize();

   public enum MuteStateQueryFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), MUTE_STATE(4);

      private final int size;

      private MuteStateQueryFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Walks the constants in declaration order: 8 + 4 gives a 12-byte body and so a 20-byte
         // packet. Widening a field here changes TOTAL_LENGTH with it.
         for (MuteStateQueryFields field : MuteStateQueryFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
