/*
 * Gives the byte width of the single field of the system error status notice, read back through
 * getSize.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of status notice 0Bh: the processor's system error flags.
 */
public enum SystemErrorCode
{
   /**
    * Single constant whose width is 4 bytes.
    */
   SYSTEM_ERROR_ID(4);

   private final int size;

   private SystemErrorCode(int size)
   {
      this.size = size;
   }

   public int getSize()
   {
      return size;
   }
}
