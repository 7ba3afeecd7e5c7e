/*
 * Plays short ToneGenerator tones on one background HandlerThread, shared through a lazily built
 * singleton. Each play replaces any tone still queued. The worker builds the generator on first
 * use, starts the tone, then sleeps through it, so a tone already playing finishes before the next
 * one starts. releaseAsync frees the generator, and the next play builds a new one.
 */
package com.valritia.productions.gardenworld.attendshow.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public final class BeepUtil {

    private static final String TAG = "BeepUtil";

    /**
     * Tone type ids passed straight to ToneGenerator.startTone.
     */
    public static final int TONE_TEACHER = 25;
    public static final int TONE_STUDENT = 28;

    public static final int SHORT_BEEP_MS = 150;
    private static final int VOLUME = 80;

    private static volatile BeepUtil INSTANCE;

    /**
     * Double-checked locking on the volatile field creates the single instance, and with it the
     * worker thread, once.
     */
    public static BeepUtil get() {
        if (INSTANCE == null) {
            synchronized (BeepUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BeepUtil();
                }
            }
        }
        return INSTANCE;
    }

    private static final int WHAT_PLAY_TONE = 1;
    private static final int WHAT_RELEASE = 2;

    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private ToneGenerator tgOnWorker;

    private BeepUtil() {
        workerThread = new HandlerThread("BeepUtil-Worker", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                BeepUtil.this.handleOnWorker(msg);
                return true;
            }
        });
    }

    public void play() {
        play(TONE_STUDENT, SHORT_BEEP_MS);
    }

    public void play(int toneType, int durationMs) {
        // Zero or negative durations become SHORT_BEEP_MS, which is 150 ms.
        int d = durationMs > 0 ? durationMs : SHORT_BEEP_MS;
        // Only a tone that has not started is dropped; one the worker is already sleeping through
        // runs to its end.
        workerHandler.removeMessages(WHAT_PLAY_TONE);
        Message m = workerHandler.obtainMessage(WHAT_PLAY_TONE, toneType, d);
        workerHandler.sendMessage(m);
    }

    public void releaseAsync() {
        workerHandler.removeMessages(WHAT_PLAY_TONE);
        workerHandler.sendEmptyMessage(WHAT_RELEASE);
    }

    public static void play(Context ignored) {
        BeepUtil.get().play();
    }

    private void handleOnWorker(Message msg) {
        try {
            switch (msg.what) {
                case WHAT_PLAY_TONE: {
                    // A failed construction skips only this tone; the next play tries again.
                    if (tgOnWorker == null) {
                        try {
                            tgOnWorker = new ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME);
                        } catch (Throwable t) {
                            Log.w(TAG, "ToneGenerator 构造失败（可能是音频服务异常），本次忽略", t);
                            return;
                        }
                    }
                    int tone = msg.arg1;
                    int dur = msg.arg2;
                    tgOnWorker.startTone(tone, dur);
                    // Block the worker until the tone ends so a queued tone does not cut it off
                    try {
                        // The extra 30 ms pads the tone, so a 440 ms tone keeps the worker busy
                        // for about 470 ms.
                        Thread.sleep(dur + 30);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
                case WHAT_RELEASE: {
                    if (tgOnWorker != null) {
                        try { tgOnWorker.release(); } catch (Throwable ignore) {}
                        // Nulling the field lets a later play rebuild the generator.
                        tgOnWorker = null;
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "worker handler 内部异常，忽略（不中断后续播放）", t);
        }
    }
}
