package com.miririo.vsoa.tlschannel;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * Wraps another BufferPool and counts bytes and calls. LongAdder sums are not atomic snapshots, so
 * readings taken during use can be slightly stale.
 */
class MeteredBufferPool implements BufferPool {

	private final BufferPool delegate;
	private final LongAdder allocatedBytes = new LongAdder();
	private final LongAdder releasedBytes = new LongAdder();
	private final AtomicLong outstandingBytes = new AtomicLong();
	private final LongAccumulator peakBytes = new LongAccumulator(Math::max, 0);
	private final LongAdder allocationCount = new LongAdder();
	private final LongAdder releaseCount = new LongAdder();

	public MeteredBufferPool(BufferPool delegate) {
		this.delegate = delegate;
	}

	@Override
	public ByteBuffer allocate(int capacity) {
		allocatedBytes.add(capacity);
		outstandingBytes.addAndGet(capacity);
		allocationCount.increment();
		return delegate.allocate(capacity);
	}

	/**
	 * Bytes are counted by capacity. A buffer must come back with the capacity it was allocated
	 * with, or outstandingBytes drifts.
	 */
	@Override
	public void release(ByteBuffer buffer) {
		int capacity = buffer.capacity();
		releasedBytes.add(capacity);
		// The peak is sampled only here, before subtracting. Buffers that are never released never
		// raise it.
		peakBytes.accumulate(outstandingBytes.longValue());
		outstandingBytes.addAndGet(-capacity);
		releaseCount.increment();
		delegate.release(buffer);
	}

	/** The total bytes allocated */
	public long getAllocatedBytes() {
		return allocatedBytes.longValue();
	}

	/** The total bytes released */
	public long getReleasedBytes() {
		return releasedBytes.longValue();
	}

	/** The current bytes held */
	public long getOutstandingBytes() {
		return outstandingBytes.longValue();
	}

	/** The maximum observed outstanding bytes */
	public long getPeakBytes() {
		return peakBytes.longValue();
	}

	/** The number of calls to allocate() */
	public long getAllocationCount() {
		return allocationCount.longValue();
	}

	/** The number of calls to release() */
	public long getReleaseCount() {
		return releaseCount.longValue();
	}
}
