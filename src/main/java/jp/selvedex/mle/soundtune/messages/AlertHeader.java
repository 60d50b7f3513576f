/*
 * Lays out an alert request header as an 8-bit transaction id followed by a 4-bit alert field, and
 * fixes its length when the class loads.
 */
package jp.selvedex.mle.soundtune.messages;

public final class AlertHeader extends RequestMessage
{
   /**
    * Computed once at class initialization: the shared layout total plus 8 + 4 = 12 bits from the
    * enum below.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + AlertHeaderFields.totalBitLength();

   public enum AlertHeaderFields
   {
      TRANSACTION_ID(8), ALERT(4);

      private final int bitLength;

      private AlertHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (AlertHeaderFields field : AlertHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
