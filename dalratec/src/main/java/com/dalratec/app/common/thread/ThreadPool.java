/*
 * Every instance submits to one static cached pool, which starts threads as needed and reuses idle
 * ones; threads come from PriorityThreadFactory, given the background priority.
 */
package com.dalratec.app.common.thread;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池：所有实例共用一个后台线程池。提交的 Thread 只作为 Runnable 执行，不会被 start()。
 */
public class ThreadPool {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
			new PriorityThreadFactory("ThreadPool", Process.THREAD_PRIORITY_BACKGROUND));

	/**
	 * An exception thrown by the task is kept in the returned Future, not thrown on the pool
	 * thread.
	 */
	public Future<?> submit(Runnable task) {
		return EXECUTOR.submit(task);
	}
}
