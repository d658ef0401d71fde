/*
 * Empty AppCompatActivity subclass that activities can extend to share a common base.
 */
package com.albedex.apps.common;

import android.support.v7.app.AppCompatActivity;

public class BaseFragmentActivity extends AppCompatActivity {

}
