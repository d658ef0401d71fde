package com.albedex.apps.common;

import android.support.v7.app.ActionBarActivity;

public class BaseFragmentActivity extends ActionBarActivity {

}
