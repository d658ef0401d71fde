/*
 * Shows a case's files in two swipeable tabs and uploads a folder picked by the user to the
 * server. The odid extra is read once at start-up. It is passed to both FileListFragment pages
 * (type 1 and type 2) and into every upload request. The upload menu action opens
 * FolderSelectorDialog, and the choice comes back through onFolderSelection. That method uploads
 * on a new thread and posts the outcome as arg1 (1 success, 2 failure) to a handler, which shows a
 * toast on the thread that created the activity.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.albedex.apps.R;
import com.albedex.apps.bean.FormFile;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.SimpleClient;
import com.albedex.apps.common.ui.FolderSelectorDialog;
import com.albedex.apps.fragment.FileListFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.File;
import java.util.HashMap;

@ContentView(R.layout.activity_file_manager)
public class FileManagerActivity extends BaseActivity implements FolderSelectorDialog.FolderSelectCallback {
    private int mOdid;
    private HttpUtils mHttpUtils;

    private ViewPager mViewPager;
    private SmartTabLayout mSmartTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection applies the @ContentView layout, so it must run before init, which looks up
        // views with findViewById.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // Parameters are read first because initTabLayout copies mOdid into the fragment
        // arguments.
        initParameters();

        initActionBar();

        initTabLayout();
    }

    /**
     * Built while the activity is constructed, so it is bound to that thread's looper, and the
     * upload thread can post results here to show toasts safely. Only arg1 is read. Any value
     * other than 1 or 2 is ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    // 上传成功
                    Toast.makeText(FileManagerActivity.this, "文件上传成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // 上传失败
                    Toast.makeText(FileManagerActivity.this, "文件上传失败", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });

    /**
     * 获取参数
     */
    private void initParameters() {
        // Defaults to 0 when the extra is missing, and that 0 is then sent to the fragments and
        // with uploads.
        mOdid = getIntent().getIntExtra("odid", 0);

        mHttpUtils = new HttpUtils();
        // Cached HTTP responses expire after 60 * 1000 = 60000 ms, i.e. one minute.
        mHttpUtils.configCurrentHttpCacheExpiry(60 * 1000);
    }

    /**
     * 初始化tabLayout
     */
    private void initTabLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup tab = (ViewGroup) findViewById(R.id.file_manager_tab);
        // The inflater is given the parent only for layout params (attach false), and the view is
        // then added explicitly.
        tab.addView(inflater.inflate(R.layout.tablayout_file_manager_basic, tab, false));

        mViewPager = (ViewPager) findViewById(R.id.file_manager_viewpager);
        mSmartTabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);

        // With only two pages, a limit of 2 keeps both fragments alive, so swiping does not
        // recreate them.
        mViewPager.setOffscreenPageLimit(2);
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(this);

        // Each page needs its own Bundle. The shared odid plus a type of 1 or 2 tells
        // FileListFragment which list to show.
        Bundle mBundle = new Bundle();
        mBundle.putInt("odid", mOdid);
        mBundle.putInt("type", 1);
        creator.add(getString(R.string.case_material), FileListFragment.class, mBundle);
        Bundle mBundle2 = new Bundle();
        mBundle2.putInt("odid", mOdid);
        mBundle2.putInt("type", 2);
        creator.add(getString(R.string.case_final_material), FileListFragment.class, mBundle2);
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), creator.create());
        mViewPager.setAdapter(adapter);
        mSmartTabLayout.setViewPager(mViewPager);
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.file_manager));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            processed = true;
        } else if (item.getItemId() == R.id.action_upload) {
            // Failures while creating or showing the dialog are only logged, and the menu item
            // still falls through to super.
            try {
                FolderSelectorDialog folderSelectorDialog = new FolderSelectorDialog();
                folderSelectorDialog.show(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onFolderSelection(final File folder) {
        // The upload is network I/O, so it runs on a new thread rather than the UI thread. Only
        // the toast here happens directly.
        Toast.makeText(this,"文件正在上传中...",Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = upload(folder);
                    Message message = new Message();
                    if (result) {
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    } else {
                        message.arg1 = 2;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.arg1 = 2;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 上传文件
     */
    private boolean upload(File file) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Form fields sent with the file. For example, odid 37 becomes the string "37".
        params.put("odid", String.valueOf(mOdid));
        params.put("anywhere", String.valueOf(1));
        params.put("transcode", "transcode");

        // The form field name is "file", and the content type is fixed to application/msword
        // whatever the selected file is.
        FormFile formfile = new FormFile(file.getName(), file, "file", "application/msword");
        String url = ServiceURL.UPLOAD_FILE;
        // The boolean returned here decides whether onFolderSelection posts 1 or 2.
        return SimpleClient.uploadFile(url, params, new FormFile[]{formfile});
    }



}
