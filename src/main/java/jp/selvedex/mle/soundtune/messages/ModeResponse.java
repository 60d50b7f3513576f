package jp.selvedex.mle.soundtune.messages;

public final class ModeResponse extends ResponseMessage
{
   public enum ModeResponseFields
   {
      /**
       * Bit widths in wire order: 8, 4, 4, for 16 bits in the get-mode reply; the set-mode reply
       * goes on with the processor's volume code, mute flag and driving flag.
       */
      TRANSACTION_ID(8), STATUS(4), MODE(4), ASP_STATE_VOLUME(4), ASP_STATE_MUTE_STATE(4), ASP_STATE_DRIVING_STATE(4);

      private final int bitLength;

      private ModeResponseFields(int bitLength)
      {
         this.bitLength = bitLength;
      }


      public int getBitLength()
      {
         return bitLength;
      };
   }

   /**
    * Always false for this response type.
    */
   public static boolean isSupported()
   {
      return false;
   }

   /**
    * Always true for the set-mode reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
