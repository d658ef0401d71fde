/*
 * Runs a chat screen between the current user and a server. Message history is loaded page by page
 * over HTTP into the list behind ChatMessageAdapter.getInstance. Text, recorded voice and picked
 * or captured images are sent through an HttpAPIRequester, which reads its parameters back from
 * the apiParams field. Messages pushed over the CIM connection are appended as they arrive. mUid,
 * read from shared preferences during init, separates the logged-in path from a guest path that
 * uses a stored tempUid. The keyboard, voice recorder, emoji pager and "more" grid are switched so
 * that the voice, add and face buttons close the other panels first, and the list's transcript
 * mode is switched on and off to keep the newest row in view.
 */
package com.albedex.apps.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.TypeReference;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.ImageLoader;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.bean.ChatMessage;
import com.albedex.apps.bean.FaceDatas;
import com.albedex.apps.cim.CIMMonitorActivity;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.cim.network.HttpAPIRequester;
import com.albedex.apps.cim.network.HttpAPIResponser;
import com.albedex.apps.cim.network.Page;
import com.albedex.apps.cim.nio.constant.CIMConstant;
import com.albedex.apps.cim.nio.mutual.Message;
import com.albedex.apps.common.MediaManager;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.ChatMessageAdapter;
import com.albedex.apps.common.record.AudioRecorderButton;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.fragment.FaceFragment;
import com.albedex.apps.utils.DimensUtils;
import com.albedex.apps.utils.FileUtils;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.VibratorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The ContentView layout is what ViewUtils.inject inflates and uses to fill every ViewInject
 * field. As an HttpAPIResponser the activity both supplies request parameters through
 * getRequestParams and receives onSuccess and onFailed for every send. As an OnRefreshListener it
 * pages older history when the user swipes.
 */
@ContentView(R.layout.activity_advisory)
public class AdvisoryActivity extends CIMMonitorActivity implements HttpAPIResponser, SwipyRefreshLayout.OnRefreshListener {

    /**
     * A swipe here calls onRefresh. The spinner is stopped in both the success and failure
     * callbacks of initDatas, and at once for guests, who have no history to page.
     */
    @ViewInject(R.id.advisory_srl)
    SwipyRefreshLayout mSwipyRefreshLayout;

    /**
     * Shown by onStart of the history request. It is hidden with a slide animation on success and
     * without animation on failure.
     */
    @ViewInject(R.id.advisory_loading_ll)
    LinearLayout mLoadingLinearLayout;

    /**
     * Prompt shown when the loaded history is empty. It is hidden by AlertTime after 12 seconds,
     * by the confirm button, or by sendMessage when text is sent.
     */
    @ViewInject(R.id.advisory_alert_ll)
    LinearLayout mAlertLinearLayout;

    @ViewInject(R.id.advisory_alert_confirm_btn)
    com.rey.material.widget.Button mAlertConfirmButton;

    /**
     * Made visible by an EventBus String event carrying this class's name, and hidden again when a
     * pushed message arrives in onMessageReceived.
     */
    @ViewInject(R.id.advisory_message_ll)
    LinearLayout mMessageLinearLayout;

    /**
     * 聊天时间气泡的布局
     */
    @ViewInject(R.id.advisory_lv)
    ListView mListView;

    /**
     * 语音切换按钮
     */
    @ViewInject(R.id.advisory_vioce_btn)
    Button mVioceButton;

    /**
     * 录音按钮
     */
    @ViewInject(R.id.advisory_rcd_btn)
    AudioRecorderButton mRcdButton;

    /**
     * 输入框
     */
    @ViewInject(R.id.advisory_send_message_et)
    EditText mSendMessageEditText;

    /**
     * 表情按钮
     */
    @ViewInject(R.id.advisory_face_btn)
    Button mFaceButton;

    /**
     * 添加按钮
     */
    @ViewInject(R.id.advisory_add_btn)
    Button mAddButton;

    /**
     * 发送按钮
     */
    @ViewInject(R.id.advisory_send_btn)
    Button mSendButton;

    /**
     * Holds the emoji ViewPager and its tab line. The face button toggles it, and touches on the
     * list or the input box close it.
     */
    @ViewInject(R.id.advisory_face_ll)
    LinearLayout mFaceLinearLayout;

    /**
     * 添加GridView
     */
    @ViewInject(R.id.advisory_more_gv)
    GridView mMoreGridView;

    /**
     * 是否打开键盘
     */
    private boolean isOpenKeyboard;

    /**
     * 正在播放语音动画的视图
     */
    private View mAnimView;

