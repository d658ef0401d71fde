/*
 * A process-wide singleton keeping a stack of live activities so that every open activity of a
 * given class can be finished at once. getInstance and both mutators are synchronized, so pruning,
 * adding and killing from different threads never iterate the stack at the same time.
 */
package com.dalratec.app.global;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * Activity 栈管理
 */
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到栈，同时丢掉已结束的
	 */
	public synchronized void addActivity(Activity activity) {
		// Before each add, drops activities that are already finishing so the stack does not keep
		// them.
		for (Iterator<Activity> it = activityStack.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activityStack.add(activity);
	}

	/**
	 * 结束指定类的所有Activity
	 */
	public synchronized void killActivity(Class<?> cls) {
		for (Iterator<Activity> it = activityStack.iterator(); it.hasNext();) {
			Activity activity = it.next();
			// An exact class match; subclasses of cls are left open.
			if (activity.getClass().equals(cls)) {
				activity.finish();
				// Removing through the iterator avoids ConcurrentModificationException during the
				// loop.
				it.remove();
			}
		}
	}
}
