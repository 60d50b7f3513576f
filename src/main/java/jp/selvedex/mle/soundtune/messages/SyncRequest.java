/*
 * Fixes the wire size of the connect handshake request. The enum's byte widths plus the header
 * size give TOTAL_LENGTH, and keyBytes holds the value written into the KEY field.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 0, the connect handshake: the transaction id, the sync key the processor
 * answers with as its sync word, the debug flag, and a reserved int.
 */
public final class SyncRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + SyncRequestFields.totalSize();

   /**
    * Fixed sync key, as many bytes as the KEY field.
    */
   public static final byte[] keyBytes = new byte[]{
         0x41, 0x53, 0x50, 0x2D, 0x53, 0x59, 0x4E, 0x43,
         0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};

   public enum SyncRequestFields
   {
      /**
       * Widths in bytes in wire order, 32 in all.
       */
      TRANSACTION_ID(8), KEY(16), DEBUG_MODE(4), RESERVED(4);

      private final int size;

      private SyncRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Sums 8 + 16 + 4 + 4 = 32 for the body, so a whole handshake request takes 8 + 32 = 40
         // bytes.
         for (SyncRequestFields field : SyncRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
