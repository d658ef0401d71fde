/*
 * Base screen that gives subclasses an abstract init() hook, helpers to start another activity
 * with or without a Bundle of extras, and one that moves an EditText's cursor after its last
 * character.
 */
package com.albedex.apps.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * 界面基类：子类在onCreate中自行注入视图并调用init()
 */
public abstract class BaseActivity extends BaseFragmentActivity {

    /**
     * 初始化界面
     */
    public abstract void init();

    protected void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    protected void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // A null bundle adds no extras, which is how the one-argument overload starts a plain
        // activity.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 光标移到输入框末尾
     */
    protected void editTextSelect(EditText editText) {
        editText.setSelection(editText.getText().length());
    }
}
