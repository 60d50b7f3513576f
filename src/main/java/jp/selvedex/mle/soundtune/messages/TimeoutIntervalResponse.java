/*
 * Only marks the timeout interval reply as a reply, through a static method that always returns
 * true.
 */
package jp.selvedex.mle.soundtune.messages;

/**
 * Body of reply 33, the answer to the timeout interval request: the transaction id and the status,
 * laid out as in {@link VolumeResponse}.
 */
public final class TimeoutIntervalResponse extends ResponseMessage
{
   /**
    * Always true for this reply type.
    */
   public static boolean isResponse()
   {
      return true;
   }
}
