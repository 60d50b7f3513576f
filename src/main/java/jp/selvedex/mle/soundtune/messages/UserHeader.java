/*
 * Lays out a user request header holding one 8-bit transaction id, and derives the header length
 * from that width.
 */
package jp.selvedex.mle.soundtune.messages;

public final class UserHeader extends RequestMessage
{
   /**
    * Computed once at class load: the shared layout total plus 8 bits.
    */
   public static final int headerLength = PacketLayout.FieldSize.totalSize() + UserHeaderFields.totalBitLength();

   public enum UserHeaderFields
   {
      TRANSACTION_ID(8);

      private final int bitLength;

      private UserHeaderFields(int bitLength) {this.bitLength = bitLength;}

      public static int totalBitLength()
      {
         int totalLength = 0;

         for (UserHeaderFields field : UserHeaderFields.values()) {
            totalLength += field.bitLength;
         }
         return totalLength;
      }
   }
}
