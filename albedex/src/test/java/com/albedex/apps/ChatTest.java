/*
 * Exercises the chat screens end to end: a guest's guide chat, a logged-in user's guide chat with
 * history paging and text, face, image and voice messages, order chats and their more-grid, home
 * badges and notifications for replies, a forced logout when the account binds elsewhere, failed
 * history loads, and viewing a downsampled photo. Outgoing messages reach the Backend server, and
 * history() reads them back over HTTP. Incoming ones come through PushServer.deliver, which first
 * needs the account bound. The chat rows live in the ChatMessageAdapter singleton, and the push
 * client and its listeners are static, so the @After step stops push and clears both before the
 * next test. Most steps wait with until(), which idles between checks.
 */
package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.fragment.HandlingFragment;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.bm.library.PhotoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /** Only screens the manifest declares start, as on a device, which has a gallery. */
    @Before
    public void device() {
        // Starting a screen that cannot be resolved fails the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
    }

    /** Push client, listeners and chat list are statics that outlive a test's screens; the push thread's last broadcast lands before the test ends. */
    @After
    public void closeScreens() throws InterruptedException {
        // Push is stopped first so its thread winds down; each thread named cim-push then gets up
        // to 5 s to finish.
        CIMPushManager.stop(app());
        for (Thread push : Thread.getAllStackTraces().keySet()) {
            if (push.getName().equals("cim-push")) {
                push.join(5000);
            }
        }
        // Without these clears the next test would start with leftover listeners and rows, and
        // counts such as rows().size() == 10 would be off.
        CIMListenerManager.getCIMListeners().clear();
        rows().clear();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int login() {
        // nextInt(89999999) keeps the suffix between 10000000 and 99999998, so the name is 139
        // plus eight digits; the new uid goes under the uid key, which the forced-logout test
        // later sees reset.
        int uid = Backend.store().addUser("139" + (10000000 + new Random().nextInt(89999999)), "x");
        SharedPrefsUtil.putValue(app(), "uid", uid);
        return uid;
    }

    /** The screen the system reports on top; the push receiver asks for it. */
    private static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = activity.getComponentName();
        // The task list holds exactly this one task; an empty list, as set in
        // repliesThatNoOpenChatShowsAreNotified, means no screen is on top.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Up to 100 polls of 100 ms, about 10 s, followed by one final checked call.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Screen.idle(100);
        }
        assertTrue(condition.call());
    }

    private static List<ChatMessage> rows() {
        // The adapter is a singleton shared by the chat screens opened in these tests, so row
        // counts and contents are read from its list.
        return ChatMessageAdapter.getInstance(app()).getDatas();
    }

    /** The chat as the backend keeps it. */
    private static String history(String query) throws Exception {
        // query must already carry its first parameter after ?, since &size=50 is appended; the \A
        // delimiter reads the whole response as one string.
        return new Scanner(new URL(System.getProperty("server.url") + "/ichat/" + query + "&size=50").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
    }

    private static void deliver(Object account, String text, int odid) throws Exception {
        // Delivery needs the account bound to the push server, so this waits up to 5 s for the
        // bind; odid 0 addresses the guide chat and a non-zero odid an order chat, as the
        // notification tests show.
        assertTrue(PushServer.awaitBound(String.valueOf(account), 5000));
        assertTrue(PushServer.deliver(String.valueOf(account), new PushServer.Message("0", "0", text, odid)));
    }

    private static void type(Activity chat, int edit, int send, String text) {
        ((EditText) chat.findViewById(edit)).setText(text);
        chat.findViewById(send).performClick();
    }

    /** A guest's guide chat: a tempUid, push bound to it, and a text that reaches the backend. */
    private static String guestChat(Activity chat, String text) throws Exception {
        // The tempUid shows up in prefs only after the screen has obtained it, so it is polled
        // until non-empty.
        until(() -> SharedPrefsUtil.getValue(chat, "tempUid", "").length() > 0);
        String tempUid = SharedPrefsUtil.getValue(chat, "tempUid", "");
        assertTrue(PushServer.awaitBound(tempUid, 5000));
        type(chat, R.id.advisory_send_message_et, R.id.advisory_send_btn, text);
        // The text counts as sent only once the backend's history for the tempUid contains it.
        until(() -> history("load_history?sid=" + tempUid).contains(text));
        return tempUid;
    }

    private static void faceAndDelete(Activity chat, int faceButton, int edit) {
        // Both chat screens use the same face-panel ids. Face 0 and then face 1 are added, and one
        // delete removes the whole last face token, leaving only face 0's text.
        chat.findViewById(faceButton).performClick();
        Screen.idle(100);
        AdapterView<?> faces = (AdapterView<?>) chat.findViewById(R.id.advisory_face_gv);
        faces.performItemClick(null, 0, 0);
        faces.performItemClick(null, 1, 1);
        chat.findViewById(R.id.advisory_face_del_btn).performClick();
        assertEquals("[呵呵]", ((EditText) chat.findViewById(edit)).getText().toString());
    }

    private static void touch(View view, long millis, int... actionsAndY) {
        for (int i = 0; i < actionsAndY.length; i += 2) {
            // Idles before every event, so millis is the gap before each one, including the first;
            // events go straight to onTouchEvent, skipping dispatch and any interception, at x 10
            // with event time 0.
            Screen.idle(millis);
            view.onTouchEvent(MotionEvent.obtain(0, 0, actionsAndY[i], 10, actionsAndY[i + 1], 0));
        }
    }

    /** Holds the record button, while the microphone fills the file. */
    private static void record(AudioRecorderButton button, long millis) throws Exception {
        touch(button, 0, MotionEvent.ACTION_DOWN, 1);
        // The private path is read after the press, once the button has picked its output file; 8
        // bytes are written so the file is not empty.
        try (FileOutputStream mic = new FileOutputStream((String) field(button, "mFilePath"))) {
            mic.write(new byte[8]);
        }
        // millis is how long the button is held before release.
        touch(button, millis, MotionEvent.ACTION_UP, 1);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ListView handlingOrders(HomeActivity home) throws Exception {
        ListView orders = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Keeps the list of the last HandlingFragment found; if none is attached, orders stays
            // null and the wait below throws.
            orders = f instanceof HandlingFragment ? (ListView) f.getView().findViewById(android.R.id.list) : orders;
        }
        ListView list = orders;
        // Waits until the handling list holds at least one order.
        until(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void aGuestGetsATempUidAndTalksWithTheGuideThroughPush() throws Exception {
        HomeActivity home = Screen.open(new Intent(app(), HomeActivity.class));
        // The bottom chat tab on home starts the guide chat, which is then opened.
        home.findViewById(R.id.home_bottom_chat_ll).performClick();
        AdvisoryActivity chat = Screen.open(Screen.next(1));
        onTop(chat);
        String tempUid = guestChat(chat, "想注册公司");
        // Turned on before the reply arrives, so the reply vibrates for 500 ms.
        SharedPrefsUtil.putValue(chat, "vibration", true);
        deliver(tempUid, "您好，请问在哪个城市？", 0);
        // Row 0 is the guest's own text and row 1 is the delivered reply, flagged by isSource.
        until(() -> rows().size() == 2);
        assertTrue(rows().get(1).isSource());
        assertTrue(Screen.texts(chat).contains("您好，请问在哪个城市？"));
        assertEquals(500, shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void aUsersGuideChatLoadsHistoryPullsOlderAndSendsTextFacesImagesAndVoice() throws Exception {
        int uid = login();
        // Twelve answers are on the backend. The first load shows the last 10 in order, so 答12 is
        // row 9.
        for (int i = 1; i <= 12; i++) {
            Backend.store().addChatAnswer(uid, 0, "答" + i);
        }
        AdvisoryActivity chat = Screen.open(new Intent(app(), AdvisoryActivity.class));
        until(() -> rows().size() == 10);
        assertEquals("答12", rows().get(9).getContent().toString());
        // A 590 px downward drag on the refresh layout loads the 2 older answers, which puts 答1 at
        // row 0.
        touch(chat.findViewById(R.id.advisory_srl), 0, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_MOVE, 600, MotionEvent.ACTION_UP, 600);
        until(() -> rows().size() == 12);
        assertEquals("答1", rows().get(0).getContent().toString());

        // From 12 rows, the text lands at 12, the face message at 13, the image at 14 and the
        // voice note at 15, for 16 in all.
        type(chat, R.id.advisory_send_message_et, R.id.advisory_send_btn, "你好");
        faceAndDelete(chat, R.id.advisory_face_btn, R.id.advisory_send_message_et);
        // Sends the text that faceAndDelete left in the field.
        chat.findViewById(R.id.advisory_send_btn).performClick();

        chat.findViewById(R.id.advisory_add_btn).performClick();
        ((AdapterView<?>) chat.findViewById(R.id.advisory_more_gv)).performItemClick(null, 0, 0);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked URI resolves to 64 bytes, and the picker's result is handed back as a chosen
        // image.
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[64]));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        // The image row at index 14 carries message type 2.
        assertEquals(2, rows().get(14).getMessageType());

        chat.findViewById(R.id.advisory_vioce_btn).performClick();
        AudioRecorderButton recorder = (AudioRecorderButton) chat.findViewById(R.id.advisory_rcd_btn);
        // The permission request starts an activity the manifest does not declare, so activity
        // checks are off while permission is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // the system's permission dialog
        // A press and release without permission only requests RECORD_AUDIO.
        touch(recorder, 0, MotionEvent.ACTION_DOWN, 1, MotionEvent.ACTION_UP, 1);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Held for 100 ms the recording is too short, so only a toast appears; held for 2000 ms it
        // adds the voice row at 15.
        record(recorder, 100);
        assertEquals(chat.getString(R.string.chat_rcd_too_short), ShadowToast.getTextOfLatestToast());
        record(recorder, 2000);
        assertEquals(16, rows().size());
        // Gives the recorded file a 1000 ms duration. Clicking the row starts the animation, and
        // 1.5 s later it is gone because playback has ended.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rows().get(15).getFilePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = (ListView) chat.findViewById(R.id.advisory_lv);
        View voice = list.getAdapter().getView(15, null, list);
        list.performItemClick(voice, 15, 15);
        View playing = voice.findViewById(R.id.list_item_recorder_anim);
        assertTrue(playing.getBackground() instanceof AnimationDrawable);
        Screen.idle(1500);
        assertFalse(playing.getBackground() instanceof AnimationDrawable);
        // The voice note is checked on the backend first; once it is there, the text, face and
        // image are checked too.
        until(() -> history("load_history?sid=" + uid).contains("[语音]"));
        String sent = history("load_history?sid=" + uid);
        assertTrue(sent.contains("你好") && sent.contains("[呵呵]") && sent.contains("[图片]"));

        // again later: the last ten from the server, and the image opens full size
        chat = Screen.open(new Intent(app(), AdvisoryActivity.class));
        until(() -> rows().size() == 10);
        list = (ListView) chat.findViewById(R.id.advisory_lv);
        // Tapping the image starts the viewer with the row's file path, and the viewer must show a
        // drawable.
        list.getAdapter().getView(8, null, list).findViewById(R.id.chat_image_iv).performClick();
        Intent view = Screen.next(1);
        assertEquals(rows().get(8).getFilePath(), view.getStringExtra("file"));
        ImageViewActivity image = Screen.open(view);
        assertNotNull(((PhotoView) image.findViewById(R.id.image_pv)).getDrawable());
    }

    @Test
    public void anOrderChatLoadsItsHistorySendsAndItsMoreGridOpensThePickerAppealFilesAndUrging() throws Exception {
        int uid = login();
        int odid = Backend.store().addOrder(uid, 1, 3);
        Backend.store().addChatAnswer(uid, odid, "请补充材料");
        // Row 0 of the handling list opens the order chat for the new order.
        ListView orders = handlingOrders(Screen.open(new Intent(app(), HomeActivity.class)));
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.handling_mrl).performClick();
        ChatActivity chat = Screen.open(Screen.next(1));
        onTop(chat);
        // At first only the backend's single answer is loaded.
        until(() -> rows().size() == 1);
        // The text and the face message bring the rows to 3, and the delivered reply makes 4.
        type(chat, R.id.chat_send_message_et, R.id.chat_send_btn, "已上传");
        faceAndDelete(chat, R.id.chat_face_btn, R.id.chat_send_message_et);
        chat.findViewById(R.id.chat_send_btn).performClick();
        until(() -> history("load_history_o?odid=" + odid).contains("[呵呵]"));
        assertTrue(history("load_history_o?odid=" + odid).contains("已上传"));

        deliver(uid, "材料已收到", odid);
        until(() -> rows().size() == 4);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_message_ll).getVisibility());

        chat.findViewById(R.id.chat_add_btn).performClick();
        AdapterView<?> more = (AdapterView<?>) chat.findViewById(R.id.chat_more_gv);
        // Item 0 starts the picker for a result; items 2, 3 and 4 start the appeal, file manager
        // and urging screens, each with the order's odid.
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
        ListView orders = handlingOrders(home);
        until(() -> orders.getAdapter().getCount() == 2);
        // The order in position 1; a reply for it must move it up to position 0.
        int lower = ((OrderInfoBean) orders.getAdapter().getItem(1)).getOdid();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
        // Reads the intent saved in the first posted notification's content PendingIntent, which
        // is the screen a tap on it would open.
        Callable<Intent> opened = () -> shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        deliver(uid, "已受理", lower);
        until(() -> ((OrderInfoBean) orders.getAdapter().getItem(0)).getOdid() == lower);
        assertEquals(ChatActivity.class.getName(), opened.call().getComponent().getClassName());
        assertEquals(lower, opened.call().getIntExtra("odid", 0));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertTrue(shadowOf(shown.contentIntent).isImmutable()); // Android 12 refuses one that is neither
        // No vibration preference is set yet, so the reply does not vibrate.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        SharedPrefsUtil.putValue(home, "voice", true);
        SharedPrefsUtil.putValue(home, "vibration", true);
        // A reply with odid 0 belongs to the guide chat, so its notification opens
        // AdvisoryActivity and, with vibration on, vibrates for 500 ms.
        deliver(uid, "有什么可以帮您？", 0);
        until(() -> AdvisoryActivity.class.getName().equals(opened.call().getComponent().getClassName()));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        // Home keeps its badge views in a private map that is read by reflection; the order and
        // chat badges must each show 1.
        Map<?, ?> badges = (Map<?, ?>) field(home, "badgeViewMap");
        assertEquals("1", ((TextView) badges.get("order")).getText().toString());
        assertEquals("1", ((TextView) badges.get("chat")).getText().toString());
    }

    @Test
    public void aSecondLoginElsewhereLogsTheOpenOrderChatOut() throws Exception {
        int uid = login();
        Screen.open(new Intent(app(), HomeActivity.class));
        ChatActivity chat = Screen.open(new Intent(app(), ChatActivity.class).putExtra("odid", Backend.store().addOrder(uid, 1, 3)));
        onTop(chat);
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));
        // A second client binds the same account over a raw socket with a single JSON line, while
        // the app's own bind is live; the socket stays open through the checks.
        try (Socket elsewhere = new Socket("127.0.0.1", PushServer.port())) {
            elsewhere.getOutputStream().write(("{\"key\":\"client_bind\",\"account\":\"" + uid + "\"}\n").getBytes("UTF-8"));
            // Within Screen.next(5) the app must start login, toast that it was forced offline,
            // reset uid to 0 and finish the chat.
            assertEquals(LoginActivity.class.getName(), Screen.next(5).getComponent().getClassName());
            assertEquals("你被迫下线!", ShadowToast.getTextOfLatestToast());
            assertEquals(0, SharedPrefsUtil.getValue(chat, "uid", -1));
            assertTrue(chat.isFinishing());
        }
    }

    @Test
    public void repliesThatNoOpenChatShowsAreNotified() throws Exception {
        int uid = login();
        int first = Backend.store().addOrder(uid, 1, 3);
        int second = Backend.store().addOrder(uid, 2, 3);
        Screen.open(new Intent(app(), HomeActivity.class));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Yields 0 when nothing has been notified, otherwise the odid that the first notification
        // would open.
        Callable<Integer> notified = () -> shadowOf(notifications).getAllNotifications().isEmpty() ? 0
                : shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("odid", 0);

        // With no task on top, no chat counts as showing, so the first reply must become a
        // notification.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        deliver(uid, "材料已收到", first);
        until(() -> notified.call() == first);

        // The chat for the first order is on top, yet a reply for the second order is still
        // notified and adds no row to it.
        onTop(Screen.open(new Intent(app(), ChatActivity.class).putExtra("odid", first)));
        deliver(uid, "已受理", second);
        until(() -> notified.call() == second);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aChatOpenedAfterAnotherShowsItsOwnHistoryOnce() throws Exception {
        int uid = login();
        Backend.store().addChatAnswer(uid, 0, "您好");
        int odid = Backend.store().addOrder(uid, 1, 3);
        Backend.store().addChatAnswer(uid, odid, "请补充材料");
        // Both guide screens load the single guide answer; the second, opened after the first is
        // destroyed, must not add it again to the shared rows, so the count stays 1.
        for (Class<? extends Activity> guide : Arrays.asList(AdvisoryActivity.class, ShoppingGuideActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(guide, new Intent(app(), guide)).setup();
            View loading = controller.get().findViewById(R.id.advisory_loading_ll);
            until(() -> loading.getVisibility() == View.GONE && !rows().isEmpty());
            assertEquals(1, rows().size());
            controller.pause().stop().destroy();
        }
        // The order chat then shows only its own answer, not the guide's.
        Screen.open(new Intent(app(), ChatActivity.class).putExtra("odid", odid));
        until(() -> rows().size() == 1 && "请补充材料".equals(rows().get(0).getContent().toString()));
    }

    @Test
    public void failedHistoryLoadsStopTheirSpinnersAndClosedChatsLeaveTheEventBus() throws Exception {
        login();
        int port = Backend.port();
        Backend.stop();
        try {
            // Each entry holds the screen class, its loading view id and its pull-to-refresh id;
            // odid 1 is passed to all three screens.
            Object[][] screens = {{AdvisoryActivity.class, R.id.advisory_loading_ll, R.id.advisory_srl},
                    {ShoppingGuideActivity.class, R.id.advisory_loading_ll, R.id.advisory_srl},
                    {ChatActivity.class, R.id.chat_loading_ll, R.id.chat_srl}};
            for (Object[] screen : screens) {
                // Reset so that the toast checked below is this screen's own.
                ShadowToast.reset();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen[0],
                        new Intent(app(), (Class<?>) screen[0]).putExtra("odid", 1)).setup();
                Activity chat = controller.get();
                until(() -> chat.findViewById((Integer) screen[1]).getVisibility() == View.GONE);
                assertEquals(chat.getString(R.string.login_http_error), ShadowToast.getTextOfLatestToast());
                SwipyRefreshLayout pull = (SwipyRefreshLayout) chat.findViewById((Integer) screen[2]);
                // A 590 px pull starts refreshing, and with the backend down it must stop on its
                // own.
                touch(pull, 0, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_MOVE, 600, MotionEvent.ACTION_UP, 600);
                assertTrue(pull.isRefreshing());
                until(() -> !pull.isRefreshing());
                controller.pause().stop().destroy();
                // Once destroyed, the screen must no longer be registered on the default EventBus.
                assertFalse(EventBus.getDefault().isRegistered(chat));
            }
        } finally {
            Backend.start(port);
        }
    }

    @Test
    public void aLargePhotoOpensDownsampledToTheScreen() throws Exception {
        File photo = new File(app().getCacheDir(), "photo.png");
        // A 4000 by 3000 PNG written to the cache directory.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", photo);
        ImageViewActivity image = Screen.open(new Intent(app(), ImageViewActivity.class).putExtra("file", photo.getPath()));
        Bitmap shown = ((BitmapDrawable) ((PhotoView) image.findViewById(R.id.image_pv)).getDrawable()).getBitmap();
        DisplayMetrics screen = image.getResources().getDisplayMetrics();
        // The shown bitmap must be under twice the screen size in each dimension, so the photo is
        // not decoded at full size.
        assertTrue(shown.getWidth() < 2 * screen.widthPixels && shown.getHeight() < 2 * screen.heightPixels);
    }
}
