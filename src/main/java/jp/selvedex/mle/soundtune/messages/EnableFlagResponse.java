/*
 * Lists the field widths of reply 25, the same 8 and 4 as reply 1, for reading field by field.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 25: the transaction id and the status.
 */
public final class EnableFlagResponse extends ResponseMessage
{
   public enum EnableFlagResponseFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), STATUS(4);

      private final int size;

      private EnableFlagResponseFields(int size)
      {
         this.size = size;
      }


      /**
       * Width of one field; STATUS sits at body offset 8.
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
