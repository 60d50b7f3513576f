/*
 * Holds one 4-bit width for a driving-state value, read through getBitLength.
 */
package jp.selvedex.mle.soundtune.messages;

public enum DrivingStateCode
{
   DRIVING_STATE(4);

   private final int bitLength;

   private DrivingStateCode(int bitLength)
   {
      this.bitLength = bitLength;
   }

   public int getBitLength()
   {
      return bitLength;
   }
}
