package com.albedex.apps.fragment;

import android.support.v4.app.Fragment;

/**
 * 首页第三页(咨询)：点击咨询标签时打开的是AdvisoryActivity，此页本身不显示内容
 */
public class ChatFragment extends Fragment {

}
