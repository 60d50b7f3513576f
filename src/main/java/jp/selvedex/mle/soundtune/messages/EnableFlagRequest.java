/*
 * Sizes request 25 as the shared header size plus the summed widths of its two body fields.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 25: the transaction id, then the enable flag as a 4-byte boolean.
 */
public final class EnableFlagRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + EnableFlagRequestFields.getSize();

   /**
    * ENABLE_FLAG starts at body offset 8, after the transaction id.
    */
   public enum EnableFlagRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), ENABLE_FLAG(4);

      private final int size;

      private EnableFlagRequestFields(int size) {this.size = size;}

      /**
       * Unlike the per-field getSize of the response enums, this one is static and returns the sum
       * of all widths, 12, which TOTAL_LENGTH adds to the header size.
       */
      public static int getSize()
      {
         int totalLength = 0;

         for (EnableFlagRequestFields field : EnableFlagRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
