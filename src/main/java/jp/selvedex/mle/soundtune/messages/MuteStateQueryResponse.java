/*
 * Names the body fields of the mute state query reply with their byte widths, each read through
 * getSize. A static method marks the type as a reply.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 27: the transaction id and the status, then the system mute flag as a 4-byte
 * boolean.
 */
public final class MuteStateQueryResponse extends ResponseMessage
{
   public enum MuteStateQueryResponseFields
   {
      /**
       * Widths in bytes in wire order, 16 in all.
       */
      TRANSACTION_ID(8), STATUS(4), MUTE_STATE(4);

      private final int size;

      private MuteStateQueryResponseFields(int size)
      {
         this.size = size;
      }


      /**
       * Width of this one field only, such as 4 for MUTE_STATE; no total is kept for a reply.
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
