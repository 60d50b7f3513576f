/*
 * Lays out a configuration reply in wire order, with isSupported returning a constant false.
 */
package jp.selvedex.mle.soundtune.messages;

public final class ConfigurationResponse extends ResponseMessage
{
   public enum ConfigurationResponseFields
   {
      /**
       * CONFIGURATION is declared with width 0, so it adds nothing to the 8 + 4 + 4 = 16 bits of
       * the fields before it.
       */
      TRANSACTION_ID(8), STATUS(4), CONFIG_ID(4), CONFIGURATION(0);

      private final int bitLength;

      private ConfigurationResponseFields(int bitLength)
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
}
