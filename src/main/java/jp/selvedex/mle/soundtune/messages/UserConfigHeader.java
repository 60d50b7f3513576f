/*
 * Lays out a user-configuration request header holding one 8-bit transaction id, and derives the
 * header length from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class UserConfigHeader extends RequestMessage
{
   /**
    * Fixed at class initialization: the layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + UserConfigHeaderFields.totalBitLength();

   public enum UserConfigHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private UserConfigHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (UserConfigHeaderFields field : UserConfigHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
