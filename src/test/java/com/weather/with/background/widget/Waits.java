/*
 * Advances Robolectric's main looper in steps of 50 ms virtual time, with a 20 ms real sleep in
 * each step, so tests can wait for posted or delayed work. until polls a condition between steps,
 * and run spends the whole time.
 */
package com.weather.with.background.widget;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper, with its delayed posts, until a condition holds or time is up. */
public class Waits {

	public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
		for (long waited = 0; waited < millis; waited += 50) {
			if (condition.call()) return true;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The loop only counts looper time, so the condition is checked once more after the last
		// step. A condition met during that step still yields true.
		return condition.call();
	}

	/** Lets the main looper run for that much (virtual and real) time. */
	public static void run(long millis) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, millis);
	}
}
