package jp.selvedex.mle.soundtune.messages;

public final class ModeResponse extends ResponseMessage
{
   public enum ModeResponseFields
   {
      /**
       * Bit widths in wire order: 8, 4, 4, for 16 bits.
       */
      TRANSACTION_ID(8), STATUS(4), MODE(4);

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
}
