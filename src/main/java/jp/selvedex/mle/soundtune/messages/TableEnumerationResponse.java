/*
 * Lists the body fields of the table enumeration reply with their byte widths, each read through
 * getSize, and marks the type as a reply.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 32: the transaction id and the status, then the 12-entry configuration table, the
 * enumeration timeout in ms and the table index.
 */
public final class TableEnumerationResponse extends ResponseMessage
{
   public enum TableEnumerationResponseFields
   {
      /**
       * Widths in bytes in wire order, 32 in all.
       */
      TRANSACTION_ID(8), STATUS(4), CONFIGURATION_TABLE(12), ENUMERATION_TIMEOUT(4), TABLE_INDEX(4);

      private final int size;

      private TableEnumerationResponseFields(int size)
      {
         this.size = size;
      }


      /**
       * Width of one field: CONFIGURATION_TABLE is 12 bytes, so each of its 12 entries takes one
       * byte.
       */
      public int getSize()
      {
         return size;
      }
   }

   /**
    * Always true for this reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
