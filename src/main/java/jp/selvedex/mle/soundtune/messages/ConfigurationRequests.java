/*
 * Gives each variant of the configuration write its packet length. Every nested enum lists the
 * same three fields (transaction id, config id and frame), and only the frame width differs. Each
 * totalSize sums the widths of its enum, and the matching *_LENGTH constant adds the shared header
 * size from PacketLayout. Callers size a buffer from the constant for the config id being sent,
 * and body offsets are the same in every variant: config id at 8, frame at 12.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Bodies of request 5, the processor configuration write: the transaction id, the config id (4
 * bytes), then the configuration frame of that id. One layout per config id; the frame widths
 * are room for the blocks of that id.
 */
public final class ConfigurationRequests extends RequestMessage
{
   /**
    * Body sizes behind these constants: 40 for READ, 44 for WRITE, 12 for SAVE, LOAD and EXTENDED,
    * 76 for FULL and SPEAKER, 52 for FLAG, 16 for TOGGLE, and 140 for EQ, CROSSOVER and BULK; each
    * total is that plus the header size.
    */
   public static final int READ_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigReadRequestFields.totalSize();
   public static final int WRITE_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigWriteRequestFields.totalSize();
   public static final int SAVE_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigSaveRequestFields.totalSize();
   public static final int LOAD_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigLoadRequestFields.totalSize();
   public static final int EXTENDED_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigExtendedRequestFields.totalSize();
   public static final int FULL_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigFullRequestFields.totalSize();
   public static final int FLAG_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigFlagRequestFields.totalSize();
   public static final int TOGGLE_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigToggleRequestFields.totalSize();
   public static final int SPEAKER_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigSpeakerRequestFields.totalSize();
   public static final int EQ_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigEqRequestFields.totalSize();
   public static final int CROSSOVER_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigCrossoverRequestFields.totalSize();
   public static final int BULK_CONFIG_LENGTH = PacketLayout.FieldSize.totalSize() + ConfigBulkRequestFields.totalSize();

   /**
    * Config id 0: source levels, speaker levels, fader/balance and beep settings.
    */
   public enum ConfigReadRequestFields
   {
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(28);

      private final int size;

      private ConfigReadRequestFields(int size) {this.size = size;}

      /**
       * Width of one field, for readers that walk the layout field by field; only some of these
       * enums offer it besides totalSize.
       */
      public int getSize()
      {
         return size;
      }

      public static int totalSize()
      {
         // Adds the widths in declaration order; the order fixes the offsets but not the sum, 8 +
         // 4 + 28 = 40.
         int totalLength = 0;

         for (ConfigReadRequestFields field : ConfigReadRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 1 and 2: one time alignment block.
    */
   public enum ConfigWriteRequestFields
   {
      /**
       * One length, WRITE_CONFIG_LENGTH, serves both config ids of this layout, with a 32-byte
       * frame.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(32);

      private final int size;

      private ConfigWriteRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigWriteRequestFields field : ConfigWriteRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 3: no frame.
    */
   public enum ConfigSaveRequestFields
   {
      /**
       * The frame keeps a width of 0 so this layout has the same fields as the others; totalSize
       * gives 12, just the transaction id and config id.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(0);

      private final int size;

      private ConfigSaveRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigSaveRequestFields field : ConfigSaveRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 4: no frame.
    */
   public enum ConfigLoadRequestFields
   {
      /**
       * Widths match the save layout exactly, so the two lengths are equal; the enums carry only
       * widths, not the config id value itself.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(0);

      private final int size;

      private ConfigLoadRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigLoadRequestFields field : ConfigLoadRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 5: no frame.
    */
   public enum ConfigExtendedRequestFields
   {
      /**
       * Also 12 bytes, so SAVE_CONFIG_LENGTH, LOAD_CONFIG_LENGTH and EXTENDED_CONFIG_LENGTH are
       * all equal.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(0);

      private final int size;

      private ConfigExtendedRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigExtendedRequestFields field : ConfigExtendedRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 6 and 7: one 13-band EQ block.
    */
   public enum ConfigFullRequestFields
   {
      /**
       * A 64-byte frame; FULL_CONFIG_LENGTH equals SPEAKER_CONFIG_LENGTH because both bodies are
       * 76 bytes.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(64);

      private final int size;

      private ConfigFullRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigFullRequestFields field : ConfigFullRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 8: ten 4-byte configuration words.
    */
   public enum ConfigFlagRequestFields
   {
      /**
       * 40 = 10 words × 4 bytes; word i starts at body offset 12 + 4 × i, so the last word, i = 9,
       * starts at 48 and ends the 52-byte body.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(40);

      private final int size;

      private ConfigFlagRequestFields(int size) {this.size = size;}

      /**
       * Width of one field; FLAG and TOGGLE offer this alongside totalSize.
       */
      public int getSize()
      {
         return size;
      }

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigFlagRequestFields field : ConfigFlagRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 9: rear switch and multi-IIR state bytes.
    */
   public enum ConfigToggleRequestFields
   {
      /**
       * A 4-byte frame, which makes the body 16 bytes.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(4);

      private final int size;

      private ConfigToggleRequestFields(int size) {this.size = size;}

      public int getSize()
      {
         return size;
      }

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigToggleRequestFields field : ConfigToggleRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 10: cancel and setting time alignment blocks.
    */
   public enum ConfigSpeakerRequestFields
   {
      /**
       * The 64-byte frame is twice the single-block frame of ConfigWriteRequestFields.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(64);

      private final int size;

      private ConfigSpeakerRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigSpeakerRequestFields field : ConfigSpeakerRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 11: the standard layout's crossover filter blocks.
    */
   public enum ConfigEqRequestFields
   {
      /**
       * A 128-byte frame shared in size with CROSSOVER and BULK, so their lengths are equal; each
       * enum keeps its own widths, and a change to one does not carry over to the others.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(128);

      private final int size;

      private ConfigEqRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigEqRequestFields field : ConfigEqRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 12: the network layout's crossover filter blocks.
    */
   public enum ConfigCrossoverRequestFields
   {
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(128);

      private final int size;

      private ConfigCrossoverRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         int totalLength = 0;

         for (ConfigCrossoverRequestFields field : ConfigCrossoverRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }

   /**
    * Config id 13: cancel and setting 13-band EQ blocks.
    */
   public enum ConfigBulkRequestFields
   {
      /**
       * Twice the 64-byte frame of ConfigFullRequestFields, for a 140-byte body.
       */
      TRANSACTION_ID(8), CONFIG_ID(4), CONFIGURATION(128);

      private final int size;

      private ConfigBulkRequestFields(int size) {this.size = size;}

      public static int totalSize()
      {
         // Like every totalSize here, the sum is recomputed from values() on each call.
         int totalLength = 0;

         for (ConfigBulkRequestFields field : ConfigBulkRequestFields.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
