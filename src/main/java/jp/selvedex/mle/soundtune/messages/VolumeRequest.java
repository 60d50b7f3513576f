/*
 * Fixes the wire size of the volume request: the enum's byte widths, summed and added to the
 * shared header size, give TOTAL_LENGTH.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 13: the transaction id, then the volume code as an int.
 */
public final class VolumeRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + VolumeRequestFields.totalSize();

   public enum VolumeRequestFields
   {
      /**
       * Widths in bytes in wire order, 12 in all.
       */
      TRANSACTION_ID(8), VOLUME(4);

      private final int size;

      private VolumeRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         // Adds 8 and 4 into a 12-byte body, so a volume request is 20 bytes with its header.
         for (VolumeRequestFields field : VolumeRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
