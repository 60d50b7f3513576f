/*
 * Lays out a driving-state reply as transaction id, status and driving state, with isSupported
 * returning a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class DrivingStateResponse extends ResponseMessage
{
   public enum DrivingStateResponseFields
   {
      /**
       * Widths add to 8 + 4 + 4 = 16 bits.
       */
      TRANSACTION_ID(8), STATUS(4), DRIVING_STATE(4);

      private final int bitLength;

      private DrivingStateResponseFields(int bitLength)
      {
         this.bitLength = bitLength;
      }


      public int getBitLength()
      {
         return bitLength;
      };
   }

   public static boolean isSupported()
   {
      return false;
   }
}
