/*
 * Lays out a speaker-mute reply in wire order; isSupported returns a constant false while
 * isResponse returns true.
 */
package jp.selvedex.mle.soundtune.messages;

public final class SpeakerMuteResponse extends ResponseMessage
{
   public enum SpeakerMuteResponseFields
   {
      /**
       * Widths add to 8 + 4 + 4 = 16 bits, with all speaker mute states packed into one 4-bit
       * field.
       */
      TRANSACTION_ID(8), STATUS(4), SPEAKER_MUTE_STATES(4);

      private final int bitLength;

      private SpeakerMuteResponseFields(int bitLength)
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

   /**
    * Always true for this reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
