package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.albedex.apps.activity.AdvisoryActivity;
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.activity.FileManagerActivity;
import com.albedex.apps.activity.ImageViewActivity;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.activity.ShoppingGuideActivity;
import com.albedex.apps.activity.UrgeTransActivity;
import com.albedex.apps.bean.ChatMessage;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.cim.client.android.CIMListenerManager;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.common.adapter.ChatMessageAdapter;
import com.albedex.apps.common.record.AudioRecorderButton;
import com.albedex.apps.fragment.HandlingFragment;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.bm.library.PhotoView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.Screen;
import stubs.StandIns;
import stubs.push.PushServer;
import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** Screens start only when the manifest declares them, as on a device, which has a gallery. */
    @Before
    public void declaredScreensOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.app.GalleryActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
    }

    /** The push client, its listeners and the shared chat list are statics that outlive a test's screens. */
    @After
    public void closeScreens() {
        CIMPushManager.stop(app());
        CIMListenerManager.getCIMListeners().clear();
        ChatMessageAdapter.getInstance(app()).getDatas().clear();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A registered user, logged in as the login screen leaves it. */
    private static int login() {
        int uid = Backend.store().addUser("139" + (10000000 + new Random().nextInt(89999999)), "x");
        SharedPrefsUtil.putValue(app(), "uid", uid);
        return uid;
    }

    /** What the system reports as the task's top screen, which the push receiver asks. */
    private static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        task.baseActivity = new ComponentName(app(), HomeActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Screen.idle(100);
        }
        assertTrue(condition.call());
    }

    private static List<ChatMessage> rows() {
        return ChatMessageAdapter.getInstance(app()).getDatas();
    }

    /** The chat as the backend keeps it. */
    private static String history(String query) throws Exception {
        InputStream in = new URL(System.getProperty("server.url") + "/ichat/" + query + "&size=50").openStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static void deliver(String account, String text, int odid) throws Exception {
        assertTrue(PushServer.awaitBound(account, 5000));
        assertTrue(PushServer.deliver(account, new PushServer.Message("0", "0", text, odid)));
    }

    private static void type(Activity chat, int edit, int send, String text) {
        ((EditText) chat.findViewById(edit)).setText(text);
        chat.findViewById(send).performClick();
    }

    private static void faceAndDelete(Activity chat, int faceButton, int edit) {
        chat.findViewById(faceButton).performClick();
        Screen.idle(100);
        AdapterView<?> faces = (AdapterView<?>) chat.findViewById(R.id.advisory_face_gv);
        faces.performItemClick(null, 0, 0);
        faces.performItemClick(null, 1, 1);
        chat.findViewById(R.id.advisory_face_del_btn).performClick();
        assertEquals("[呵呵]", ((EditText) chat.findViewById(edit)).getText().toString());
    }

    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void aGuestGetsATempUidAndTalksWithTheGuideThroughPush() throws Exception {
        HomeActivity home = Screen.open(new Intent(app(), HomeActivity.class));
        home.findViewById(R.id.home_bottom_chat_ll).performClick();
        Intent open = Screen.next(1);
        assertEquals(AdvisoryActivity.class.getName(), open.getComponent().getClassName());
        final AdvisoryActivity chat = Screen.open(open);
        onTop(chat);
        until(() -> SharedPrefsUtil.getValue(chat, "tempUid", "").length() > 0);
        String tempUid = SharedPrefsUtil.getValue(chat, "tempUid", "");

        type(chat, R.id.advisory_send_message_et, R.id.advisory_send_btn, "想注册公司");
        until(() -> history("load_history?sid=" + tempUid).contains("想注册公司"));

        SharedPrefsUtil.putValue(chat, "vibration", true);
        deliver(tempUid, "您好，请问注册在哪个城市？", 0);
        until(() -> rows().size() == 2);
        assertTrue(rows().get(1).isSource());
        assertTrue(Screen.texts(chat).contains("您好，请问注册在哪个城市？"));
        assertEquals(500, shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void aUsersGuideChatLoadsHistoryPullsOlderAndSendsTextFacesImagesAndVoice() throws Exception {
        int uid = login();
        for (int i = 1; i <= 12; i++) {
            Backend.store().addChatAnswer(uid, 0, "答" + i);
        }
        AdvisoryActivity chat = Screen.open(new Intent(app(), AdvisoryActivity.class));
        until(() -> rows().size() == 10);
        assertEquals("答12", rows().get(9).getContent().toString());
        pull(chat.findViewById(R.id.advisory_srl));
        until(() -> rows().size() == 12);
        assertEquals("答1", rows().get(0).getContent().toString());

        type(chat, R.id.advisory_send_message_et, R.id.advisory_send_btn, "你好");
        faceAndDelete(chat, R.id.advisory_face_btn, R.id.advisory_send_message_et);
        chat.findViewById(R.id.advisory_send_btn).performClick();

        // an image from the gallery
        chat.findViewById(R.id.advisory_add_btn).performClick();
        ((AdapterView<?>) chat.findViewById(R.id.advisory_more_gv)).performItemClick(null, 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[64]));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(2, rows().get(14).getMessageType());

        // a voice message: too short a press sends nothing
        chat.findViewById(R.id.advisory_vioce_btn).performClick();
        AudioRecorderButton record = (AudioRecorderButton) chat.findViewById(R.id.advisory_rcd_btn);
        press(record, 100);
        assertEquals(chat.getString(R.string.chat_rcd_too_short), ShadowToast.getTextOfLatestToast());
        press(record, 2000);
        assertEquals(16, rows().size());
        assertEquals(1, rows().get(15).getMessageType());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rows().get(15).getFilePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = (ListView) chat.findViewById(R.id.advisory_lv);
        View voiceRow = list.getAdapter().getView(15, null, list);
        list.performItemClick(voiceRow, 15, 15);
        View playing = voiceRow.findViewById(R.id.list_item_recorder_anim);
        assertTrue(playing.getBackground() instanceof AnimationDrawable);
        Screen.idle(1500);
        assertFalse(playing.getBackground() instanceof AnimationDrawable);
        until(() -> history("load_history?sid=" + uid).contains("[语音]"));
        String sent = history("load_history?sid=" + uid);
        assertTrue(sent.contains("你好") && sent.contains("[呵呵]") && sent.contains("[图片]"));

        // again later: the list holds the last ten from the server, and its image opens full size
        chat = Screen.open(new Intent(app(), AdvisoryActivity.class));
        until(() -> rows().size() == 10);
        list = (ListView) chat.findViewById(R.id.advisory_lv);
        View imageRow = list.getAdapter().getView(8, null, list);
        imageRow.findViewById(R.id.chat_image_iv).performClick();
        Intent view = Screen.next(1);
        assertEquals(rows().get(8).getFilePath(), view.getStringExtra("file"));
        ImageViewActivity image = Screen.open(view);
        assertNotNull(((PhotoView) image.findViewById(R.id.image_pv)).getDrawable());
    }

    /** Holds the record button for the given time, while the microphone fills the file. */
    private static void press(AudioRecorderButton button, long millis) throws Exception {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        OutputStream out = new FileOutputStream((String) field(button, "mFilePath"));
        out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        out.close();
        Screen.idle(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Intent openedBy(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The Handling tab's order list, once loaded. */
    private static ListView handling(HomeActivity home) throws Exception {
        ListView orders = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            orders = f instanceof HandlingFragment ? (ListView) f.getView().findViewById(android.R.id.list) : orders;
        }
        ListView list = orders;
        until(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static ChatActivity orderChat(int odid) {
        return Screen.open(new Intent(app(), ChatActivity.class).putExtra("odid", odid).putExtra("pid", 1)
                .putExtra("osn", Backend.store().osn(odid)).putExtra("name", "公司注册代办"));
    }

    @Test
    public void anOrderChatLoadsItsHistorySendsAndItsMoreGridOpensThePickerAppealFilesAndUrging() throws Exception {
        int uid = login();
        int odid = Backend.store().addOrder(uid, 1, 3);
        Backend.store().addChatAnswer(uid, odid, "请补充材料");
        ListView orders = handling(Screen.open(new Intent(app(), HomeActivity.class)));
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.handling_mrl).performClick();
        ChatActivity chat = Screen.open(Screen.next(1));
        assertEquals(odid, chat.getIntent().getIntExtra("odid", 0));
        onTop(chat);
        until(() -> rows().size() == 1);
        type(chat, R.id.chat_send_message_et, R.id.chat_send_btn, "已上传");
        faceAndDelete(chat, R.id.chat_face_btn, R.id.chat_send_message_et);
        chat.findViewById(R.id.chat_send_btn).performClick();
        until(() -> history("load_history_o?odid=" + odid).contains("[呵呵]"));
        assertTrue(history("load_history_o?odid=" + odid).contains("已上传"));

        deliver(String.valueOf(uid), "材料已收到", odid);
        until(() -> rows().size() == 4);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_message_ll).getVisibility());

        chat.findViewById(R.id.chat_add_btn).performClick();
        AdapterView<?> more = (AdapterView<?>) chat.findViewById(R.id.chat_more_gv);
        more.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        Class<?>[] screens = {AppealActivity.class, FileManagerActivity.class, UrgeTransActivity.class};
        for (int i = 0; i < 3; i++) {
            more.performItemClick(null, i + 2, i + 2);
            Intent next = shadowOf(chat).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(odid, next.getIntExtra("odid", 0));
        }
    }

    @Test
    public void withTheChatClosedHomeRaisesBadgesMovesTheOrderUpAndItsNotificationOpensTheRightChat() throws Exception {
        int uid = login();
        Backend.store().addOrder(uid, 1, 3);
        Backend.store().addOrder(uid, 2, 3);
        HomeActivity home = Screen.open(new Intent(app(), HomeActivity.class));
        onTop(home);
        ListView orders = handling(home);
        until(() -> orders.getAdapter().getCount() == 2);
        int lower = ((OrderInfoBean) orders.getAdapter().getItem(1)).getOdid();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);

        deliver(String.valueOf(uid), "已受理", lower);
        until(() -> ((OrderInfoBean) orders.getAdapter().getItem(0)).getOdid() == lower);
        Intent chat = openedBy(shadowOf(notifications).getAllNotifications().get(0));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(lower, chat.getIntExtra("odid", 0));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        SharedPrefsUtil.putValue(home, "voice", true);
        SharedPrefsUtil.putValue(home, "vibration", true);
        deliver(String.valueOf(uid), "有什么可以帮您？", 0);
        until(() -> AdvisoryActivity.class.getName().equals(
                openedBy(shadowOf(notifications).getAllNotifications().get(0)).getComponent().getClassName()));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        java.util.Map<?, ?> badges = (java.util.Map<?, ?>) field(home, "badgeViewMap");
        assertEquals("1", ((android.widget.TextView) badges.get("order")).getText().toString());
        assertEquals("1", ((android.widget.TextView) badges.get("chat")).getText().toString());
    }

    @Test
    public void aSecondLoginElsewhereLogsTheOpenOrderChatOut() throws Exception {
        int uid = login();
        Screen.open(new Intent(app(), HomeActivity.class));
        ChatActivity chat = orderChat(Backend.store().addOrder(uid, 1, 3));
        onTop(chat);
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));
        Socket elsewhere = new Socket("127.0.0.1", PushServer.port());
        try {
            elsewhere.getOutputStream().write(("{\"key\":\"client_bind\",\"account\":\"" + uid + "\"}\n").getBytes("UTF-8"));
            Intent next = Screen.next(5);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("你被迫下线!", ShadowToast.getTextOfLatestToast());
            assertEquals(0, SharedPrefsUtil.getValue(chat, "uid", -1));
            assertTrue(chat.isFinishing());
        } finally {
            elsewhere.close();
        }
    }

    @Test
    public void shoppingGuideHasNoOpenerButRunsTheGuideChatWhenStartedByName() throws Exception {
        final ShoppingGuideActivity chat = Screen.open(new Intent(app(), ShoppingGuideActivity.class));
        until(() -> SharedPrefsUtil.getValue(chat, "tempUid", "").length() > 0);
        String tempUid = SharedPrefsUtil.getValue(chat, "tempUid", "");
        assertTrue(PushServer.awaitBound(tempUid, 5000));
        type(chat, R.id.advisory_send_message_et, R.id.advisory_send_btn, "想咨询商标");
        until(() -> history("load_history?sid=" + tempUid).contains("想咨询商标"));
        assertEquals(1, rows().size());
    }
}
