package com.miririo.vsoa.tlschannel;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousByteChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.TimeUnit;

/**
 * An extension of AsynchronousByteChannel which provides vector read and write operations.
 */
interface AsyncScatterGatherChannel extends AsynchronousByteChannel {

  <Attachment> void readWithTimeout(
      ByteBuffer dst,
      long timeout,
      TimeUnit unit,
      Attachment attachment,
      CompletionHandler<Integer, ? super Attachment> handler);

  <Attachment> void writeWithTimeout(
      ByteBuffer src,
      long timeout,
      TimeUnit unit,
      Attachment attachment,
      CompletionHandler<Integer, ? super Attachment> handler);

  /**
   * Reads into a sequence of buffers from this channel across the entire sequence, waiting for
   * no longer than the given timeout for completion.
   * 
   * @param dsts The buffers into which bytes are to be transferred
   * @param offset The offset within the buffer array of the first buffer into which bytes are to be
   *        transferred
   * @param length The maximum number of buffers to be accessed
   * @param timeout The maximum time to wait
   * @param unit The time unit of the timeout argument
   * @param att The object to attach to the I/O operation
   * @param handler The handler for consuming the result
   */
  <Attachment> void readScattered(
      ByteBuffer[] dsts,
      int offset,
      int length,
      long timeout,
      TimeUnit unit,
      Attachment att,
      CompletionHandler<Long, ? super Attachment> handler);

  /**
   * Writes a sequence of bytes to this channel from the given buffers, waiting for no longer than
   * the given timeout for completion.
   * 
   * @param src The buffers from which bytes are to be transferred
   * @param offset The offset within the buffer array of the first buffer from which bytes are to be
   *        transferred
   * @param length The maximum number of buffers to be accessed
   * @param timeout The maximum time to wait
   * @param unit The time unit of the timeout argument
   * @param attachment The object to attach to the I/O operation
   * @param handler The handler for consuming the result 
   */
  <Attachment> void writeScattered(
      ByteBuffer[] src,
      int offset,
      int length,
      long timeout,
      TimeUnit unit,
      Attachment attachment,
      CompletionHandler<Long, ? super Attachment> handler);
}
