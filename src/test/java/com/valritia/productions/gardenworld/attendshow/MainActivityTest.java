/*
 * Drives MainActivity end to end under Robolectric, one test per numbered job, with a loopback
 * ServerSocket playing the attendance machine. Settings are saved through AppConfig before each
 * start, so the activity reads them as a user's saved state. start() keeps the controller so that
 * @After can end the activity. The client reads on its own thread while the UI runs on
 * Robolectric's main looper, so tests wait with idleUntil, which drains the looper and rechecks a
 * condition. frame() builds the wire format the client parses, and AttendShowLauncher and the
 * other tests reuse these static helpers.
 */
package com.valritia.productions.gardenworld.attendshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valritia.productions.gardenworld.attendshow.adapter.HistoryAdapter;
import com.valritia.productions.gardenworld.attendshow.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The jobs of ../shared/PROJECT.md through MainActivity; the test's ServerSocket plays the attendance machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServerSocket machine;
    private ActivityController<MainActivity> controller;

    @Before public void openMachine() throws Exception {
        // Port 0 takes any free port; the 10 s accept timeout turns a connection that never comes
        // into a failed test instead of a hang.
        machine = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        machine.setSoTimeout(10_000);
    }

    @After public void close() throws Exception {
        // controller stays null in a test that never calls start(), and in tests that start twice
        // it holds only the latest activity.
        if (controller != null) controller.pause().stop().destroy();
        machine.close();
    }

    /** Saved settings as a user would have left them, before the activity is created. */
    static void saveSettings(String host, int port, boolean reconnect, boolean beep, boolean voice) {
        AppConfig cfg = new AppConfig(RuntimeEnvironment.getApplication());
        cfg.host = host;
        cfg.port = port;
        cfg.autoReconnect = reconnect;
        cfg.beepOnSwipe = beep;
        cfg.voiceBroadcast = voice;
        cfg.save();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Each round runs every task posted to the main looper and then tests the condition. The 20 ms
     * sleep lets the client's thread post more work, and the test fails after 10 s.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Flag 1 and the body length go first as 4-byte big-endian ints, then the UTF-8 body ending in
     * "@@". The length counts bytes, not characters: "{}" gives a 4-byte body and a 12-byte frame,
     * and each Chinese character adds 3 bytes.
     */
    static byte[] frame(String json) throws Exception {
        byte[] body = (json + "@@").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(1);
        d.writeInt(body.length);
        d.write(body);
        return b.toByteArray();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private static void setText(MainActivity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean checked(MainActivity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test public void job1_startShowsSavedSettingsAndPlaceholders() {
        saveSettings("127.0.0.1", machine.getLocalPort(), false, true, false);
        MainActivity a = start();
        assertEquals("127.0.0.1", text(a, R.id.txtHost));
        assertEquals(String.valueOf(machine.getLocalPort()), text(a, R.id.numPort));
        assertFalse(checked(a, R.id.chkReconnect));
        assertTrue(checked(a, R.id.chkBeep));
        assertFalse(checked(a, R.id.chkVoice));
        String p = a.getString(R.string.placeholder);
        assertEquals(p, text(a, R.id.lblName));
        assertEquals(p, text(a, R.id.lblGrade));
        assertEquals(p, text(a, R.id.lblTime));
        assertNotNull(((ListView) a.findViewById(R.id.lvHistory)).getAdapter());
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked out rather than
        // compared.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test public void job2_autoConnectsOnlyWithValidSettings() throws Exception {
        saveSettings("127.0.0.1", machine.getLocalPort(), false, false, false);
        MainActivity a = start();
        try (Socket s = machine.accept()) {
            idleUntil(() -> color(a, R.id.lblStatus) == a.getColor(R.color.status_connected));
            assertEquals(a.getString(R.string.btn_disconnect), text(a, R.id.btnConnect));
        }
        // The first activity is ended here because start() replaces controller, and @After would
        // end only the second one.
        controller.pause().stop().destroy();

        saveSettings("127.0.0.1", 0, false, false, false);
        MainActivity b = start();
        // One drain is enough here: with port 0 saved nothing connects, so no other thread needs
        // waiting on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(b.getString(R.string.status_set_first), text(b, R.id.lblStatus));
        assertEquals(b.getString(R.string.btn_connect), text(b, R.id.btnConnect));
    }

    @Test public void job3_connectLocksAndSaves_disconnectUnlocks() throws Exception {
        saveSettings("127.0.0.1", 0, true, false, false);
        MainActivity a = start();
        // The saved port is 0, so the connect can reach the machine only through the port typed
        // into the field, which the check below also finds saved.
        setText(a, R.id.numPort, String.valueOf(machine.getLocalPort()));
        click(a, R.id.btnConnect);
        assertEquals(a.getString(R.string.btn_disconnect), text(a, R.id.btnConnect));
        assertFalse(a.findViewById(R.id.txtHost).isEnabled());
        assertFalse(a.findViewById(R.id.numPort).isEnabled());
        assertFalse(a.findViewById(R.id.chkReconnect).isEnabled());
        assertEquals(machine.getLocalPort(), new AppConfig(a).port);
        // The accept proves the client dialed the typed port; without a connection it would time
        // out after 10 s.
        machine.accept().close();

        click(a, R.id.btnConnect);
        // These are checked right after the click with no idling, so the status, the button and
        // the fields change at once on the main thread.
        assertEquals(a.getString(R.string.status_disconnecting), text(a, R.id.lblStatus));
        assertEquals(a.getString(R.string.btn_connect), text(a, R.id.btnConnect));
        assertTrue(a.findViewById(R.id.txtHost).isEnabled());
    }

    @Test public void job3_connectWithEmptyHostShowsHintAndStartsNothing() {
        saveSettings("127.0.0.1", 0, true, false, false);
        MainActivity a = start();
        setText(a, R.id.txtHost, "");
        setText(a, R.id.numPort, String.valueOf(machine.getLocalPort()));
        click(a, R.id.btnConnect);
        assertEquals(a.getString(R.string.status_set_first), text(a, R.id.lblStatus));
        assertEquals(a.getString(R.string.btn_connect), text(a, R.id.btnConnect));
        assertTrue(a.findViewById(R.id.txtHost).isEnabled());
    }

    /** Jobs 4 to 8: frames (one in pieces, stalled mid-body) reach the display, the history, the beep
     *  and the voice. */
    @Test public void jobs4to8_swipesShowListBeepAndSpeak() throws Exception {
        saveSettings("127.0.0.1", machine.getLocalPort(), false, true, true);
        MainActivity a = start();
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        try (Socket s = machine.accept()) {
            OutputStream out = s.getOutputStream();
            // nick_name is null and dept_name is absent, so the first spoken line is gc_name
            // followed by child_name.
            out.write(frame("{\"child_cardid\":\"C1\",\"child_name\":\"王小明\",\"nick_name\":null,"
                    + "\"gc_name\":\"大一班\",\"child_time\":\"2026-12-15 08:00:00\",\"card_type\":0}"));
            out.flush();
            idleUntil(() -> shadowOf(tts).getSpokenTextList().size() == 1
                    && ShadowToneGenerator.getPlayedTones().size() == 1);

            // This time nick_name and dept_name are both set, and the display and speech use them
            // over child_name and gc_name.
            byte[] f = frame("{\"child_cardid\":\"C2\",\"child_name\":\"李华\",\"nick_name\":\"华华\","
                    + "\"gc_name\":\"G\",\"dept_name\":\"中二班\",\"child_time\":\"2026-12-15 08:05:00\"}");
            // Writing 7 bytes at a time makes the client build the frame from many reads. i
            // reaches 35 after the 8-byte header and 27 body bytes, so the stall falls inside the
            // body.
            for (int i = 0; i < f.length; i += 7) {
                // a stall longer than the 15 s read timeout inside the body loses nothing
                if (i == 35) Thread.sleep(16_000);
                out.write(f, i, Math.min(7, f.length - i));
                out.flush();
                Thread.sleep(5);
            }
            idleUntil(() -> shadowOf(tts).getSpokenTextList().size() == 2
                    && ShadowToneGenerator.getPlayedTones().size() == 2);
        }
        assertEquals("华华", text(a, R.id.lblName));
        assertEquals("中二班", text(a, R.id.lblGrade));
        assertEquals("2026-12-15 08:05:00", text(a, R.id.lblTime));
        assertEquals("大一班 王小明", shadowOf(tts).getSpokenTextList().get(0));
        assertEquals("中二班 华华", shadowOf(tts).getSpokenTextList().get(1));

        ListView lv = a.findViewById(R.id.lvHistory);
        HistoryAdapter h = (HistoryAdapter) lv.getAdapter();
        assertEquals(2, h.getCount());
        // Row 1 is the older swipe, since the newest comes first, and rows number from 1, so it
        // shows 2.
        View row = h.getView(1, null, lv);
        assertEquals("2", text(row, R.id.tvIndex));
        assertEquals("C1", text(row, R.id.tvCardId));
        assertEquals("王小明", text(row, R.id.tvName));
        assertEquals("大一班", text(row, R.id.tvGrade));
        assertEquals("2026-12-15 08:00:00", text(row, R.id.tvTime));
        assertEquals("C2", h.getItem(0).cardId);
    }

    @Test public void job9_firstFailureToastsTargetAndShowsErrorColour() throws Exception {
        int port = freePort();
        saveSettings("127.0.0.1", port, true, false, false);
        MainActivity a = start();
        // Waiting for the countdown text means the toast and colour below are checked after the
        // first failure.
        idleUntil(() -> text(a, R.id.lblStatus).contains("秒后自动重连"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:" + port));
        assertEquals(a.getColor(R.color.status_disconnected), color(a, R.id.lblStatus));
        // 自动重连 on: the client waits to retry, so the settings stay locked
        assertEquals(a.getString(R.string.btn_disconnect), text(a, R.id.btnConnect));
    }

    @Test public void job10_withoutAutoReconnectTheClientStopsAndConnectWorksAgain() throws Exception {
        int port = freePort();
        saveSettings("127.0.0.1", port, false, false, false);
        MainActivity a = start();
        // The status must name the failed port and the host field must be unlocked again.
        idleUntil(() -> text(a, R.id.lblStatus).contains(String.valueOf(port))
                && a.findViewById(R.id.txtHost).isEnabled());
        // The 200 ms pause and extra drain give a late retry time to post its countdown, so its
        // absence below means none was scheduled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(a, R.id.lblStatus).contains("秒后自动重连"));
        assertEquals(a.getString(R.string.btn_connect), text(a, R.id.btnConnect));

        setText(a, R.id.numPort, String.valueOf(machine.getLocalPort()));
        click(a, R.id.btnConnect);
        // The same activity connects again after the failure; accept() would time out if it did
        // not.
        machine.accept().close();
        assertEquals(a.getString(R.string.btn_disconnect), text(a, R.id.btnConnect));
    }

    @Test public void job11_settingsChangedOnScreenComeBackAtNextStart() {
        saveSettings("127.0.0.1", 0, true, true, true);
        MainActivity a = start();
        // Each click turns a saved true to false; reconnect is left alone and must come back true.
        click(a, R.id.chkBeep);
        click(a, R.id.chkVoice);
        setText(a, R.id.txtHost, "localhost");
        // Connect is never clicked, so these edits reach the next start only through the
        // activity's own lifecycle.
        controller.pause().stop().destroy();

        MainActivity b = start();
        assertEquals("localhost", text(b, R.id.txtHost));
        assertTrue(checked(b, R.id.chkReconnect));
        assertFalse(checked(b, R.id.chkBeep));
        assertFalse(checked(b, R.id.chkVoice));
    }

    static int freePort() throws Exception {
        // The socket is closed on return, so nothing listens on that port when a test connects to
        // it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
}
