/*
 * Gives the byte width of the single volume field of the volume status notice, read through
 * getSize.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of status notice 09h: the processor's volume code.
 */
public enum VolumeField
{
   /**
    * Single constant whose width is 4 bytes.
    */
   VOLUME(4);

   private final int size;

   private VolumeField(int size)
   {
      this.size = size;
   }

   public int getSize()
   {
      return size;
   }
}