    /**
     * ViewUtils.inject must run before init, because every step of init dereferences injected
     * views. The EventBus registration made here is undone in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        init();
    }

    /**
     * EventBus delivers every posted String to this method. Only the fully qualified name of this
     * activity reveals the message bar; any other string is ignored.
     */
    @Subscribe
    public void onEvent(String className) {
        if ("com.albedex.apps.activity.AdvisoryActivity".equals(className)) {
            mMessageLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        // initParameter must come first: it creates mHttpUtils and requester and reads mUid, which
        // initDatas and initLocal both use. initGirdView ends by building the emoji pager.
        initParameter();
        initActionBar();
        initDatas(true);
        initListener();
        initGirdView();
        initLocal();
    }

    @ViewInject(R.id.advisory_face_tabline_iv)
    ImageView mFaceTablineImageView;

    @ViewInject(R.id.advisory_face_viewpager)
    ViewPager mFaceViewPager;

    /**
     * One FaceFragment per emoji page, built in initFaceFragment. The pager adapter indexes this
     * list directly.
     */
    private List<Fragment> mFaceFragments;
    private FragmentStatePagerAdapter mViewPagerAdapter;
    /**
     * Distance the tab line moves per page: the tab line image width plus 4dp. It is recomputed on
     * every scroll callback from the view's current width.
     */
    private int lineWidth;
    /**
     * Last page reported by onPageSelected. onPageScrolled combines it with the scroll position to
     * choose how to place the tab line.
     */
    private int mCurrentPageIndex;
    /**
     * Zero means not logged in. It is read once in initParameter and not refreshed, although
     * sendMessage re-reads "uid" from preferences on its own.
     */
    private int mUid;

    /**
     * 获取用户的城市，经度，纬度
     */
    private void initLocal() {

        // Missing coordinates default to the string "0", so the request always carries both
        // values.
        String longitude = SharedPrefsUtil.getValue(this, "longitude", "0");
        String latitude = SharedPrefsUtil.getValue(this, "latitude", "0");

        RequestParams params = new RequestParams();

        // The uid parameter is added only for a logged-in user; a guest request carries just the
        // coordinates.
        if (mUid != 0) {
            params.addQueryStringParameter("uid", String.valueOf(mUid));
        }

        params.addQueryStringParameter("longitude", longitude);
        params.addQueryStringParameter("latitude", latitude);

        // The response body must be a top-level JSON object. Otherwise the cast below throws
        // ClassCastException, which is caught and only printed.
        mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.GET_USER_INFOS_BY_APP, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject person = (JSONObject) jsonParser.nextValue();

                    // Guest only. The first uid the server returns is stored as tempUid and reused
                    // on every later launch, so an existing tempUid wins over the value in this
                    // response. The push connection is then started under that id. Logged-in users
                    // do not start push here.
                    if (mUid == 0) {
                        String tempUid = SharedPrefsUtil.getValue(AdvisoryActivity.this, "tempUid", "");
                        if (TextUtils.isEmpty(tempUid)) {
                            tempUid = person.getString("uid");
                            SharedPrefsUtil.putValue(AdvisoryActivity.this, "tempUid", tempUid);
                        }

                        CIMPushManager.init(AdvisoryActivity.this, tempUid);
                    }


                } catch (JSONException | ClassCastException e) {
                    // Parse errors are printed and dropped. The failure callback is empty as well,
                    // so no guest push connection starts when this request fails.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    /**
     * 拼接图片目录与文件名，文件须位于图片目录之内
     */
    private static String resolveImagePath(String baseDir, String fileName) {
        // Both paths are canonicalized, which resolves "." and ".." segments. The join is accepted
        // only if the result stays under the base directory. Example: base "/x/img/" and "a.jpg"
        // gives "/x/img/a.jpg", which passes; "../a.jpg" canonicalizes to "/x/a.jpg", which fails
        // and yields null.
        try {
            String base = new File(baseDir).getCanonicalPath();
            // The trailing separator stops a sibling such as "/x/img2/a.jpg" from matching base
            // "/x/img". baseDir itself is joined by plain concatenation, so it is expected to end
            // with a separator.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(baseDir + fileName).getCanonicalPath();
            if (target.startsWith(prefix)) {
                // The plain joined string is returned, not the canonical form that was checked.
                return baseDir + fileName;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException from canonicalization, or a path outside the base, both give null.
        // Callers then leave the message without a file path.
        return null;
    }

    private LayoutAnimationController getListAnim() {
        // The set fades each row in over 100 ms while sliding it down from one own height above
        // over 200 ms. A delay of 0.5 starts each child after half the animation length of the one
        // before.
        AnimationSet set = new AnimationSet(true);

        //设置透明度
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(100);
        set.addAnimation(animation);

        //设置位置  Y轴出上面覆盖上来
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        return controller;
    }

    /**
     * 初始化参数
     */
    private void initParameter() {
        mVioceButton.setTag(1);
        // This activity receives refresh callbacks and calls initDatas(false) for logged-in users.
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        mSwipyRefreshLayout.setOnRefreshListener(this);

        requester = new HttpAPIRequester(this);
        mHttpUtils = new HttpUtils();
        // 取消缓存
        mHttpUtils.configCurrentHttpCacheExpiry(0);
        // mHttpUtils, created just above, backs initLocal and initDatas. requester handles every
        // send, and because it was given this activity it calls back into getRequestParams and
        // onSuccess.
        mImageLoader = new ImageLoader(AdvisoryActivity.this);

        // A default of 0 marks a guest. Every later branch on mUid uses this snapshot.
        mUid = SharedPrefsUtil.getValue(this, "uid", 0);

        // All later adds and notifies in this class go through ChatMessageAdapter.getInstance, so
        // they all work on the list behind this same adapter.
        mListView.setAdapter(ChatMessageAdapter.getInstance(AdvisoryActivity.this));
    }

    /**
     * Pages history from the newest backwards, using the count already loaded as the offset.
     * Example: with 25 messages in the list, a refresh sends loadedCount=25 and size=10 and
     * receives the next ten older ones. Guests get no request; only the empty-history prompt logic
     * below runs.
     */
    private void initDatas(final boolean isFirst) {
        if (mUid != 0) {
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("sid", String.valueOf(mUid));
            if (isFirst) {
                params.addQueryStringParameter("loadedCount", String.valueOf(0));
            } else {
                // The offset is the current list size, so locally echoed sends and pushed messages
                // also count toward it.
                params.addQueryStringParameter("loadedCount", String.valueOf(ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size()));
            }

            // 每页加载的数量
            params.addQueryStringParameter("size", String.valueOf(10));

            // GET with the current uid as "sid". Caching was switched off in initParameter, so
            // each page comes from the network.
            mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_USER_ICHAT_HISTORY_MSG, params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    mLoadingLinearLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The old list is cleared only once a first-load response arrives, so it
                        // stays visible while the request is in flight.
                        if (isFirst) {
                            ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().clear();
                        }
                        JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                        final JSONObject parent = (JSONObject) jsonParser.nextValue();
                        // A missing or non-integer totalCount throws into the empty catch below,
                        // which also skips the loading and spinner cleanup that follows.
                        Integer totalCount = (Integer) parent.get("totalCount");

                        if (totalCount != null && totalCount > 0) {

                            JSONArray resultArray = parent.getJSONArray("result");
                            for (int i = 0; i < resultArray.length(); i++) {
                                ChatMessage bean = new ChatMessage();
                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                // The stored text is HTML-unescaped first. It is then turned into
                                // a spannable in which emoji tokens are drawn as images.
                                bean.setContent(FaceDatas.getSpannableStringByText(AdvisoryActivity.this, Html.fromHtml(JSONUtils.getString(jsonObject, "msg")).toString()));
                                bean.setTimestamp(JSONUtils.getString(jsonObject, "dateCreate"));
                                bean.setSendId(JSONUtils.getInt(jsonObject, "senderKey"));

                                int msgType = JSONUtils.getInt(jsonObject, "msgType");
                                // Type 2 is the same type this activity gives to images it sends.
                                // Only image rows look up a local file, by name, inside the image
                                // directory.
                                if (msgType == 2) {
                                    String fileName = JSONUtils.getString(jsonObject, "fileName");
                                    String imageFilePath = resolveImagePath(FileUtils.getImagePath(AdvisoryActivity.this), fileName);
                                    // When the name resolves outside the image directory,
                                    // resolveImagePath returns null and the row keeps no file
                                    // path.
                                    if (imageFilePath != null) {
                                        bean.setFilePath(imageFilePath);
                                    }
                                }

                                bean.setMessageType(msgType);

                                int anywhere = JSONUtils.getInt(jsonObject, "anywhere");

                                // An anywhere value of 0 or 1 sets the same source flag that
                                // onMessageReceived sets on every pushed message.
                                if (anywhere == 0 || anywhere == 1) {
                                    bean.setSource(true);
                                }

                                // Each row is inserted at index 0, so a page [a, b, c] lands above
                                // the older rows as c, b, a.
                                ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().add(0, bean);
                            }

                            ChatMessageAdapter.getInstance(AdvisoryActivity.this).notifyDataSetChanged();
                            // On the first load the list jumps to its last row. When paging, it
                            // selects the last inserted row: ten new rows select index 9, the row
                            // just above what was previously the top.
                            if (isFirst) {
                                mListView.setSelection(ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size() - 1);
                            } else {
                                if (resultArray.length() > 0) {
                                    mListView.setSelection(resultArray.length() - 1);
                                }
                            }

                            // openKeyboard also turns transcript mode back on, so later additions
                            // scroll to the bottom.
                            openKeyboard();

                        }

                        if (mLoadingLinearLayout.getVisibility() == View.VISIBLE) {
                            mLoadingLinearLayout.setAnimation(AnimaUtils.getTranslateAnimation(800, 0, -1));
                            mLoadingLinearLayout.setVisibility(View.GONE);
                        }

                        if (mSwipyRefreshLayout.isRefreshing()) {
                            mSwipyRefreshLayout.setRefreshing(false);
                        }

                        // When the list is still empty after loading, the prompt slides in and a
                        // 12-second AlertTime hides it; its 1-second ticks do nothing.
                        if (ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size() == 0) {
                            mAlertLinearLayout.setVisibility(View.VISIBLE);
                            mAlertLinearLayout.startAnimation(getAnimationSet(true));

                            time = new AlertTime(12000, 1000);
                            time.start();
                        }

                    } catch (JSONException | ClassCastException e) {
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // The loading bar is dropped without animation here, unlike on success, and a
                    // network error toast is shown.
                    mLoadingLinearLayout.setVisibility(View.GONE);
                    if (mSwipyRefreshLayout.isRefreshing()) {
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                    showToask(getString(R.string.login_http_error));
                }
            });
        } else {
            // 未登录且没有消息记录时显示提示
            if (ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size() == 0) {
                // The prompt appears only once a tempUid is stored. On a guest's very first launch
                // initLocal has not yet answered, so no prompt is shown.
                String tempUid = SharedPrefsUtil.getValue(this, "tempUid", "");
                if (!"".equals(tempUid)) {
                    mAlertLinearLayout.setVisibility(View.VISIBLE);
                    mAlertLinearLayout.startAnimation(getAnimationSet(true));

                    time = new AlertTime(12000, 1000);
                    time.start();
                }
            }

        }
    }

    /**
     * 监听list
     */
    private void initListener() {

        // 语音按钮点击时间
        mVioceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isOpenKeyboard is true while the recorder is showing and the text box hidden.
                // Each tap flips between the two modes.
                closeMoreGridView();
                closeFaceGridView();

                // Set before the branch because closeKeyboard, in the voice branch, turns
                // transcript mode back off.
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                if (!isOpenKeyboard) {
                    mVioceButton.setBackgroundResource(R.drawable.button_selector_keyboard);
                    mRcdButton.setVisibility(View.VISIBLE);
                    mSendMessageEditText.setVisibility(View.GONE);
                    mFaceButton.setVisibility(View.GONE);
                    // In voice mode the send button is hidden, so the add button is always
                    // offered.
                    mAddButton.setVisibility(View.VISIBLE);
                    mSendButton.setVisibility(View.GONE);
                    closeKeyboard();
                    isOpenKeyboard = true;
                } else {
                    mVioceButton.setBackgroundResource(R.drawable.button_selector_voice);
                    mRcdButton.setVisibility(View.GONE);
                    mSendMessageEditText.setVisibility(View.VISIBLE);
                    mFaceButton.setVisibility(View.VISIBLE);

                    mSendMessageEditText.findFocus();
                    // In text mode, showSendButton picks add or send from the text already typed.
                    showSendButton();
                    openKeyboard();

                    isOpenKeyboard = false;
                }

            }
        });

