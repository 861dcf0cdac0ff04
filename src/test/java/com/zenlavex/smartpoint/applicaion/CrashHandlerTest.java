package com.zenlavex.smartpoint.applicaion;

import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A crash on any thread goes through the app's CrashHandler to the handler installed before it, which ends
 * the process on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	/**
	 * Captured when the test object is built, before any install, so restore puts back the
	 * runner's own handler.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void uncaughtExceptionReachesThePreviousHandler() throws Exception {
		// One-element arrays, so the anonymous handler can write results the test reads.
		final Throwable[] seen = new Throwable[1];
		final Thread[] on = new Thread[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				on[0] = t;
				seen[0] = e;
			}
		});
		// installed as the application does; a second install (a new Application) must not loop on itself
		CrashHandler.getInstance().setCustomCrashHanler(RuntimeEnvironment.getApplication());
		CrashHandler.getInstance().setCustomCrashHanler(RuntimeEnvironment.getApplication());
		final IllegalStateException crash = new IllegalStateException("boom");
		Thread worker = new Thread() {
			@Override
			public void run() {
				throw crash;
			}
		};

		worker.start();
		// Bounds the wait if the crash never reaches the handler.
		worker.join(5000);

		// After two installs CrashHandler is the default and still passes crashes on, so it did
		// not wrap itself.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertSame(crash, seen[0]);
		assertSame(worker, on[0]);
	}
}
