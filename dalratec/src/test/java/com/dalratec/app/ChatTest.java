package com.dalratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratec.app.activity.AdvisoryActivity;
import com.dalratec.app.activity.ChatActivity;
import com.dalratec.app.activity.EditAppealActivity;
import com.dalratec.app.activity.FileManageActivity;
import com.dalratec.app.activity.FirstAdvisoryActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.LoginActivity;
import com.dalratec.app.activity.UrgeTransactionActivity;
import com.dalratec.app.adapter.AdvisoryMsgViewAdapter;
import com.dalratec.app.adapter.ChatMsgViewAdapter;
import com.dalratec.app.cim.client.android.CIMListenerManager;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.DateUtil;
import com.dalratec.app.common.ui.ImageActivity;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.FileEntity;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.GlobalApplication;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import stubs.Screen;
import stubs.StandIns;
import stubs.push.PushServer;
import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the shadows of every MediaPlayer created during the test, in creation order; the
     * create listener set in login fills it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private int uid;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** A fresh process with a user logged in as the app's login leaves it; the device plays any sound. */
    @Before
    public void login() throws Exception {
        // Static listeners and adapter singletons survive between tests in one process, so they
        // are dropped before each one.
        CIMListenerManager.getCIMListeners().clear();
        AdvisoryMsgViewAdapter.destroy();
        ChatMsgViewAdapter.destroy();
        // nextInt(90000000) plus 10000000 always has eight digits, so the number has 11. For
        // example, 5 gives 13910000005.
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        // Here the password is stored as given, with no CipherUtil step.
        uid = Backend.store().addUser(phone, "pw");
        MUserinfo user = new MUserinfo();
        user.setId(uid);
        user.setAccount(phone);
        user.setPassword("pw");
        // The account is saved in the "account" preferences, as the login leaves it.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("account", phone).commit();
        GlobalApplication.getInstance().setUser(user);
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));
        // Each source reports a 1000 ms duration and no preparation delay, so a clip ends after a
        // second of idling.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void aQuestionOpensTheChatWhichSendsItAndTheHistoryButtonReopensIt() throws Exception {
        FirstAdvisoryActivity first = Screen.open(new Intent(app, FirstAdvisoryActivity.class));
        Screen.idle(500);
        // Before any chat exists the history button is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.first_chat_btn_back).getVisibility());
        ((EditText) first.findViewById(R.id.first_chat_et_question)).setText("合同纠纷怎么办");
        first.findViewById(R.id.first_chat_btn_question).performClick();
        Intent ask = Screen.next(1);
        assertEquals(AdvisoryActivity.class.getName(), ask.getComponent().getClassName());
        AdvisoryActivity chat = Screen.open(ask);
        // The question reaches the backend's consultation history, sent by the chat screen itself.
        assertTrue(until(() -> history("load_history?sid=" + uid).contains("合同纠纷怎么办")));
        chat.findViewById(R.id.advisory_btn_back).performClick();

        first = Screen.open(new Intent(app, FirstAdvisoryActivity.class));
        View history = first.findViewById(R.id.first_chat_btn_back);
        // After the chat the history button appears. Its intent carries the "return" extra, and
        // the reopened chat lists the earlier question.
        assertTrue(until(() -> history.getVisibility() == View.VISIBLE));
        history.performClick();
        Intent again = Screen.next(3);
        assertEquals("return", again.getStringExtra("return"));
        chat = Screen.open(again);
        assertTrue(Screen.texts(layout(chat)).contains("合同纠纷怎么办"));
    }

    @Test
    public void theConsultationChatSendsTextImageAndVoiceLoadsOlderRowsAndOpensThem() throws Exception {
        // Twelve older answers are stored, so a pull has ten rows to add.
        for (int i = 0; i < 12; i++) {
            Backend.store().addChatAnswer(uid, 0, "旧消息" + i);
        }
        AdvisoryActivity chat = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        ((EditText) chat.findViewById(R.id.advisory_sendmessage_et)).setText("你好");
        chat.findViewById(R.id.advisory_send_btn).performClick();
        assertTrue(until(() -> history("load_history?sid=" + uid).contains("你好")));

        ((GridView) chat.findViewById(R.id.advisory_more_gv)).performItemClick(null, 0, 0);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI reads as a 64x48 JPEG, so the app can decode the picture and send it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(64, 48)));
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(until(() -> history("load_history?sid=" + uid).contains("[图片]")));

        chat.findViewById(R.id.advisory_voice_btn).performClick();
        int[] at = new int[2];
        // The press lands one pixel inside the record button's top-left corner, in window
        // coordinates.
        layout(chat).findViewById(R.id.advisory_rcd_btn).getLocationInWindow(at);
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        // voiceName is private. It names the file the recording goes to, so the test writes that
        // file itself.
        Field name = AdvisoryActivity.class.getDeclaredField("voiceName");
        name.setAccessible(true);
        String voice = CommonTools.getVoicePath(app) + name.get(chat);
        try (OutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0, 0}); // what the microphone recorded
        }
        // A 1100 ms hold is long enough to send. The 500 ms hold below is too short: it shows the
        // hint and adds no row.
        Screen.idle(1100);
        chat.onTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        assertTrue(until(() -> history("load_history?sid=" + uid).contains("[语音]")));
        int rows = AdvisoryMsgViewAdapter.getInstance(chat).getCount();
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        Screen.idle(500);
        chat.onTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());
        assertEquals(rows, AdvisoryMsgViewAdapter.getInstance(chat).getCount());

        AdvisoryMsgViewAdapter adapter = AdvisoryMsgViewAdapter.getInstance(chat);
        // A pull must add ten older rows.
        chat.onRefresh();
        assertTrue(until(() -> adapter.getCount() == rows + 10));

        ListView list = layout(chat).findViewById(R.id.advisory_listview);
        int last = adapter.getCount() - 1;
        // Selecting the last row and laying out again makes it a visible child that row() can
        // find.
        list.setSelection(last);
        layout(chat);
        // The last row is the voice clip, and tapping it starts a player on the voice file. The
        // row above it is the image, which opens ImageActivity showing a drawable.
        row(list, last).performClick();
        assertTrue(players.stream().anyMatch(p -> DataSource.toDataSource(voice).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED));
        row(list, last - 1).performClick();
        ImageActivity shown = Screen.open(Screen.next(1));
        assertNotNull(((ImageView) shown.findViewById(R.id.blend_dialog_image)).getDrawable());
    }

    @Test
    public void theOrderChatSendsWithItsOrderAndLocationAndItsMenuOpensTheOrderScreens() throws Exception {
        int odid = Backend.store().addOrder(uid, 3, 3);
        ChatActivity chat = Screen.open(orderChat(odid));
        // The title comes from the proName extra.
        assertEquals("合同审查", ((TextView) chat.findViewById(R.id.chat_head_title_tv)).getText().toString());
        ((EditText) chat.findViewById(R.id.chat_sendmessage_et)).setText("进展如何");
        chat.findViewById(R.id.chat_send_btn).performClick();
        assertTrue(until(() -> history("load_history_o?odid=" + odid).contains("进展如何")));

        // Sets a last-known GPS fix; grid item 2 sends it as a location message with both
        // coordinates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ((GridView) chat.findViewById(R.id.chat_more_gv)).performItemClick(null, 2, 2);
        assertTrue(until(() -> history("load_history_o?odid=" + odid).contains("位置:31.25,121.5")));

        // Menu ids and the screens they open are paired by index. Each start must carry the
        // order's odid.
        int[] menu = {R.id.chat_top_right_dialog_edit_appeal, R.id.chat_top_right_dialog_file, R.id.chat_top_right_dialog_urge_transaction};
        Class<?>[] screens = {EditAppealActivity.class, FileManageActivity.class, UrgeTransactionActivity.class};
        for (int i = 0; i < menu.length; i++) {
            chat.findViewById(R.id.chat_head_more_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(menu[i]).performClick();
            Intent opened = Screen.next(1);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(odid, opened.getIntExtra("odid", 0));
        }
    }

    @Test
    public void aPushedMessageJoinsItsOpenChatOrShowsANotificationThatOpensIt() throws Exception {
        int odid = Backend.store().addOrder(uid, 3, 3);
        ChatActivity chat = Screen.open(orderChat(odid));
        // Reports ChatActivity on top, as the device would while this chat is open.
        top(ChatActivity.class);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With these stored values the first reply plays no sound and vibrates. With the values
        // swapped below, the second reply plays a sound and does not vibrate.
        switches(1, 0);
        // The player count before delivery, used to show that no player is made.
        int made = players.size();
        deliver("0", "第一条回复", odid);
        assertTrue(until(() -> Screen.texts(layout(chat)).contains("第一条回复")));
        assertEquals(made, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());
        switches(0, 1);
        Screen.idle(300);
        deliver("0", "第二条回复", odid);
        assertTrue(until(() -> Screen.texts(layout(chat)).contains("第二条回复")));
        assertTrue(players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(!shadowOf(vibrator).isVibrating());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A consultation reply arriving while the order chat is on top becomes a notification that
        // opens AdvisoryActivity.
        deliver("0", "咨询的回复", 0);
        assertTrue(until(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AdvisoryActivity.class.getName(), opens.getComponent().getClassName());
        // With home on top, an order reply's notification carries its odid.
        top(HomeActivity.class);
        deliver("0", "订单的回复", odid);
        assertTrue(until(() -> shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getIntExtra("odid", 0) == odid));

        // After a message of type 999, the first notification still shows the order reply's text.
        deliver("999", "下线", 0);
        Screen.idle(500);
        assertEquals("订单的回复", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Home's chat tab shows the unread hint drawable.
        HomeActivity home = Screen.open(new Intent(app, HomeActivity.class));
        Drawable badge = ((TextView) home.findViewById(R.id.home_tab_chat)).getCompoundDrawables()[1];
        assertEquals(R.drawable.home_tab_message_hint, shadowOf(badge).getCreatedFromResId());
    }

    @Test
    public void aSecondLoginElsewhereLogsTheOpenChatOut() throws Exception {
        AdvisoryActivity chat = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        top(AdvisoryActivity.class);
        deliver("0", "咨询的回复", 0);
        assertTrue(until(() -> Screen.texts(layout(chat)).contains("咨询的回复")));
        // A second client binds the same account on the push port. The open chat must then send
        // the user to the login screen.
        try (Socket elsewhere = new Socket("127.0.0.1", PushServer.port())) {
            elsewhere.getOutputStream().write(("{\"key\":\"client_bind\",\"account\":\"" + uid + "\"}\n").getBytes("UTF-8"));
            Intent login = Screen.next(5);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        }
        // The user sees the forced-offline toast, and the chat finishes.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("你被迫下线!", toast.getText().toString());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void chatImagesThatCannotBeShownAndBracketedTextsWithoutALinkShowWithoutCrashing() throws Exception {
        // Invalid bytes now fail to decode, as they would with a device's decoder.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder
        new File(CommonTools.getImagePath(app)).mkdirs();
        // These three bytes are not an image, while missing.jpg has no file at all.
        Files.write(new File(CommonTools.getImagePath(app), "partial.jpg").toPath(), new byte[] {1, 2, 3});
        AdvisoryActivity advisory = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        top(AdvisoryActivity.class);
        image("partial.jpg", 0);
        image("missing.jpg", 0);
        ListView list = advisory.findViewById(R.id.advisory_listview);
        assertTrue(until(() -> layout(advisory) != null && list.getChildCount() == 2));
        // The row for the missing file shows the bad-picture drawable; the undecodable one has no
        // right drawable.
        assertTrue(until(() -> shows(row(list, 1), R.drawable.friends_sends_pictures_bad)));
        assertEquals(null, row(list, 0).getCompoundDrawables()[2]);

        int odid = Backend.store().addOrder(uid, 3, 3);
        ChatActivity chat = Screen.open(orderChat(odid));
        top(ChatActivity.class);
        // Texts with unmatched or odd brackets must show as typed, and tapping their rows must not
        // finish the chat.
        deliver("0", "价格]另见[附件:说明", odid);
        deliver("0", "请看[2,5:合同]", odid);
        image("partial.jpg", odid);
        image("missing.jpg", odid);
        ListView rows = chat.findViewById(R.id.chat_listview);
        assertTrue(until(() -> layout(chat) != null && rows.getChildCount() == 4));
        assertTrue(Screen.texts(chat).containsAll(Arrays.asList("价格]另见[附件:说明", "请看[2,5:合同]")));
        row(rows, 0).performClick();
        row(rows, 1).performClick();
        assertTrue(!chat.isFinishing());
        assertTrue(until(() -> shows(row(rows, 3), R.drawable.friends_sends_pictures_bad)));
        assertEquals(null, row(rows, 2).getCompoundDrawables()[2]);
    }

    @Test
    public void voiceClipsLeaveNoProximityListenerNorEarpieceModeAndLeavingAChatReleasesItsPlayer() throws Exception {
        // A proximity sensor with range 5 lets the chat register a listener; the reading of 0 used
        // below lies inside that range.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);

        AdvisoryActivity advisory = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        ShadowMediaPlayer player = playClips(advisory, AdvisoryMsgViewAdapter.getInstance(advisory),
                AdvisoryMsgViewAdapter.getInstance(advisory).getColl(), R.id.advisory_listview, proximity);
        advisory.findViewById(R.id.advisory_btn_back).performClick();
        // Leaving by the back button releases the player, which the END state shows.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        Screen.idle(1100); // the clip's time runs out

        ChatActivity chat = Screen.open(orderChat(Backend.store().addOrder(uid, 3, 3)));
        player = playClips(chat, ChatMsgViewAdapter.getInstance(chat), ChatMsgViewAdapter.getInstance(chat).getColl(),
                R.id.chat_listview, proximity);
        // The back key releases the order chat's player in the same way.
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aPushedMessageWhileTheAppHasNoTaskStillShowsItsNotification() throws Exception {
        // The device reports no running tasks, yet the pushed message must still produce a
        // notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        deliver("0", "后台时的回复", 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(until(() -> shadowOf(notifications).getAllNotifications().size() == 1));
    }

    @Test
    public void theDataTabsRefreshLoadsOnlyItsListAndScrolledDeliveredFilesShowTheirOwnRows() throws Exception {
        int odid = Backend.store().addOrder(uid, 3, 3);
        for (int i = 0; i < 20; i++) {
            // Twenty delivered files are added for the order.
            Backend.store().addFinalFile(odid, "交付" + i + ".pdf", new byte[] {1}, true);
        }
        FileManageActivity files = Screen.open(new Intent(app, FileManageActivity.class).putExtra("odid", odid));
        View none = files.findViewById(R.id.file_delivery_not_tv);
        ListView delivered = files.findViewById(R.id.file_delivery_list);
        assertTrue(until(() -> none.getVisibility() == View.VISIBLE));
        // Refreshing the current tab leaves the delivered list without an adapter and keeps its
        // empty hint shown.
        files.onRefresh();
        Screen.idle(1500);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(null, delivered.getAdapter());

        files.findViewById(R.id.file_delivery_tv).performClick();
        assertTrue(until(() -> delivered.getVisibility() == View.VISIBLE));
        // Scrolls four rows at a time and lays out at each step, so the list reuses row views for
        // new positions.
        for (int position = 0; position < delivered.getCount(); position += 4) {
            delivered.setSelection(position);
            layout(files);
        }
        View last = null;
        // Each visible row must show its own file's name plus ".pdf"; positions with no item are
        // skipped.
        for (int i = 0; i < delivered.getChildCount(); i++) {
            Object file = delivered.getItemAtPosition(delivered.getFirstVisiblePosition() + i);
            if (file != null) {
                last = delivered.getChildAt(i);
                TextView name = last.findViewById(R.id.file_list_item_tv);
                assertEquals(((FileEntity) file).getFileName() + ".pdf", name.getText().toString());
            }
        }
        // The last visible row is the final file. Its download starts a screen with the file name
        // without its extension.
        assertEquals("交付19.pdf", ((TextView) last.findViewById(R.id.file_list_item_tv)).getText().toString());
        last.findViewById(R.id.file_list_item_download).performClick();
        assertEquals("交付19", Screen.next(1).getStringExtra("filename"));
    }

    @Test
    public void failedHistoryLoadsCloseTheFirstConsultationScreensLoadingDialog() throws Exception {
        int port = Backend.port();
        Backend.stop();
        try {
            Screen.open(new Intent(app, FirstAdvisoryActivity.class));
            // The failed history load on opening must close the loading dialog.
            assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing()));
            // With the chat flag set, the history button shows a loading dialog that the failed
            // load must also close.
            GlobalApplication.getInstance().setChatMsg(true);
            FirstAdvisoryActivity first = Screen.open(new Intent(app, FirstAdvisoryActivity.class));
            first.findViewById(R.id.first_chat_btn_back).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            Backend.start(port);
        }
    }

    @Test
    public void olderRowsFromAPullJoinTheListOnTheMainThread() throws Exception {
        int odid = Backend.store().addOrder(uid, 3, 3);
        for (int i = 0; i < 12; i++) {
            Backend.store().addChatAnswer(uid, 0, "旧消息" + i);
            Backend.store().addChatAnswer(uid, odid, "旧回复" + i);
        }
        AdvisoryActivity advisory = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        // In both chats, pulled rows must join the adapter only on the main thread.
        pulls(advisory::onRefresh, AdvisoryMsgViewAdapter.getInstance(advisory));
        ChatActivity chat = Screen.open(orderChat(odid));
        pulls(chat::onRefresh, ChatMsgViewAdapter.getInstance(chat));
    }

    @Test
    public void cameraPhotosAndShownImagesAreDecodedAtAReducedSize() throws Exception {
        AdvisoryActivity advisory = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        // Integer division makes 1000 / 7 equal 142, so the kept photo must be decoded at a height
        // under 142.
        assertTrue(photo(advisory) < 1000 / 7);
        ChatActivity chat = Screen.open(orderChat(Backend.store().addOrder(uid, 3, 3)));
        assertTrue(photo(chat) < 1000 / 7);

        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        File big = new File(app.getCacheDir(), "big.jpg");
        // A JPEG twice the display size in each direction must be shown at the display's width.
        Files.write(big.toPath(), jpeg(display.getWidth() * 2, display.getHeight() * 2));
        ImageActivity shown = Screen.open(new Intent(app, ImageActivity.class).putExtra("path", big.getPath()));
        Drawable image = ((ImageView) shown.findViewById(R.id.blend_dialog_image)).getDrawable();
        assertEquals(display.getWidth(), ((BitmapDrawable) image).getBitmap().getWidth());
    }

    /** An image message from the service, of a file in the image folder. */
    private void image(String file, int odid) {
        // An image message of type "2" from sender "0" with the [图片] text; file and fileDir name
        // the image in the chat folder.
        PushServer.Message message = new PushServer.Message("2", "0", "[图片]", odid);
        message.file = file;
        message.fileDir = "chat";
        assertTrue(PushServer.deliver(String.valueOf(uid), message));
    }

    private static boolean shows(View bubble, int drawable) {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        Drawable right = ((TextView) bubble).getCompoundDrawables()[2];
        return right != null && shadowOf(right).getCreatedFromResId() == drawable;
    }

    /**
     * Plays clip a with the phone held near, b over it, taps b to stop it, plays a to its end, starts it again; the
     * proximity listener and the audio mode are checked on the way. Returns the player.
     */
    private ShadowMediaPlayer playClips(Activity chat, BaseAdapter adapter, List<ChatMsgEntity> rows, int listId,
            Sensor proximity) throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
        // Two clips, each holding the AMR header and two zero bytes, are added straight to the
        // adapter's rows. msgType 1 and the file path serve as the text.
        for (String name : new String[] {"a.amr", "b.amr"}) {
            String clip = CommonTools.getVoicePath(app) + name;
            new File(clip).getParentFile().mkdirs();
            Files.write(new File(clip).toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0, 0});
            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setMsgType(1);
            entity.setTime("1");
            entity.setText(clip);
            entity.setDate(DateUtil.getDate());
            rows.add(entity);
        }
        adapter.notifyDataSetChanged();
        ListView list = layout(chat).findViewById(listId);
        row(list, 0).performClick();
        // A reading of 0 from the sensor puts playback in MODE_IN_CALL.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // Starting b over a keeps a single listener. Tapping b again stops it, removes the
        // listener and restores MODE_NORMAL.
        row(list, 1).performClick();
        assertEquals(1, sensors.getListeners().size());
        row(list, 1).performClick();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        row(list, 0).performClick();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        // 1500 ms outlasts the 1000 ms clip, so a runs to its end. Its end also leaves no listener
        // and MODE_NORMAL.
        Screen.idle(1500);
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        row(list, 0).performClick();
        // Takes the started player, defaulting to the last one created. It must be playing clip a.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        for (ShadowMediaPlayer p : players) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                player = p;
            }
        }
        assertEquals(DataSource.toDataSource(CommonTools.getVoicePath(app) + "a.amr"), player.getDataSource());
        return player;
    }

    /** Until the pull's answer reaches the main thread the list keeps its rows; then it has ten more. */
    private static void pulls(Runnable pull, BaseAdapter adapter) throws Exception {
        Screen.idle(100);
        int rows = adapter.getCount();
        pull.run();
        // Sleeps in 100 ms steps, up to 10 s, while the main looper has nothing queued and the
        // count has not changed. The loop stops once the answer is posted.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle() && adapter.getCount() == rows; i++) {
            Thread.sleep(100);
        }
        // No rows joined off the main thread. Idling then lets the ten rows arrive.
        assertEquals(rows, adapter.getCount());
        assertTrue(until(() -> adapter.getCount() == rows + 10));
    }

    /**
     * The camera, started from the chat's grid, returns a 300x1000 photo; returns the height of the photo the chat
     * keeps. (Robolectric has no media provider to start the camera intent with a file.)
     */
    private static int photo(Activity chat) throws Exception {
        // Sets the private photo name so the result handler reads camera.jpg.
        Field name = chat.getClass().getDeclaredField("cameraPicName");
        name.setAccessible(true);
        name.set(chat, "camera.jpg");
        File taken = new File(CommonTools.getImagePath(chat.getApplicationContext()), "camera.jpg");
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), jpeg(300, 1000));
        Method result = chat.getClass().getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Calls the private result handler with request code 1 and RESULT_OK, as the camera's
        // return would.
        result.invoke(chat, 1, Activity.RESULT_OK, new Intent());
        // inJustDecodeBounds reads only the size of the photo left in that file, not its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(taken.getPath(), bounds);
        return bounds.outHeight;
    }

    private Intent orderChat(int odid) {
        // proName gives the title checked in the tests, and odid selects the order.
        return new Intent(app, ChatActivity.class).putExtra("pid", 3).putExtra("proName", "合同审查").putExtra("odid", odid);
    }

    /** The activity on top of the app's task, as the device reports it. */
    private void top(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Sets a single running task whose top activity is the given class.
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The sound and vibration switches as the security settings store them. */
    private void switches(int voice, int vibration) {
        // Each switch has its own preferences file, under a key with the same name.
        app.getSharedPreferences("voiceSwitch", Context.MODE_PRIVATE).edit().putInt("voiceSwitch", voice).commit();
        app.getSharedPreferences("vibrationSwitch", Context.MODE_PRIVATE).edit().putInt("vibrationSwitch", vibration).commit();
    }

    private void deliver(String type, String text, int odid) {
        // Sends from sender "0"; the test fails if the push server reports the message
        // undelivered.
        assertTrue(PushServer.deliver(String.valueOf(uid), new PushServer.Message(type, "0", text, odid)));
    }

    /** The bubble of the list's row at this position, which must be shown. */
    private static TextView row(ListView list, int position) {
        // The child index is the position minus the first visible position. The right bubble is
        // used when the row has one, otherwise the left.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View right = row.findViewById(R.id.tv_chatcontent_right);
        return (TextView) (right != null ? right : row.findViewById(R.id.tv_chatcontent_left));
    }

    /** Waits up to 10 s for the condition. */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return true;
            }
            Screen.idle(100);
        }
        // One last check after 100 idles of 100 ms.
        return condition.call();
    }

    /** A chat's history as the backend holds it. */
    private static String history(String query) throws Exception {
        // Reads the same server.url property that ServicesAPI uses. The query already contains its
        // "?", so paging is appended with "&", asking for the first 20 rows.
        try (InputStream in = new URL(System.getProperty("server.url") + "/ichat/" + query + "&loadedCount=0&size=20").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Lays the screen out at a phone's size, so that lists have rows. */
    private static <T extends Activity> T layout(T activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 480x800 specs give lists a real height, so they create child views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ARGB_8888 bitmap of the given size, compressed as a JPEG at quality 90.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
