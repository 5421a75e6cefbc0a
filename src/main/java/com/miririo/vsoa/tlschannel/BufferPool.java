package com.miririo.vsoa.tlschannel;

import java.nio.ByteBuffer;

/**
 * A source of byte buffers: allocate takes one, release gives it back.
 */
interface BufferPool {

  ByteBuffer allocate(int capacity);

  void release(ByteBuffer buffer);
}
