/*
 * Runs the attendance display screen. It loads the connection settings and switches from AppConfig
 * into the form, then starts an AttendanceClient either automatically once the window is ready or
 * when the button is pressed. Client callbacks are passed to the UI thread. Connection states
 * there update the status bar, the button text and the form lock, and each swiped card refreshes
 * the display, appends a history row and can beep and speak. Three flags decide whether a failed
 * first attempt has already been reported, and onDestroy stops the client, saves the form back
 * into cfg and releases speech, beep and adapter resources.
 */
package com.valritia.productions.gardenworld.attendshow;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valritia.productions.gardenworld.attendshow.adapter.HistoryAdapter;
import com.valritia.productions.gardenworld.attendshow.config.AppConfig;
import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;
import com.valritia.productions.gardenworld.attendshow.net.AttendanceClient;
import com.valritia.productions.gardenworld.attendshow.net.AttendanceClientListener;
import com.valritia.productions.gardenworld.attendshow.speech.SpeechVoice;
import com.valritia.productions.gardenworld.attendshow.util.BeepUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 主界面。负责：
 *   1. 读取/保存连接配置（host / port）及各开关；
 *   2. 启动/停止 AttendanceClient 监听；
 *   3. 在显示区刷新最近一次刷卡信息；
 *   4. 在刷卡记录区追加历史行；
 *   5. 提供“蜂鸣滴声”“语音播报”“自动重连”开关;
 *   6. 顶部状态条实时显示连接状态。
 *
 * 【启动即自动连接】
 * Activity 创建后（以及首次获得焦点时）即尝试自动连接。
 * 仅在 host 为空或 port 不在 1~65535 范围内时才跳过并提示去设置。
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private EditText txtHost;
    private EditText numPort;
    private CheckBox chkReconnect;
    private CheckBox chkBeep;
    private CheckBox chkVoice;
    private Button   btnConnect;
    private TextView lblStatus;

    private TextView lblName;
    private TextView lblGrade;
    private TextView lblTime;

    private ListView       lvHistory;
    private HistoryAdapter historyAdapter;

    private AppConfig        cfg;
    private AttendanceClient client;
    private SpeechVoice      speech;

    /** 是否是"首次连接尝试"——用于区分“第一次连不上”和“连上后中途断开”两种场景。 */
    private boolean firstConnectAttempt = false;
    /** 是否至少成功连接过一次（Connected 状态收到过）。用于屏蔽失败提示。 */
    private boolean firstConnectionEverSucceeded = false;
    /** 当前这一轮首次尝试是否已经提示过失败，避免重复提示。 */
    private boolean firstConnectFailNotified = false;

    /**
     * Only updateDisplay uses this, and it is reached through runOnUiThreadSafe, so this single
     * formatter is only touched on the UI thread.
     */
    private final SimpleDateFormat sdfNow =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 自动连接的标志，确保 onWindowFocusChanged 反复回调时
     * 不会因焦点切出又切入造成反复重连。
     * 字段语义：true 表示本 Activity 已尝试过自动连接。
     */
    private boolean autoConnectScheduled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 常亮：整块屏幕保持亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // cfg must exist before the form is filled below and before any listener or the
        // auto-connect path reads it.
        cfg = new AppConfig(this);

        // 绑定控件
        txtHost        = findViewById(R.id.txtHost);
        numPort        = findViewById(R.id.numPort);
        chkReconnect   = findViewById(R.id.chkReconnect);
        chkBeep        = findViewById(R.id.chkBeep);
        chkVoice       = findViewById(R.id.chkVoice);
        btnConnect     = findViewById(R.id.btnConnect);
        lblStatus      = findViewById(R.id.lblStatus);
        lblName        = findViewById(R.id.lblName);
        lblGrade       = findViewById(R.id.lblGrade);
        lblTime        = findViewById(R.id.lblTime);
        lvHistory      = findViewById(R.id.lvHistory);

        // 读取配置
        txtHost.setText(cfg.host);
        numPort.setText(String.valueOf(cfg.port));
        chkReconnect.setChecked(cfg.autoReconnect);
        chkBeep.setChecked(cfg.beepOnSwipe);
        chkVoice.setChecked(cfg.voiceBroadcast);

        // 历史记录
        historyAdapter = new HistoryAdapter(this);
        lvHistory.setAdapter(historyAdapter);

        // 语音引擎：引擎状态消息显示到状态栏
        speech = new SpeechVoice(this, (engine, message) -> {
            if (isFinishing() || isDestroyed()) return;
            runOnUiThread(() -> {
                try { lblStatus.setText(message); } catch (Throwable ignored) {}
            });
        });

        // 初始显示
        resetDisplay();
        setStatus(false, getString(R.string.status_disconnected));

        btnConnect.setOnClickListener(v -> onConnectClick());

        // 开关变更即保存配置
        txtHost.addTextChangedListener(hostWatcher);
        // These listeners are attached after setChecked above, so loading the saved values does
        // not trigger a save. onClientCardSwiped reads cfg at every swipe, so a change applies to
        // the next card.
        chkBeep.setOnCheckedChangeListener((b, c) -> {
            cfg.beepOnSwipe = c;
            cfg.save();
        });
        chkVoice.setOnCheckedChangeListener((b, c) -> {
            cfg.voiceBroadcast = c;
            cfg.save();
        });
        chkReconnect.setOnCheckedChangeListener((b, c) -> {
            cfg.autoReconnect = c;
            cfg.save();
        });

        // 启动即自动连接：提交到 UI 队列，待视图就绪后执行。
        getWindow().getDecorView().post(() -> autoConnectIfReady());
    }

    /** 仅当 host / port 合法时启动自动连接，否则保留状态栏提示等待用户设置。 */
    private void autoConnectIfReady() {
        if (autoConnectScheduled) return;
        // The flag is set before validation, so a rejected host or port still counts as the single
        // automatic attempt; after that only the button starts a connection.
        autoConnectScheduled = true;
        // This check reads the saved cfg values, not the text fields, and accepts ports 1 to
        // 65535. For example, port 0 or 70000 only shows status_set_first and creates no client.
        String h = cfg.host == null ? "" : cfg.host.trim();
        int p = cfg.port;
        if (h.isEmpty() || p <= 0 || p > 65535) {
            setStatus(false, getString(R.string.status_set_first));
            return;
        }
        startConnecting(true);
    }

    private final TextWatcher hostWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void afterTextChanged(Editable s) { /* 不在此处保存 */ }
    };

    /**
     * Only host, port and reconnect are locked; beep and voice stay usable during a session and
     * save immediately through their listeners.
     */
    private void setConfigEditable(boolean editable) {
        txtHost.setEnabled(editable);
        numPort.setEnabled(editable);
        chkReconnect.setEnabled(editable);
    }

    /**
     * 真正开始连接的逻辑。供自动启动与用户手动点击两条路径复用。
     *
     * 1) 停掉已有 client；
     * 2) 读取输入框到 cfg 并落盘；
     * 3) 创建并启动 AttendanceClient；
     * 4) 更新 UI：configEditable=false。
     */
    private void startConnecting(boolean fromAutoConnect) {
        // Stopping any previous client first keeps at most one client feeding callbacks into this
        // Activity.
        if (client != null) {
            try { client.stop(); } catch (Throwable ignored) {}
            client = null;
        }

        cfg.host = txtHost.getText().toString().trim();
        // An empty or non-numeric port such as "abc" becomes AppConfig.DEFAULT_PORT, and that
        // value is saved. No range check is made on this path.
        try { cfg.port = Integer.parseInt(numPort.getText().toString().trim());
        } catch (NumberFormatException ex) { cfg.port = AppConfig.DEFAULT_PORT; }
        cfg.autoReconnect = chkReconnect.isChecked();
        cfg.beepOnSwipe   = chkBeep.isChecked();
        cfg.voiceBroadcast= chkVoice.isChecked();
        // The save happens before the host check, so an empty host is still written to the
        // configuration.
        cfg.save();
        // 与自动连接相同：host 为空只提示去设置，不创建 client
        if (cfg.host.isEmpty()) {
            setStatus(false, getString(R.string.status_set_first));
            return;
        }

        // 标记"本轮为首次连接尝试"——用于"第一次连不上即提示"的语义判定
        firstConnectAttempt = true;
        // Resetting the notice flag on each start allows at most one failure toast per start.
        // firstConnectionEverSucceeded is never cleared, so after one success in this Activity's
        // life no failure toast appears again.
        firstConnectFailNotified = false;

        client = new AttendanceClient(cfg.host, cfg.port, cfg.autoReconnect, new AttendanceClientListener() {
            // Both callbacks go through runOnUiThreadSafe before they touch views or fields.
            @Override public void onCardSwiped(final ChildInfo child) {
                runOnUiThreadSafe(() -> onClientCardSwiped(child));
            }
            @Override public void onConnectionState(final AttendanceClient.ConnectionState state,
                                                    final String detail) {
                runOnUiThreadSafe(() -> onClientConnectionState(state, detail));
            }
        });
        client.start();

        // The form is locked as soon as the client starts, before any state arrives.
        // onClientConnectionState unlocks it once the client is gone or its thread has ended.
        btnConnect.setText(R.string.btn_disconnect);
        setConfigEditable(false);
    }

    /** 启停按钮点击入口。已在运行时点击 = 主动停止。 */
    private void onConnectClick() {
        // A non-null client means a session is active even while it is still retrying, so pressing
        // the button here stops it instead of starting another.
        if (client != null) {
            // 已在运行 → 主动停止
            try { client.stop(); } catch (Throwable ignored) {}
            client = null;
            btnConnect.setText(R.string.btn_connect);
            setStatus(false, getString(R.string.status_disconnecting));
            setConfigEditable(true);
            return;
        }

        // 未运行 → 走通用启动路径
        startConnecting(false);
    }

    // ==================================================================
    //  以下为各回调的 UI 线程封装
    // ==================================================================

    private void runOnUiThreadSafe(Runnable r) {
        // The check runs once on the calling thread to skip posting, and again inside the runnable
        // because the Activity may finish between post and run. Exceptions are logged, not
        // rethrown, so one bad callback does not crash the screen.
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            try { r.run(); }
            catch (Throwable t) { Log.e(TAG, "UI runnable 异常，忽略", t); }
        });
    }

    private void onClientConnectionState(AttendanceClient.ConnectionState state, String detail) {
        if (state == null) return;
        boolean connected = state == AttendanceClient.ConnectionState.CONNECTED;
        // Detail text from the client takes priority; without it the state picks the default. For
        // example, SOCKET_ERROR with detail "" shows status_disconnected_msg in the disconnected
        // colour.
        String txt = detail != null && !detail.isEmpty() ? detail
                : connected ? getString(R.string.status_connected)
                : getString(R.string.status_disconnected_msg);
        setStatus(connected, txt);

        if (connected) {
            // 一旦 Connected 成功，标记"曾经成功过"，后续再断开
            // 只显示状态栏提示，不再弹出失败提示。
            firstConnectionEverSucceeded = true;
            setConfigEditable(false);
            btnConnect.setText(R.string.btn_disconnect);
            // 已连上 → 首次阶段结束
            firstConnectAttempt = false;
        } else {
            // 判定是否"首次尝试就失败"——必须同时满足：
            //  1) firstConnectAttempt == true（这一轮是首次）
            //  2) firstConnectionEverSucceeded == false（历史没成功过）
            //  3) 状态属于错误终态（SOCKET_ERROR / IDLE_TIMEOUT）
            //  4) 本轮还没提示过
            // 只有满足这 4 条才提示"连接失败"。
            boolean isTerminal = state == AttendanceClient.ConnectionState.SOCKET_ERROR
                    || state == AttendanceClient.ConnectionState.IDLE_TIMEOUT;
            // Example: a SOCKET_ERROR right after a start shows one toast, and a further
            // IDLE_TIMEOUT while the client keeps retrying in the same round stays silent.
            if (firstConnectAttempt && !firstConnectionEverSucceeded && !firstConnectFailNotified && isTerminal) {
                firstConnectFailNotified = true;
                String msg = String.format(Locale.getDefault(),
                        "连接考勤机失败：%s\n\n"
                      + "目标：%s:%d\n"
                      + "请检查：\n1. 考勤机已开机、网络可达\n2. IP 和端口号设置正确\n3. 考勤机已启动考勤程序",
                        txt, cfg.host, cfg.port);
                try {
                    // A toast failure is swallowed so the button and form reset below still run.
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            }
            // client 已不存在或其运行线程已结束时才恢复可编辑；
            // 如果 client 仍在重连中，UI 保持"不可编辑"。
            if (client == null || !client.runningThreadAlive()) {
                setConfigEditable(true);
                btnConnect.setText(R.string.btn_connect);
                // 线程已结束的 client 同样作废，下次点击才会重新连接
                client = null;
            }
        }
    }

    private void onClientCardSwiped(ChildInfo c) {
        if (c == null) return;
        // Each step has its own try, so a failure in display, history, beep or speech does not
        // stop the steps after it.
        try { updateDisplay(c); } catch (Throwable t) { Log.e(TAG, "updateDisplay 失败", t); }
        try { addHistoryRow(c); }  catch (Throwable t) { Log.e(TAG, "addHistoryRow 失败", t); }
        try {
            if (cfg.beepOnSwipe) BeepUtil.get().play();
        } catch (Throwable t) { Log.e(TAG, "刷卡提示音失败", t); }
        try {
            if (cfg.voiceBroadcast && speech != null) {
                // The name falls back to the raw child_name when the display name is null or
                // empty. For example, class null and name "Li" give " Li", which is trimmed to
                // "Li" before speaking, and card_type is passed along.
                String name = c.getDisplayName() == null || c.getDisplayName().isEmpty()
                        ? c.child_name : c.getDisplayName();
                String text = safe(c.getDisplayClassName()) + " " + safe(name);
                speech.speak(text.trim(), c.card_type);
            }
        } catch (Throwable t) { Log.e(TAG, "语音播报失败", t); }
    }

    // ==================================================================
    //  UI 辅助工具
    // ==================================================================

    private void updateDisplay(ChildInfo c) {
        String childName = c.getDisplayName();
        // A null or empty name or class shows the placeholder string instead of a blank label.
        lblName.setText((childName == null || childName.isEmpty()) ? getString(R.string.placeholder) : childName);
        String className = c.getDisplayClassName();
        lblGrade.setText((className == null || className.isEmpty()) ? getString(R.string.placeholder) : className);
        // 刷卡时间；若 child_time 为空，用当前系统时间兜底。
        String ct = c.child_time;
        if (ct != null && !ct.isEmpty()) {
            lblTime.setText(ct);
        } else {
            lblTime.setText(sdfNow.format(new Date()));
        }
    }

    private void resetDisplay() {
        String p = getString(R.string.placeholder);
        lblName.setText(p);
        lblGrade.setText(p);
        lblTime.setText(p);
    }

    private void setStatus(boolean connected, String text) {
        // Null text becomes an empty string. The colour follows only the connected flag, so every
        // non-connected state uses the same colour.
        lblStatus.setText(text == null ? "" : text);
        lblStatus.setTextColor(connected
                ? getColor(R.color.status_connected)
                : getColor(R.color.status_disconnected));
    }

    private void addHistoryRow(ChildInfo c) {
        historyAdapter.add(c);
        // Moves the list to its first row after each addition; a failure here is ignored because
        // the row has already been added.
        try { lvHistory.setSelection(0); } catch (Throwable ignored) {}
    }

    /**
     * Turns null into an empty string so the text joined for speech never contains the word null.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The client is stopped before saving so that no further callbacks are posted for this
        // closing Activity.
        if (client != null) {
            try { client.stop(); } catch (Throwable ignored) {}
            client = null;
        }
        // 关闭前把当前控件状态落盘
        try {
            cfg.host = (txtHost != null) ? txtHost.getText().toString().trim() : cfg.host;
            String portTxt = (numPort != null) ? numPort.getText().toString().trim() : String.valueOf(cfg.port);
            // Here an unparsable port keeps the previous cfg.port, unlike startConnecting, which
            // writes AppConfig.DEFAULT_PORT.
            try { cfg.port = Integer.parseInt(portTxt); } catch (NumberFormatException ignored) {}
            // A missing checkbox saves false for its switch rather than keeping the old value.
            cfg.autoReconnect  = chkReconnect != null && chkReconnect.isChecked();
            cfg.beepOnSwipe    = chkBeep      != null && chkBeep.isChecked();
            cfg.voiceBroadcast = chkVoice     != null && chkVoice.isChecked();
            cfg.save();
        } catch (Throwable ignored) {}

        // Speech, the beep player and the pending history refresh are each released in their own
        // try, so one failure does not skip the rest.
        if (speech != null) { try { speech.shutdown(); } catch (Throwable ignored) {} speech = null; }

        try { BeepUtil.get().releaseAsync(); } catch (Throwable ignored) {}

        if (historyAdapter != null) {
            try { historyAdapter.cancelPendingRefresh(); } catch (Throwable ignored) {}
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 仅在获得焦点且还没自动连接过时调用，防止焦点波动多次触发连接。
        if (hasFocus && !autoConnectScheduled) {
            autoConnectIfReady();
        }
    }
}
