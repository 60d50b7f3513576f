/*
 * Gives the fixed part of request 1's size; the string after the transaction id has no entry in
 * the enum.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 1: the transaction id, then a string of any length; only the transaction id has a
 * fixed size.
 */
public final class DataRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + DataRequestFields.TRANSACTION_ID.getSize();

   /**
    * Only the transaction id is listed, so TOTAL_LENGTH counts the header and these 8 bytes but
    * none of the string's bytes.
    */
   public enum DataRequestFields
   {
      /**
       * Widths in bytes in wire order, 8 in all.
       */
      TRANSACTION_ID(8);

      private final int size;

      private DataRequestFields(int size) {this.size = size;}

      /**
       * Width of one field; TOTAL_LENGTH reads it for the transaction id.
       */
      public int getSize()
      {
         return size;
      }
   }
}
