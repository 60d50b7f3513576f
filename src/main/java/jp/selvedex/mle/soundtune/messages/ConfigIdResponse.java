/*
 * Lists the field widths of reply 5 so a reader can take the fields one by one through getSize; no
 * total is computed here.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 5: the transaction id and the status, then the config id the write was for.
 */
public final class ConfigIdResponse extends ResponseMessage
{
   public enum ConfigIdResponseFields
   {
      /**
       * Widths in bytes in wire order, 16 in all.
       */
      TRANSACTION_ID(8), STATUS(4), Config_ID(4);

      private final int size;

      private ConfigIdResponseFields(int size)
      {
         this.size = size;
      }


      /**
       * Width of one field. Offsets come from summing the earlier widths: STATUS starts at 8 and
       * Config_ID at 12 within the body.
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
