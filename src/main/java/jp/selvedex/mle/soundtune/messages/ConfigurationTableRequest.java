/*
 * Sizes request 31 from the widths of its three body fields plus the shared header size from
 * PacketLayout.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of request 31: the transaction id, then the 12-entry configuration table and the enumeration
 * timeout in ms.
 */
public final class ConfigurationTableRequest extends RequestMessage
{
   /**
    * Whole packet in bytes, header included.
    */
   public static final int TOTAL_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigurationTableRequestFields.totalSize();

   /**
    * Body offsets follow from the widths: the table starts at 8 and the timeout at 20; 12 table
    * bytes give each of the 12 entries one byte.
    */
   public enum ConfigurationTableRequestFields
   {
      /**
       * Widths in bytes in wire order, 24 in all.
       */
      TRANSACTION_ID(8), CONFIGURATION_TABLE(12), ENUMERATION_TIMEOUT(4);

      private final int size;

      private ConfigurationTableRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         // Sums the widths to 24, which TOTAL_LENGTH adds to the header size.
         int totalLength = 0;

         for (ConfigurationTableRequestFields field : ConfigurationTableRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
