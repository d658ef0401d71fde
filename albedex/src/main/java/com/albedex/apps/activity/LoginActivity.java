/*
 * Hosts the login and registration pages in one pager and hides the logo while the soft keyboard
 * is open. The up button and the back key both call back(), which closes the activity from the
 * login page and otherwise jumps to the page set through setBackView. That target is used once and
 * then reset. init depends on the views injected in onCreate, so injection has to run first.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ui.CustomViewPager;
import com.albedex.apps.common.ui.layout.KeyboardListenRelativeLayout;
import com.albedex.apps.fragment.LoginFragment;
import com.albedex.apps.fragment.RegisterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录Activity
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * Pager holding the login and register fragments, whose positions match the LOGIN_IDENT and
     * REGISTER_IDENT values.
     */
    @ViewInject(R.id.login_vp)
    CustomViewPager mViewPager;

    @ViewInject(R.id.login_logo_iv)
    ImageView mLoginLogoImageView;

    /**
     * Root layout that reports when the soft keyboard is shown or hidden, and drives
     * showOrHideLogo.
     */
    @ViewInject(R.id.login_klrl)
    KeyboardListenRelativeLayout mKeyboardListenRelativeLayout;

    //ViewPager适配器
    private FragmentPagerAdapter mAdapter;

    //登录Fragment
    private LoginFragment mLoginFragment;

    //注册Fragment
    private RegisterFragment mRegisterFragment;

    //Fragment集合
    private List<Fragment> mFragments;

    private HttpUtils mHttpUtils;

    //返回上一页的标识
    private int backView = -1;

    /**
     * Page identifiers used as list indexes in initFragments and as targets for setBackView;
     * CLOSE_IDENT equals the initial backView, so with no target set, back() closes the activity.
     */
    public static final int LOGIN_IDENT = 0;

    public static final int REGISTER_IDENT = 1;

    public static final int FIND_PWD_IDENT = 2;

    public static final int CLOSE_IDENT = -1;

    /**
     * 显示或隐藏Logo
     *
     * @param isShow
     */
    public void showOrHideLogo(boolean isShow) {
        if (isShow) {
            mLoginLogoImageView.setVisibility(View.VISIBLE);
        } else {
            mLoginLogoImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init, because init and its helpers dereference the injected views.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        initActionBar();
        initFragments();

        mHttpUtils = new HttpUtils();

        //监听软键盘事件
        mKeyboardListenRelativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // Any other keyboard state is ignored and the logo keeps its current visibility.
                switch (state) {
                    //软键盘弹出时隐藏Logo
                    case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
                        showOrHideLogo(false);
                        break;
                    //软键盘收起时显示Logo
                    case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
                        showOrHideLogo(true);
                        break;
                }
            }
        });
    }

    private void initFragments() {
        mFragments = new ArrayList<>();
        mLoginFragment = new LoginFragment();
        mRegisterFragment = new RegisterFragment();
        // Inserting at index 0 and then 1 puts login at position 0 and register at position 1, so
        // pager positions equal the ident constants.
        mFragments.add(LOGIN_IDENT, mLoginFragment);
        mFragments.add(REGISTER_IDENT, mRegisterFragment);
        // The adapter serves fragments straight from mFragments, so the list order defines the
        // page order.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };
        mViewPager.setAdapter(mAdapter);
        //预留3个缓存
        mViewPager.setOffscreenPageLimit(3);
    }

    /**
     * 设置当前显示的Fragment
     *
     * @param item
     */
    public void setCurrentItem(int item) {
        // Passing false skips the scroll animation, so the page jumps at once.
        mViewPager.setCurrentItem(item, false);
    }

    /**
     * 设置返回哪一页
     *
     * @param backView
     */
    public void setBackView(int backView) {
        // The value lasts for one back press only, because back() resets it to -1 afterwards.
        this.backView = backView;
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            back();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            back();
            return true;
        }
        // Keys other than back are reported as unhandled, without passing to the superclass.
        return false;
    }

    /**
     * 返回上一页
     */
    private void back() {
        // From the login page the activity always closes, whatever backView holds.
        if (mViewPager.getCurrentItem() == LOGIN_IDENT) {
            finish();
        } else {
            switch (backView) {
                case LOGIN_IDENT:
                    setCurrentItem(LOGIN_IDENT);
                    // Returning to login also moves focus to the username field through the
                    // fragment.
                    mLoginFragment.usernameFocus(null);
                    break;
                case REGISTER_IDENT:
                    setCurrentItem(REGISTER_IDENT);
                    break;
                case FIND_PWD_IDENT:
                    setCurrentItem(FIND_PWD_IDENT);
                    break;
                case CLOSE_IDENT:
                    finish();
                    break;
            }
        }
        // Resetting here stops an old target from being reused, so the next back press with no new
        // target closes the activity.
        backView = -1;
    }
}
