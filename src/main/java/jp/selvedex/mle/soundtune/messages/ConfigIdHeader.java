/*
 * Lays out a request header of an 8-bit transaction id and a 4-bit configuration id, with the
 * length derived from their widths.
 */
package jp.selvedex.mle.soundtune.messages;

public final class ConfigIdHeader extends RequestMessage
{
   /**
    * Set once when the class loads: the shared layout total plus 8 + 4 = 12 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + ConfigIdHeaderFields.totalBitLength();

   public enum ConfigIdHeaderFields
   {
      TRANSACTION_ID(8), CONFIG_ID(4);

      private final int bitLength;

      private ConfigIdHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (ConfigIdHeaderFields field : ConfigIdHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
