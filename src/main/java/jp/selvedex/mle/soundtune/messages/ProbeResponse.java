/*
 * Lays out a probe reply as an 8-bit transaction id then a 4-bit status, 12 bits in all;
 * isSupported returns a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class ProbeResponse extends ResponseMessage
{
   public enum ProbeResponseFields
   {
      TRANSACTION_ID(8), STATUS(4);

      private final int bitLength;

      private ProbeResponseFields(int bitLength)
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
