/*
 * Coalesces bursts of request calls on a Handler. The first request in a quiet period runs the
 * action at once, and one more run follows windowMs after the last request of the burst. pending
 * marks an open burst, and firstPendingInWindow lets cancel suppress a leading run that is already
 * posted.
 */
package com.valritia.productions.gardenworld.attendshow.util;

import android.os.Handler;
import android.os.Looper;

public final class ThrottledNotifier {

    private final long windowMs;
    private final Runnable action;
    private final Handler handler;

    private boolean pending = false;
    private boolean firstPendingInWindow = false;

    /**
     * The trailing run clears both flags before calling the action, so a request made from inside
     * the action opens a new burst.
     */
    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            synchronized (ThrottledNotifier.this) {
                pending = false;
                firstPendingInWindow = false;
            }
            safeRun(action);
        }
    };

    public ThrottledNotifier(long windowMs, Runnable action, Handler handler) {
        if (windowMs <= 0) throw new IllegalArgumentException("windowMs must be > 0");
        if (action == null) throw new IllegalArgumentException("action must not be null");
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        this.windowMs = windowMs;
        this.action = action;
        this.handler = handler;
    }

    public ThrottledNotifier(long windowMs, Runnable action) {
        // Uses the calling thread's looper when it has one, and the main looper otherwise.
        this(windowMs, action,
                new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper()));
    }

    public synchronized void request() {
        // For example, with windowMs 500, requests at 0 and 300 run the action at about 0 and
        // again at about 800.
        if (!pending) {
            pending = true;
            firstPendingInWindow = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean fireNow;
                    synchronized (ThrottledNotifier.this) {
                        fireNow = firstPendingInWindow;
                        firstPendingInWindow = false;
                    }
                    if (fireNow) safeRun(action);
                }
            });
            handler.removeCallbacks(fire);
            handler.postDelayed(fire, windowMs);
        } else {
            // Each later request in the burst pushes the trailing run back by a full window.
            handler.removeCallbacks(fire);
            handler.postDelayed(fire, windowMs);
        }
    }

    public synchronized void cancel() {
        pending = false;
        firstPendingInWindow = false;
        handler.removeCallbacks(fire);
    }

    private static void safeRun(Runnable r) {
        try { r.run(); } catch (Throwable ignore) {}
    }
}
