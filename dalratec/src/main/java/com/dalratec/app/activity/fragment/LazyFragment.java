/*
 * Tracks whether the fragment is shown to the user and calls lazyLoad whenever the visibility hint
 * becomes true.
 */
package com.dalratec.app.activity.fragment;

import android.support.v4.app.Fragment;

/**
 * 懒加载 Fragment：可见时才调用 lazyLoad()
 */
public abstract class LazyFragment extends Fragment {
	/** Fragment当前是否可见 */
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisible) {
			lazyLoad();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This only resyncs the flag on resume and never calls lazyLoad.
		isVisible = getUserVisibleHint();
	}

	protected abstract void lazyLoad();
}
