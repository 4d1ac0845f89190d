package com.lorvivio.android.newsplus.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvivio.android.newsplus.ReaderVar;

import java.lang.reflect.Field;

/** The app caches its options in statics built from the first Application; each Robolectric test has a new one. */
final class HomeTestSupport {

	private HomeTestSupport() {
	}

	static void resetOptions() {
		try {
			for (String name : new String[] { "sReaderOptions", "sReadingOptions" }) {
				Field f = ReaderVar.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and the background loaders run for about a second. */
	static void idle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
