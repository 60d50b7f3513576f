/*
 * Lists the body fields of the mute state reply with their byte widths, each read through getSize,
 * and marks the type as a reply.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 15: the transaction id and the status, then the mute flag as a 4-byte boolean.
 */
public final class MuteStateResponse extends ResponseMessage
{
   public enum MuteStateResponseFields
   {
      /**
       * Widths in bytes in wire order, 16 in all.
       */
      TRANSACTION_ID(8), STATUS(4), MUTE_STATE(4);

      private final int size;

      private MuteStateResponseFields(int size)
      {
         this.size = size;
      }


      /**
       * Width of one field only, such as 8 for TRANSACTION_ID; the reply type has no summed total.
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
