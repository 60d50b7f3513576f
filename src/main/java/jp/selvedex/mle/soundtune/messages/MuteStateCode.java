/*
 * Holds one 4-bit width for a mute-state value, read through getBitLength.
 */
package jp.selvedex.mle.soundtune.messages;

public enum MuteStateCode
{
   MUTE_STATE(4);

   private final int bitLength;

   private MuteStateCode(int bitLength)
   {
      this.bitLength = bitLength;
   }

   public int getBitLength()
   {
      return bitLength;
   }
}
