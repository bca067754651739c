package com.bixolon.commonlib.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe first-in first-out queue of received byte chunks: the read thread puts, readers take.
 */
public class BXLQueue {

	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();

	public void clearQueue() {
		queue.clear();
	}

	// Number of chunks waiting.
	public int getSize() {
		return queue.size();
	}

	// Takes the oldest chunk; null when the queue is empty.
	public byte[] getBytes() {
		return queue.poll();
	}

	public void putByte(byte[] data) {
		queue.add(data);
	}
}
