package jp.selvedex.mle.soundtune.messages;

/**
 * Base of the request layouts: each subclass lists the body fields of one request in wire order,
 * with their widths in bytes, after the {@link PacketLayout} header.
 */
public abstract class RequestMessage
{
}
