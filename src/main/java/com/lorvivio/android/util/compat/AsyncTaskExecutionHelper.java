/*
 * Chooses the task executor by API level: the shared thread pool on Honeycomb and later, and plain
 * execute before that, when tasks already ran side by side.
 */
package com.lorvivio.android.util.compat;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskExecutionHelper {
	/**
	 * Runs the task on the thread pool, so it does not wait behind other tasks (execute() runs
	 * tasks one at a time since Honeycomb).
	 */
	@SafeVarargs
	public static <Params> void executeParallel(AsyncTask<Params, ?, ?> task, Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
