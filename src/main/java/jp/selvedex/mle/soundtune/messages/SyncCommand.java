/*
 * Describes the reply to the connect handshake. The nested Response lists the reply's body fields
 * with their byte widths, and isSupported marks it as handled; private constructors keep both
 * classes from being created.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Reply to request 0, the connect handshake.
 */
public final class SyncCommand
{
   private SyncCommand() {}

   public static final class Response extends ResponseMessage
   {
      private Response() {}

      public enum Field
      {
         /**
          * Widths in bytes in wire order: the transaction id and the status, the sync word (the
          * request's key echoed), then the processor's volume code, mute flag and driving flag,
          * 44 in all.
          */
         TRANSACTION_ID(8), STATUS(4), SYSNCWORD(16), ASP_STATE_VOLUME(4), ASP_STATE_MUTE_STATE(4), ASP_STATE_DRIVING_STATE(4);

         private final int size;

         private Field(int size)
         {
            this.size = size;
         }


         /**
          * Width of one field, such as 16 for SYSNCWORD, which is the same width as the KEY field
          * of the handshake request.
          */
         public int getSize()
         {
            return size;
         }
      }

      /**
       * Always true for this reply type.
       */
      public static boolean isSupported()
      {
         return true;
      }
   }
}
