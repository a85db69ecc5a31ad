package com.selritra.OST.Naruto.Shippuden;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents. */
public final class IdGenerator {
	/**
	 * Seeded from the clock: PendingIntents outlive the process, and one made earlier with the same
	 * code and an equal intent would be handed back with its old extras.
	 */
	private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	/** A new id on each call. */
	public static int nextId() {
		return next.incrementAndGet();
	}
}
