/*
 * Fixes the wire size of the speaker mute request: the enum's byte widths, summed and added to the
 * header size, give TOTAL_LENGTH.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 19: the transaction id, then the speaker mute mask as an int.
 */
public final class SpeakerMuteRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + SpeakerMuteRequestFields.totalSize();

   public enum SpeakerMuteRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), SPEAKER_MUTE_STATES(4);

      private final int size;

      private SpeakerMuteRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Adds the 8-byte transaction id and the 4-byte mask for a 12-byte body, so TOTAL_LENGTH
         // is 8 + 12 = 20 bytes.
         for (SpeakerMuteRequestFields field : SpeakerMuteRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
