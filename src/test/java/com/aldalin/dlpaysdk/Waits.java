package com.aldalin.dlpaysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a background thread's work has arrived there. */
public final class Waits {
	private Waits() {
	}

	public static void until(BooleanSupplier done) throws InterruptedException {
		// There is a 10-second cap, after which the test fails as timed out.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Idling runs what the background thread posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
