/*
 * Fixes the wire size of the user configuration request. The enum gives the byte widths of the
 * transaction id and of the fixed-size record, and TOTAL_LENGTH adds the shared header size to
 * their sum.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 8: the transaction id, then one user configuration record, zero-padded to its
 * fixed size.
 */
public final class UserConfigurationRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + UserConfigurationRequestFields.totalSize();

   public enum UserConfigurationRequestFields
   {
      /**
       * Widths in bytes in wire order, 2036 in all.
       */
      TRANSACTION_ID(8), USER_CONFIGURATION(2028);

      private final int size;

      private UserConfigurationRequestFields(int size) {this.size = size;}

      /**
       * Width of one field, such as 2028 for USER_CONFIGURATION, the space a record is padded out
       * to.
       */
      public int getSize()
      {
         return size;
      }

      public static int totalSize()
      {
         int totalLength = 0;

         // Sums 8 + 2028 = 2036 for the body, so TOTAL_LENGTH is 2044 bytes.
         for (UserConfigurationRequestFields field : UserConfigurationRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