        // 添加按钮点击事件
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFaceGridView();
                closeKeyboard();

                // closeKeyboard has just turned transcript mode off, so it is switched back on
                // here while the grid opens.
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                if (mMoreGridView.getVisibility() == View.GONE) {
                    mMoreGridView.setVisibility(View.VISIBLE);
                } else {
                    mMoreGridView.setVisibility(View.GONE);
                }
            }
        });

        // 表情按钮点击事件
        mFaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMoreGridView();
                closeKeyboard();

                // Same as the add button: closeKeyboard disabled transcript mode a line earlier,
                // so it is re-enabled before the panel toggles.
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                if (mFaceLinearLayout.getVisibility() == View.GONE) {
                    mFaceLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    mFaceLinearLayout.setVisibility(View.GONE);
                }
            }
        });

        // TextView输入变化监听事件
        mSendMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates whether the send button or the add button is shown.
                showSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Touching the list closes both panels and the keyboard. Returning false leaves scrolling
        // and item clicks to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeMoreGridView();
                closeFaceGridView();
                closeKeyboard();
                return false;
            }
        });

        // Returning false lets the input box still take focus and raise the keyboard after the
        // panels close.
        mSendMessageEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                closeMoreGridView();
                closeFaceGridView();
                return false;
            }
        });

        // 录音按钮事件
        mRcdButton.setAudioFinishRecorderListener(new AudioRecorderButton.OnAudioFinishRecorderListener() {
            @Override
            public void onFinish(float seconds, String filePath) {
                // Type 1 marks a voice row, matching fileType "1" below. The row is echoed locally
                // before upload, and onSuccess does not change it whatever the server answers.
                ChatMessage chatMessage = new ChatMessage(seconds, filePath, 1);
                chatMessage.setSendId(mUid);
                ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().add(chatMessage);
                ChatMessageAdapter.getInstance(AdvisoryActivity.this).notifyDataSetChanged();
                mListView.setSelection(ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size() - 1);

                File file = new File(filePath);

                // A new map replaces apiParams before each send, because requester pulls
                // parameters through getRequestParams when execute runs.
                apiParams = new HashMap<>();
                apiParams.put("file", file.getName());
                apiParams.put("filedata", file);
                apiParams.put("fileType", String.valueOf(1));
                // The length is truncated to whole seconds, so a 3.7-second clip is sent as "3".
                apiParams.put("voiceTime", String.valueOf((int) seconds)); // 取秒作为音频的长度

                // A guest sends as the stored tempUid. The receiver is always mUid, which is 0 for
                // guests.
                if (mUid == 0) {
                    // 未登录时，使用临时uid作为发送方
                    String tempUid = SharedPrefsUtil.getValue(AdvisoryActivity.this, "tempUid", "");
                    apiParams.put("sender", tempUid);
                } else {
                    apiParams.put("sender", mUid);
                }
                apiParams.put("receiver", mUid);
                apiParams.put("type", "0");

                // The result is typed as a JSONObject and the call has no cached data argument.
                // Completion arrives in onSuccess or onFailed.
                requester.execute(new TypeReference<JSONObject>() {
                }.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);
            }
        });

        // 发送内容
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is filtered here; whitespace-only text reaches sendMessage,
                // which clears it without sending.
                if (!TextUtils.isEmpty(mSendMessageEditText.getText())) {
                    sendMessage();
                }
            }
        });

        // Any row click is treated as playing voice. The row must contain the
        // list_item_recorder_anim view, and the list position indexes the adapter's list directly.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // 播放动画
                if (null != mAnimView) {
                    // The previously animating row is reset to its static frame before the new one
                    // starts, so only one row animates at a time.
                    mAnimView.setBackgroundResource(R.mipmap.v_anim3);
                    mAnimView = null;
                }
                // 播放语音动画
                mAnimView = view.findViewById(R.id.list_item_recorder_anim);
                mAnimView.setBackgroundResource(R.drawable.play_anim);
                // 使用AnimationDrawable

                AnimationDrawable anim = (AnimationDrawable) mAnimView.getBackground();
                anim.start();

                // 播放音频
                MediaManager.playSound(ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().get(position).getFilePath(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mAnimView.setBackgroundResource(R.mipmap.v_anim3);
                    }
                });
            }
        });

        mAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades the prompt out over 600 ms, then raises the keyboard for typing.
                mAlertLinearLayout.setAnimation(AnimaUtils.getAlphaAnimation(600, 1, 0));
                mAlertLinearLayout.setVisibility(View.GONE);
                openKeyboard();
            }
        });

    }

    /**
     * Set when the camera is launched, so onActivityResult case 1 opens the same file. The gallery
     * path overwrites it with a fresh timestamp name.
     */
    private String mCameraPicName;

    /**
     * Activity回调函数
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 match the gallery and camera launches in initGirdView. resultCode
        // is not read. Any exception, including one from a null data intent, lands in the catch
        // below and nothing is sent.
        Bitmap imageBitmap = null;
        File imageFile = null;
        try {
            switch (requestCode) {

                case 0: // 图库选择
                    mCameraPicName = FileUtils.getTimestamp() + ".jpg";
                    Uri mImageCaptureUri = data.getData();
                    if (mImageCaptureUri != null) {
                        // The gallery image is decoded from its content URI and written as JPEG at
                        // quality 90 under a timestamp name in the image directory. It is then
                        // re-decoded with ImageUtils.getBitmapOption(4) and rewritten at quality
                        // 100 over the same file.
                        imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
                        mCameraPicName = FileUtils.getTimestamp() + ".jpg";
                        imageFile = new File(FileUtils.getImagePath(getApplicationContext()), mCameraPicName);

                        OutputStream outputStream = null;
                        outputStream = new FileOutputStream(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        // 解析文件
                        imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), ImageUtils.getBitmapOption(4));

                        File fileSave = new File(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName);
                        FileOutputStream fOut = new FileOutputStream(fileSave);
                        if (imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                            fOut.flush();
                            fOut.close();
                        }
                    } else {
                        // Without a URI, only a bitmap from the "data" extra is taken. imageFile
                        // stays null, so the send block below is skipped.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            imageBitmap = extras.getParcelable("data");
                        }
                    }
                    break;

                case 1: // 拍照
                    // The camera app wrote the photo to the file named by mCameraPicName through
                    // EXTRA_OUTPUT. The photo is re-encoded twice in place, as on the gallery
                    // path.
                    imageFile = new File(FileUtils.getImagePath(this), mCameraPicName);
                    imageBitmap = ImageUtils.getBitmap(FileUtils.getImagePath(this) + mCameraPicName);

                    OutputStream outputStream = null;
                    outputStream = new FileOutputStream(FileUtils.getImagePath(this) + mCameraPicName);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    // 解析文件
                    imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), ImageUtils.getBitmapOption(4));

                    File fileSave = new File(FileUtils.getImagePath(this) + mCameraPicName);
                    FileOutputStream fOut = new FileOutputStream(fileSave);
                    if (imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                        fOut.flush();
                        fOut.close();
                    }
                    break;
            }

            // Both a bitmap and a file are required, so only paths that produced a file on disk
            // send anything.
            if (imageBitmap != null && imageFile != null) {

                apiParams = new HashMap<>();
                apiParams.put("file", imageFile.getName());
                apiParams.put("filedata", imageFile);
                // The image send uses fileType 2, passed as an Integer, while the voice send
                // passes the string "1".
                apiParams.put("fileType", 2);
                if (mUid == 0) {
                    String tempUid = SharedPrefsUtil.getValue(AdvisoryActivity.this, "tempUid", "");
                    apiParams.put("sender", tempUid);
                } else {
                    apiParams.put("sender", mUid);
                }
                apiParams.put("receiver", mUid);
                apiParams.put("type", "0");

                requester.execute(new TypeReference<JSONObject>() {
                }.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);

                File file1 = new File(imageFile.getAbsolutePath());
                LogUtils.e("send file size:" + Formatter.formatFileSize(this, file1.length()));

                // The local echo uses type 2 and the current time, and points at the file just
                // written, so the row can render it before the server replies.
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setMessageType(2);
                chatMessage.setTimestamp(Format.getDate());
                chatMessage.setFilePath(imageFile.getAbsolutePath());
                ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
                ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
                mListView.setSelection(mListView.getCount() - 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass is called after handling, and also when the try block failed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取移动/缩放动画集合
     *
     * @param isVisibility true表示显示,false表示隐藏
     * @return
     */
    private AnimationSet getAnimationSet(boolean isVisibility) {
        // true slides the view from one own height above into place; false slides it from place up
        // by one height. Either way it runs for 1000 ms.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation;
        if (isVisibility) {
            //RELATIVE_TO_SELF：相对于自身
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        } else {
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        }

        translateAnimation.setDuration(1000);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }

    /**
     * 初始化GridView
     */
    private void initGirdView() {
        // Entry order matters: position 0 is the gallery and position 1 the camera, matching the
        // request codes and the cases in onActivityResult.
        ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> imageMap = new HashMap<String, Object>();
        imageMap.put("more_item_iv", R.mipmap.more_item_picture);
        imageMap.put("more_item_tv", this.getString(R.string.photo)); // 照片
        meumList.add(imageMap);

        HashMap<String, Object> photographMap = new HashMap<String, Object>();
        photographMap.put("more_item_iv", R.mipmap.more_item_camera);
        photographMap.put("more_item_tv", this.getString(R.string.photograph)); // 拍照
        meumList.add(photographMap);

        SimpleAdapter saMenuItem = new SimpleAdapter(this, meumList, R.layout.gridview_item_more,
                new String[]{"more_item_iv", "more_item_tv"},
                new int[]{R.id.more_item_iv, R.id.more_item_tv});

        mMoreGridView.setAdapter(saMenuItem);

        mMoreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intentFromGallery = new Intent();
                        intentFromGallery.setType("image/*");
                        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                        // Request code 0 asks for any image type. The result is handled in
                        // onActivityResult case 0.
                        startActivityForResult(intentFromGallery, 0x0);
                        break;
                    case 1:
                        // The file name is fixed before launching, so the result handler reads the
                        // same file the camera wrote.
                        mCameraPicName = FileUtils.getTimestamp() + ".jpg";
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.getImagePath(getApplicationContext()), mCameraPicName)));
                        startActivityForResult(intent1, 0x1);
                        break;
                }
            }
        });

        // The emoji pager is built last, after the more grid is in place.
        initFaceFragment();
    }

    /**
     * 向输入框中添加表情
     *
     * @param face 要添加的表情实体类
     */
    public void setSendEditTextByFace(FaceDatas.Face face) {
        // The whole face text is covered by one ImageSpan, so the box shows an icon while
        // getText().toString() still yields the text. delFace and the send path rely on that.
        try {
            SpannableString spanString = new SpannableString(face.getText());

            // The icon is looked up by resource name. A name that is not found gives id 0,
            // getDrawable then throws NotFoundException, and the catch skips the insert.
            int resource_id = getResources().getIdentifier(face.getIcon(), "mipmap", getPackageName());
            Drawable d = getResources().getDrawable(resource_id);

            // Fixed 56 by 56 pixel bounds, independent of screen density.
            d.setBounds(0, 0, 56, 56);

            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

            int textlen = face.getText().length();

            spanString.setSpan(span, 0, textlen, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            mSendMessageEditText.append(spanString);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击表情界面中的删除键时对应的删除事件
     */
    public void delFace() {
        // Ending in "]" with a "[" earlier removes everything from the last "[" on, deleting a
        // whole face token: "hi[abc]" becomes "hi". Otherwise one character is removed. Empty text
        // is left alone.
        Editable editable = mSendMessageEditText.getText();

        if (editable.length() > 0) {
            String content = editable.toString();
            if ((content.lastIndexOf("]") + 1) == content.length() && content.lastIndexOf("[") >= 0) {
                editable.delete(content.lastIndexOf("["), content.lastIndexOf("]") + 1);
            } else {
                editable.delete(editable.length() - 1, editable.length());
            }
        }
    }

    /**
     * 表情界面Fragment构造
     */
    private void initFaceFragment() {
        // One fragment per page, each given its page number starting at 1 under the "page"
        // argument.
        mFaceFragments = new ArrayList<Fragment>();

        int page = FaceDatas.getPage();

        for (int i = 1; i <= page; i++) {
            FaceFragment fragment = new FaceFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page", i);
            fragment.setArguments(bundle);
            mFaceFragments.add(fragment);
        }

        mViewPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFaceFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFaceFragments.get(position);
            }
        };

        // 设置缓存数量
        mFaceViewPager.setOffscreenPageLimit(page);
        mFaceViewPager.setAdapter(mViewPagerAdapter);
        mFaceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

                // The tab line's left margin tracks the scroll. Example: with lineWidth 48 on page
                // 1, swiping toward page 2 at offset 0.5 gives 48 + 24 = 72; swiping back toward
                // page 0 at offset 0.5 gives 48 + (0.5 - 1) * 48 = 24.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFaceTablineImageView.getLayoutParams();

                int margin = DimensUtils.dp2Px(AdvisoryActivity.this, 4);
                lineWidth = mFaceTablineImageView.getWidth() + margin;

                // Branches exist only for current pages 0 through 4. Any other pairing writes the
                // layout params back unchanged.
                if (mCurrentPageIndex == 0 && position == 0) {                //0 -> 0
                    lp.leftMargin = (int) (positionOffset * lineWidth + mCurrentPageIndex * lineWidth);
                } else if (mCurrentPageIndex == 1 && position == 0) {        //1 -> 0
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth
                            + (positionOffset - 1) * lineWidth);
                } else if (mCurrentPageIndex == 1 && position == 1) {        //1 -> 1
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
                } else if (mCurrentPageIndex == 2 && position == 1) {        //2 -> 1
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth
                            + (positionOffset - 1) * lineWidth);
                } else if (mCurrentPageIndex == 2 && position == 2) {        //2 -> 2
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
                } else if (mCurrentPageIndex == 2 && position == 1) {        //2 -> 1
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth
                            + (positionOffset - 1) * lineWidth);
                } else if (mCurrentPageIndex == 3 && position == 3) {        //3 -> 3
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
                } else if (mCurrentPageIndex == 3 && position == 2) {        //3 -> 2
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth
                            + (positionOffset - 1) * lineWidth);
                } else if (mCurrentPageIndex == 4 && position == 4) {        //4 -> 4
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
                } else if (mCurrentPageIndex == 4 && position == 3) {        //4 -> 3
                    lp.leftMargin = (int) (mCurrentPageIndex * lineWidth
                            + (positionOffset - 1) * lineWidth);
                }
                // Writing the params back requests a relayout of the tab line at its new margin.
                mFaceTablineImageView.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // The settled page becomes the reference for the next scroll's branch choice.
                mCurrentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 发送内容
     */
    private void sendMessage() {
        try {
            // The trimmed text is what gets sent. The local echo below uses the editable itself,
            // so emoji spans still display as images.
            String contString = mSendMessageEditText.getText().toString().trim();
            if (contString.length() > 0) {

                // Sending text dismisses the empty-history prompt without animation.
                if (mAlertLinearLayout.getVisibility() == View.VISIBLE) {
                    mAlertLinearLayout.setVisibility(View.GONE);
                }

                // uid is re-read from preferences here. When mUid is 0 the sender becomes tempUid,
                // while the receiver and the echo's sendId take this uid.
                int uid = SharedPrefsUtil.getValue(this, "uid", 0);

                apiParams = new HashMap<>();
                apiParams.put("content", contString);
                if (mUid == 0) {
                    // 未登录时，使用临时uid作为发送方
                    String tempUid = SharedPrefsUtil.getValue(this, "tempUid", "");
                    apiParams.put("sender", tempUid);
                } else {
                    apiParams.put("sender", uid);
                }
                apiParams.put("receiver", uid);
                apiParams.put("type", "0");

                requester.execute(new TypeReference<JSONObject>() {
                }.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);

                // Type 0 marks a text row. The box is cleared only after the row is added, and the
                // list then jumps to the last row.
                ChatMessage chatMessage = new ChatMessage(mSendMessageEditText.getText(), 0);
                chatMessage.setSendId(uid);
                ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
                ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
                mSendMessageEditText.setText("");
                mListView.setSelection(mListView.getCount() - 1);
            } else {
                // 点击发送按钮清空空格
                mSendMessageEditText.setText("");
            }
        } catch (Exception e) {
            // Any failure while sending is only logged; the box keeps its text.
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 接受到返回消息后，转化为Spanable对象
     *
     * @param message 返回的消息对象
     */
    @Override
    public void onMessageReceived(Message message) {

        // A message of type "999" stops the push connection, resets the stored uid to 0, shows the
        // offline toast, opens LoginActivity and finishes this screen.
        if (message.getType().equals("999")) {
            CIMPushManager.stop(this);
            SharedPrefsUtil.putValue(this, "uid", 0);
            showToask("你被迫下线!");

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);

            this.finish();

        } else {
            // Any other message becomes an incoming row timestamped on arrival. Its content is
            // shown as a plain spannable, without emoji conversion.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setSource(true);
            chatMessage.setContent(new SpannableString(message.getContent()));
            // The type must be a decimal string, because it is parsed into the message type.
            chatMessage.setMessageType(Integer.valueOf(message.getType()));
            chatMessage.setTimestamp(Format.getDate());

            ((ChatMessageAdapter) mListView.getAdapter()).getDatas().add(chatMessage);

            LogUtils.e("content:" + ChatMessageAdapter.getInstance(this).getItem(ChatMessageAdapter.getInstance(this).getDatas().size() - 1).getContent());
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged(); // 数据发生变化

            // The same adapter instance is set again, then notified, before transcript mode is
            // turned on for the new row.
            mListView.setAdapter(ChatMessageAdapter.getInstance(this));

            ChatMessageAdapter.getInstance(this).notifyDataSetChanged(); // 数据发生变化
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

            mListView.setSelection(mListView.getCount() - 1);

            // A second selection is posted so it runs after the list has laid out the added row.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(ChatMessageAdapter.getInstance(AdvisoryActivity.this).getDatas().size() - 1);
                }
            });

            // Hides the message bar shown by onEvent once a real message arrives.
            mMessageLinearLayout.setVisibility(View.GONE);

            // The sound and vibration preferences both default to off. The sound is the system's
            // default notification tone, and the vibration lasts 500 ms.
            boolean voicePre = SharedPrefsUtil.getValue(this, "voice", false);
            if (voicePre) {
                // 播放声音
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }

            boolean vibrationPre = SharedPrefsUtil.getValue(this, "vibration", false);
            if (vibrationPre) {
                // 震动效果
                VibratorUtil.vibrate(this, 500);
            }
        }
    }

    /**
     * 推送消息发送后不关心返回数据
     *
     * @param data
     * @param list
     * @param page
     * @param code
     * @param url
     */
    @Override
    public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
        // Text, voice and image sends all complete here. The code is only logged, so the chat list
        // never changes with the server's answer.
        LogUtils.e(code);
        if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
        }
    }

    /**
     * Send failures end here and change nothing on screen.
     */
    @Override
    public void onFailed(Exception e) {
    }

    /**
     * The parameters for the next request. Each send replaces the map just before calling
     * requester.execute.
     */
    private HashMap<String, Object> apiParams = new HashMap<String, Object>();
    private HttpAPIRequester requester;
    private HttpUtils mHttpUtils;
    private ImageLoader mImageLoader;

    @Override
    public Map<String, Object> getRequestParams() {
        // Returns the current map itself, not a copy.
        return apiParams;
    }

    @Override
    public void onRequest() {
    }

    /**
     * 设置发送按钮状态
     */
    private void showSendButton() {
        // Raw length is checked, so spaces alone show the send button; sendMessage then clears
        // them without sending.
        if (mSendMessageEditText.getText().toString().length() > 0) {
            mAddButton.setVisibility(View.GONE);
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mAddButton.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭键盘事件
     */
    private void closeKeyboard() {
        // With transcript mode off, later list changes no longer auto-scroll until openKeyboard or
        // a panel button turns it back on.
        if (mListView.getTranscriptMode() == AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        }

        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSendMessageEditText.getWindowToken(), 0);
    }

    /**
     * 打开键盘事件
     */
    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard for the input box even when called from network
        // callbacks, not only from user taps.
        imm.showSoftInput(mSendMessageEditText, InputMethodManager.SHOW_FORCED);

        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    /**
     * 关闭添加GridView
     */
    private void closeMoreGridView() {
        if (mMoreGridView.getVisibility() == View.VISIBLE) {
            mMoreGridView.setVisibility(View.GONE);
        }
    }

    private void closeFaceGridView() {
        if (mFaceLinearLayout.getVisibility() == View.VISIBLE) {
            mFaceLinearLayout.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        // Enabling home-as-up routes the toolbar arrow to onOptionsItemSelected, which leaves
        // through currentFinish.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow leaves the screen the same way the back key does.
            currentFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void currentFinish() {
        // 获取当前任务栈底的Activity
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Reads the base activity of the top running task. When that base is not HomeActivity, it
        // is started first, so leaving this screen lands there.
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);

        String className = list.get(0).baseActivity.getClassName();
        if (!"com.albedex.apps.HomeActivity".equals(className)) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }

        this.finish();
    }

    /**
     * Countdown whose only effect is at the end: it slides the prompt out if it is still visible.
     * Ticks are ignored.
     */
    private class AlertTime extends CountDownTimer {

        /**
         * @param millisInFuture    表示以毫秒为单位 倒计时的总数
         *                          例如 millisInFuture=1000 表示1秒
         * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick
         *                          例如: countDownInterval =1000 ; 表示每1000毫秒调用一次onTick()
         */
        public AlertTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The visibility check makes a finish after the prompt was already dismissed do
            // nothing.
            if (mAlertLinearLayout.getVisibility() == View.VISIBLE) {
                mAlertLinearLayout.startAnimation(getAnimationSet(false));
                mAlertLinearLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Holds the latest timer. Assigning a new one does not cancel an earlier one; each onFinish
     * checks visibility on its own.
     */
    private AlertTime time;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through currentFinish. false is returned for every key, and super is never
        // called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            currentFinish();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused with the screen and resumed in onResume.
        MediaManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaManager.resume();
        // Redraws the rows from the shared list when the screen returns.
        if (ChatMessageAdapter.getInstance(this) != null) {
            ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the media player and drops the EventBus registration made in onCreate.
        MediaManager.release();
        EventBus.getDefault().unregister(this);

        this.finish();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Logged-in users load the next older page. Guests have no history, so the spinner is
        // simply stopped.
        if (mUid != 0) {
            initDatas(false);
        } else {
            if (mSwipyRefreshLayout.isRefreshing()) {
                mSwipyRefreshLayout.setRefreshing(false);
            }
        }

    }
}
