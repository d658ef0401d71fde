/*
 * Fragment base that stores its host activity in context once attached and exposes the host's
 * support FragmentManager, so pages can find sibling fragments through the activity.
 */
package com.albedex.apps.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Fragment基类：context为宿主Activity
 */
public class BaseFragment extends Fragment {

    protected FragmentActivity context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only in onAttach, so context is still null before the fragment is attached.
        this.context = getActivity();
    }

    /**
     * 宿主Activity的FragmentManager，订单各页通过它找到OrderFragment
     */
    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }
}
