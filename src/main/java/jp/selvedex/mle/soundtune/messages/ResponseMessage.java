package jp.selvedex.mle.soundtune.messages;

/**
 * Base of the reply layouts: each subclass lists the body fields of one reply in wire order, with
 * their widths in bytes, after the {@link PacketLayout} header.
 */
public abstract class ResponseMessage
{
}
