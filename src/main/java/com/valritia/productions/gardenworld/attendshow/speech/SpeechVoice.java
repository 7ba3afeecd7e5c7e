/*
 * Speaks short prompts through the platform TextToSpeech engine. It falls back to tones from
 * BeepUtil when the engine fails to start, lacks Chinese voice data, or stays silent past the init
 * timeout. Until onTtsInitDone or the watchdog thread picks a backend, speak keeps only the latest
 * text in the pending fields. Picking a backend posts a flush that replays that text. Playback,
 * stop and shutdown all run in order on one HandlerThread, and each new speak request drops any
 * request still queued, so only the newest prompt plays.
 */
package com.valritia.productions.gardenworld.attendshow.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.valritia.productions.gardenworld.attendshow.util.BeepUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class SpeechVoice {

    private static final String TAG = "SpeechVoice";

    /**
     * The watchdog polls every 200 ms, so the switch to beeps lands within about 200 ms after this
     * deadline.
     */
    private static final long INIT_TIMEOUT_MS = 10_000L;

    public static final int MAX_SPEAK_LEN = 100;
    public static final int BEEP_TEACHER_ON_MS = 100;
    public static final int BEEP_TEACHER_OFF_MS = 120;
    public static final int BEEP_STUDENT_ON_MS = 120;
    public static final int BEEP_STUDENT_OFF_MS = 80;

    private static final int WHAT_SPEAK_REQUEST = 1;
    private static final int WHAT_FLUSH_PENDING = 2;
    private static final int WHAT_STOP          = 3;
    private static final int WHAT_SHUTDOWN      = 4;

    public interface StatusListener {
        void onStatusChanged(String ttsEngineName, String detail);
    }

    private enum Backend { TTS, BEEP }

    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private final TextToSpeech tts;
    /**
     * Null until a backend is chosen and again after shutdown runs on the worker; atomic because
     * the TTS callback, the watchdog and callers of speak touch it from different threads.
     */
    private final AtomicReference<Backend> backend = new AtomicReference<>(null);

    private StatusListener statusListener;

    /**
     * At most one text waits for a backend, guarded by this object's lock; a second speak before
     * init overwrites the first.
     */
    private String pendingText;
    private Integer pendingCardType;

    public SpeechVoice(Context ctx) {
        this(ctx, null);
    }

    public SpeechVoice(Context ctx, StatusListener listener) {
        this.statusListener = listener;

        // Built before the engine so workerHandler already exists when the init callback or the
        // watchdog posts a flush.
        workerThread = new HandlerThread("SpeechVoice-Worker", android.os.Process.THREAD_PRIORITY_DEFAULT);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                SpeechVoice.this.handleOnWorker(msg);
                return true;
            }
        });

        // The one-element array lets the init lambda reach the engine being built; if the callback
        // runs while the slot is still empty, it returns without choosing, and the watchdog makes
        // the choice.
        final TextToSpeech[] ttsHolder = new TextToSpeech[1];
        ttsHolder[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
            TextToSpeech self = ttsHolder[0];
            if (self == null) return;
            onTtsInitDone(self, status);
        });
        tts = ttsHolder[0];

        // Falls back to beeps if the TTS engine never reports onInit
        new Thread("SpeechVoice-init-watchdog") {
            @Override public void run() {
                try {
                    long deadline = System.currentTimeMillis() + INIT_TIMEOUT_MS;
                    while (backend.get() == null && System.currentTimeMillis() < deadline) {
                        Thread.sleep(200);
                    }
                    if (backend.get() == null) {
                        Log.w(TAG, "TTS onInit 超时（" + INIT_TIMEOUT_MS + "ms），切换到蜂鸣 fallback");
                        notifyListener(null, "TTS 引擎无响应，已切换蜂鸣提示");
                        switchToBeepWithPending();
                    }
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }.start();
    }

    public void speak(String text) {
        speak(text, null);
    }

    /**
     * A null or 0 cardType selects the student beep; any other value selects the teacher beep.
     * Null or empty text is ignored.
     */
    public void speak(String text, Integer cardType) {
        // Truncation comes first, so parked and queued texts both obey MAX_SPEAK_LEN.
        String t = safeTruncate(text);
        if (t == null || t.isEmpty()) return;

        Backend b = backend.get();
        if (b == null) {
            synchronized (this) {
                // Checked again under the flush's lock, so a text is never stored after the flush.
                b = backend.get();
                if (b == null) {
                    pendingText = t;
                    pendingCardType = cardType;
                    return;
                }
            }
        }

        // Drops any request the worker has not yet taken; speech already playing is cut by
        // QUEUE_FLUSH in speakByTtsOnWorker instead.
        workerHandler.removeMessages(WHAT_SPEAK_REQUEST);
        SpeakRequest req = new SpeakRequest(t, cardType, b);
        workerHandler.sendMessage(workerHandler.obtainMessage(WHAT_SPEAK_REQUEST, req));
    }

    /**
     * Only the TTS engine is stopped; a tone already handed to BeepUtil keeps playing.
     */
    public void stop() {
        workerHandler.removeMessages(WHAT_SPEAK_REQUEST);
        workerHandler.sendEmptyMessage(WHAT_STOP);
    }

    public void shutdown() {
        synchronized (this) {
            pendingText = null;
            pendingCardType = null;
        }
        // Clearing every queued message first makes the shutdown the next message after the one
        // the worker is handling now.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendEmptyMessage(WHAT_SHUTDOWN);
    }

    private static final class SpeakRequest {
        final String text;
        final Integer cardType;
        final Backend backend;

        SpeakRequest(String text, Integer cardType, Backend backend) {
            this.text = text;
            this.cardType = cardType;
            this.backend = backend;
        }
    }

    private void handleOnWorker(Message msg) {
        try {
            switch (msg.what) {
                case WHAT_SPEAK_REQUEST: {
                    SpeakRequest r = (SpeakRequest) msg.obj;
                    if (r == null) return;
                    if (r.backend == Backend.TTS) {
                        speakByTtsOnWorker(r.text, r.cardType);
                    } else {
                        beepFallback(r.cardType);
                    }
                    return;
                }
                case WHAT_FLUSH_PENDING: {
                    Backend b = backend.get();
                    // A flush without a backend returns before reading, leaving the pending text
                    // for a later flush.
                    if (b == null) return;
                    String text; Integer cardType;
                    // Taken and cleared under the same lock speak uses, so a parked text is
                    // replayed at most once.
                    synchronized (this) {
                        text = pendingText;
                        cardType = pendingCardType;
                        pendingText = null;
                        pendingCardType = null;
                    }
                    if (text != null && !text.isEmpty()) {
                        // A request queued after the backend was chosen is newer and wins.
                        if (workerHandler.hasMessages(WHAT_SPEAK_REQUEST)) return;
                        if (b == Backend.TTS) {
                            speakByTtsOnWorker(text, cardType);
                        } else {
                            beepFallback(cardType);
                        }
                    }
                    return;
                }
                case WHAT_STOP: {
                    if (tts != null) {
                        try { tts.stop(); } catch (Exception ignore) {}
                    }
                    return;
                }
                case WHAT_SHUTDOWN: {
                    if (tts != null) {
                        try { tts.stop(); } catch (Exception ignore) {}
                        try { tts.shutdown(); } catch (Exception ignore) {}
                    }
                    // From here on, speak parks texts in the pending fields again instead of
                    // queueing them.
                    backend.set(null);
                    try { workerThread.quitSafely(); } catch (Exception ignore) {}
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable t) {
            // The throwable is logged and swallowed so the worker keeps handling later messages.
            Log.e(TAG, "Speech Worker 线程异常，忽略本条消息", t);
        }
    }

    private void speakByTtsOnWorker(String text, Integer cardType) {
        try {
            // The nanoTime suffix gives each utterance its own id.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speech-" + System.nanoTime());
        } catch (Throwable t) {
            Log.w(TAG, "tts.speak 失败，降级蜂鸣", t);
            // A prompt the engine rejects is still signalled with a beep.
            beepFallback(cardType);
        }
    }

    private void beepFallback(Integer cardType) {
        int[] pat = buildBeepPattern(cardType);
        try {
            BeepUtil b = BeepUtil.get();
            // Teacher cards play one continuous teacher tone for the whole pattern,
            // 100+120+100+120 = 440 ms; student cards play the student tone for the first entry
            // only, 120 ms.
            if (cardType != null && cardType != 0) {
                int totalMs = pat[0] + pat[1] + pat[2] + pat[3];
                b.play(BeepUtil.TONE_TEACHER, totalMs);
            } else {
                b.play(BeepUtil.TONE_STUDENT, pat[0]);
            }
        } catch (Throwable t) {
            Log.w(TAG, "beepFallback 失败", t);
        }
    }

    /**
     * Init failure, a missing Chinese data pack or unsupported Chinese pick beeps; otherwise TTS
     * is picked. Every path ends by posting a flush so a parked text is replayed.
     */
    private void onTtsInitDone(TextToSpeech self, int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TextToSpeech onInit 失败: status=" + status);
            notifyListener(null, "TTS 引擎初始化失败（status=" + status + "），已切换蜂鸣提示");
            switchToBeepWithPending();
            return;
        }
        int langResult;
        try {
            langResult = self.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } catch (Exception e) {
            Log.w(TAG, "setLanguage 异常", e);
            langResult = TextToSpeech.LANG_NOT_SUPPORTED;
        }
        boolean langOk = (langResult == TextToSpeech.LANG_AVAILABLE
                || langResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || langResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
        if (!langOk) {
            // After reverting to the device locale, only missing-data and not-supported results
            // force beeps; any other unaccepted code carries on with TTS in that locale.
            try { self.setLanguage(Locale.getDefault()); } catch (Exception ignore) {}
            if (langResult == TextToSpeech.LANG_MISSING_DATA
                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "无中文语音数据包（LANG=" + langResult + "），切换蜂鸣 fallback");
                notifyListener(extractEngineName(self), "无中文 TTS 数据（LANG=" + langResult + "），已切换蜂鸣提示");
                switchToBeepWithPending();
                return;
            }
        }
        String engine = extractEngineName(self);
        Log.i(TAG, "TTS 初始化成功，引擎：" + engine);
        notifyListener(engine, "TTS 就绪，引擎：" + engine);
        // Set before the flush is posted, because the flush returns early while the backend is
        // null.
        backend.set(Backend.TTS);
        flushPendingAsync();
    }

    private void switchToBeepWithPending() {
        backend.set(Backend.BEEP);
        flushPendingAsync();
    }

    private void flushPendingAsync() {
        workerHandler.sendEmptyMessage(WHAT_FLUSH_PENDING);
    }

    private static String extractEngineName(TextToSpeech tts) {
        try {
            String def = tts.getDefaultEngine();
            return (def == null || def.isEmpty()) ? "系统默认" : def;
        } catch (Exception e) {
            return "系统默认";
        }
    }

    /**
     * Runs the listener on the calling thread, which can be the engine callback or the watchdog,
     * and swallows its errors so backend selection still completes.
     */
    private void notifyListener(String engine, String detail) {
        if (statusListener != null) {
            try { statusListener.onStatusChanged(engine, detail); } catch (Throwable ignore) {}
        }
    }

    /**
     * Returns on/off durations: four entries for any non-zero cardType, and two for null or zero.
     */
    static int[] buildBeepPattern(Integer cardType) {
        if (cardType != null && cardType != 0) {
            return new int[]{BEEP_TEACHER_ON_MS, BEEP_TEACHER_OFF_MS,
                    BEEP_TEACHER_ON_MS, BEEP_TEACHER_OFF_MS};
        }
        return new int[]{BEEP_STUDENT_ON_MS, BEEP_STUDENT_OFF_MS};
    }

    /**
     * Null and empty are returned as they are. A 150-character text becomes its first 100
     * characters plus an ellipsis, 101 in all, while a text of exactly 100 is returned unchanged.
     */
    static String safeTruncate(String text) {
        if (text == null) return null;
        if (text.isEmpty()) return "";
        if (text.length() <= MAX_SPEAK_LEN) return text;
        return text.substring(0, MAX_SPEAK_LEN) + "…";
    }
}
