/*
 * Holds the constants that every packet shares: the charset for request strings, the three packet
 * type values in Header, and the header field widths in FieldSize. FieldSize.totalSize gives the
 * 8-byte header size, and each request layout adds that size to its own body size to get its
 * TOTAL_LENGTH, so a change here changes every request's length.
 */
package jp.selvedex.mle.soundtune.messages;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Layout every ASP packet shares: a header of packet type, message code and body length (2, 2 and
 * 4 bytes, little-endian) in front of the body. The packet type tells a request (app to
 * processor) from a reply and from an unsolicited status notice; the code names the message.
 */
public final class PacketLayout
{
   /**
    * Charset of the strings the app sends in a request body.
    */
   public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

   private PacketLayout() {}

   public static final class Header
   {
      /**
       * Packet type of a request.
       */
      public static final short firstProtocolId = 0x0001;
      /**
       * Packet type of a reply; it carries the transaction id and code of its request.
       */
      public static final short secondProtocolId = 0x0002;
      /**
       * Packet type of a status notice the processor sends on its own when its state changes.
       */
      public static final short thirdProtocolId = 0x0003;

      private Header() {}
   }

   public enum FieldSize
   {
      /**
       * Widths in bytes in wire order: 2 + 2 + 4 gives an 8-byte header.
       */
      PACKET_TYPE(2), MESSAGE_CODE(2), LENGTH(4);

      private final int size;

      private FieldSize(int size) {this.size = size;}

      /**
       * Width of one header field, such as 4 for LENGTH.
       */
      public int getSize()
      {
         return size;
      }

      /**
       * Sums 2 + 2 + 4 = 8 over the constants in declaration order; adding or widening a header
       * field changes every request's TOTAL_LENGTH.
       */
      public static int totalSize()
      {
         int totalLength = 0;

         for (FieldSize field : FieldSize.values()) {
            totalLength += field.size;
         }
         return totalLength;
      }
   }
}
