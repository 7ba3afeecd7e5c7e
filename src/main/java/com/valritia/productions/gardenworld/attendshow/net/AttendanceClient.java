/*
 * Runs one worker thread that keeps a TCP connection to a single host and port, reads
 * length-prefixed JSON frames, and hands each parsed ChildInfo to the listener. run cycles through
 * connect, receive, close and back off until running is cleared, either by stop or, without
 * auto-reconnect, by the first socket error or idle timeout. runReceiveLoop marks the stream at
 * each frame so a read timeout resumes at the frame start. It uses an IdleTracker to end
 * connections that deliver no complete frame within the window. Every listener call happens on the
 * worker thread, and its exceptions are logged.
 */
package com.valritia.productions.gardenworld.attendshow.net;

import android.util.Log;

import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;
import com.valritia.productions.gardenworld.attendshow.util.Backoff;
import com.valritia.productions.gardenworld.attendshow.util.IdleTracker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * TCP 客户端：与考勤机保持一条长连接，
 * 把推送的幼儿刷卡信息（UTF-8 JSON）解析出来。
 *
 * 装帧：
 * <pre>
 *   +---------------------+-----------------------+---------------------+
 *   | flag  (4 BE bytes)  | bodyLen  (4 BE bytes) | body  (UTF-8 JSON)  |
 *   +---------------------+-----------------------+---------------------+
 * </pre>
 *
 * 设计要点：
 *  • DataInputStream.readInt 保证读满 4 字节，半包由流层弥合；
 *  • readFully 严格读满 length 字节，遇半包自动继续 read；
 *  • stripTailDelimiter 去掉末尾 "@@" 残留；
 *  • 断线后按 Backoff 退避重连；
 *  • 应用层 idle 看门狗（120s 无数据 → 主动断开重连），与 SO_TIMEOUT(15s) 作用不重叠；
 *  • 一切回调异常都被吃掉，不让 worker 线程死亡。
 */
public class AttendanceClient implements Runnable {

    // ---- 网络参数 ----
    public static final int DEFAULT_PORT = 3456;
    static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Each blocking read wakes after this long. The idle check and the running check in the
     * receive loop happen only at these wake-ups.
     */
    static final int SO_TIMEOUT_MS      = 15_000;
    static final long IDLE_WINDOW_MS    = 120_000;

    // ---- 帧协议常量 ----
    private static final String TAIL_DELIMITER = "@@";
    /**
     * 4 MiB (4,194,304 bytes); it also sizes the mark limit, so a whole frame can be replayed.
     */
    private static final int MAX_BODY_LEN = 4 * 1024 * 1024;

    // ---- 日志 ----
    private static final String TAG = "AttendanceClient";

    // ---- 构造期注入 ----
    private final String host;
    private final int    port;
    /** false：连接失败或断开后报告错误即结束，不再重连 */
    private final boolean autoReconnect;
    private final AttendanceClientListener listener;

    // ---- 运行期 ----
    private volatile boolean running = true;
    /**
     * Written and read under workerLock; running is volatile instead, so the loop can poll it
     * without the lock.
     */
    private Thread worker;
    private final Object workerLock = new Object();

    /** 连接状态——对外回调 */
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        IDLE_TIMEOUT,
        SOCKET_ERROR,
        RECONNECT_WAIT
    }

    public AttendanceClient(String host, int port, boolean autoReconnect,
                            AttendanceClientListener listener) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener null");
        }
        this.host = host;
        // A port of zero or less falls back to DEFAULT_PORT, so 0 becomes 3456.
        this.port = port > 0 ? port : DEFAULT_PORT;
        this.autoReconnect = autoReconnect;
        this.listener = listener;
    }

    /** 启动后台线程；线程存活时重复调用不会再启动 */
    public void start() {
        synchronized (workerLock) {
            // If a thread is still finishing after stop, for example inside a connect or a read,
            // this call does nothing and no second worker starts.
            if (worker != null && worker.isAlive()) return;
            // Set again because stop or a non-reconnecting error leaves it false.
            running = true;
            worker = new Thread(this, "AttendanceClient");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** 停止并中断 worker */
    public void stop() {
        // Cleared before the interrupt so the sleep the interrupt ends sees it. A blocking connect
        // or socket read is not ended by an interrupt, so the worker then leaves after the connect
        // timeout or the next read timeout, when the loop checks running.
        running = false;
        Thread t;
        synchronized (workerLock) { t = worker; }
        if (t != null) t.interrupt();
    }

    /** 判断 worker 是否还在运行 */
    public boolean runningThreadAlive() {
        if (!running) return false;
        Thread t;
        synchronized (workerLock) { t = worker; }
        return t != null && t.isAlive();
    }

    @Override
    public void run() {
        // Counts consecutive failures for Backoff. It is reset to 0 after each successful connect,
        // so the first retry after a dropped connection uses attempt 1.
        int attempt = 0;
        while (running) {
            Socket socket = null;
            try {
                notifyState(ConnectionState.CONNECTING, host + ":" + port);

                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setSoTimeout(SO_TIMEOUT_MS);
                socket.setReuseAddress(true);
                socket.setSoLinger(false, 0);  // 关闭 linger，close 立即返回

                Log.i(TAG, "已连接考勤机 " + host + ":" + port);
                notifyState(ConnectionState.CONNECTED, "连接成功，等待刷卡信息…");
                attempt = 0;  // 连成功后复位退避状态

                runReceiveLoop(socket);

            } catch (SocketTimeoutException ex) {
                // Reads inside runReceiveLoop handle their own timeouts, so this timeout can only
                // come from connect.
                Log.w(TAG, "连接超时: " + ex.getMessage());
                notifyState(ConnectionState.SOCKET_ERROR, "连接超时（" + host + "）");

            } catch (ConnectException ex) {
                Log.w(TAG, "连接被拒绝: " + ex.getMessage());
                notifyState(ConnectionState.SOCKET_ERROR, "连接被拒绝（" + host + ":" + port + "）");

            } catch (NoRouteToHostException ex) {
                Log.w(TAG, "网络不可达: " + ex.getMessage());
                notifyState(ConnectionState.SOCKET_ERROR, "网络不可达（" + host + "）");

            } catch (IdleTimeoutException ex) {
                // This exception and the three caught above are IOException subclasses, so their
                // catches must stay before the IOException catch. Java rejects a subclass catch
                // placed after its superclass.
                Log.w(TAG, "空闲超时: " + ex.getMessage());
                notifyState(ConnectionState.IDLE_TIMEOUT, ex.getMessage());

            } catch (IOException ex) {
                Log.w(TAG, "连接异常: " + ex.getMessage());
                notifyState(ConnectionState.SOCKET_ERROR,
                        ex.getMessage() == null ? "连接错误" : ex.getMessage());

            } catch (Throwable t) {
                // 未知 error 也不让 worker 退出重连循环
                Log.e(TAG, "未知致命异常，保持重连循环", t);
                notifyState(ConnectionState.SOCKET_ERROR, "内部错误：" + t.getClass().getSimpleName());

            } finally {
                // Runs on every path, including a normal return once the loop sees running cleared
                // or the socket closed.
                closeQuietly(socket);
            }

            // Leaves without RECONNECT_WAIT when stop was called or when notifyState cleared
            // running for a non-reconnecting client.
            if (!running) break;

            // 退避后重连
            attempt++;
            long delayMs = Backoff.nextDelayMs(attempt);
            notifyState(ConnectionState.RECONNECT_WAIT,
                    (delayMs / 1000) + " 秒后自动重连…（第 " + attempt + " 次）");
            Log.i(TAG, String.format("下一次重连等待 %.1fs（attempt=%d）",
                    delayMs / 1000.0, attempt));

            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop ends here only if running was cleared.
                Thread.currentThread().interrupt();
                if (!running) break;
            }
        }
    }

    /**
     * 在已建连的 socket 上做帧装配收包。
     * 任意帧损坏都抛 IOException，由外层重连；合法帧回调给 listener。
     */
    private void runReceiveLoop(Socket socket) throws IOException {
        // Buffered and marked at each frame start, so a read timeout inside a frame goes back to
        // the frame start and keeps the bytes already read.
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Started with the time this connection was set up, and advanced only after a complete
        // frame.
        IdleTracker idle = new IdleTracker(IDLE_WINDOW_MS, System.currentTimeMillis());

        while (running && !socket.isClosed()) {
            // 关键：DataInputStream.readInt() 是「装配器」——保证读到 4 字节或抛异常。
            // 它会反复 read()，天然解决「一次 read 只返回 3 字节」的半包问题。
            // SO_TIMEOUT 到期时在这里捕获 SocketTimeoutException，再做应用层空闲检查。
            in.mark(8 + MAX_BODY_LEN);
            int flag;
            int length;
            try {
                // Both ints are big-endian. flag is not checked and appears only in the length
                // error message.
                flag   = in.readInt();
                length = in.readInt();
            } catch (SocketTimeoutException e) {
                // idle 检查：如果应用层 120 秒无数据，主动断开触发重连
                if (idle.isExpired(0)) {
                    throw new IdleTimeoutException(
                            "应用层空闲 " + idle.idleMs(0) / 1000 + " 秒，主动断开重连");
                }
                // Returns to the frame start. The loop then rechecks running, so stop takes effect
                // within one read timeout.
                in.reset();
                continue;
            }

            // A zero, negative or oversized length, such as -1 or 5,000,000, ends the connection
            // through the outer IOException path.
            if (length <= 0 || length > MAX_BODY_LEN) {
                throw new IOException("非法 bodyLen = " + length + ", flag=" + flag);
            }

            byte[] body = new byte[length];
            try {
                readFully(in, body);
            } catch (SocketTimeoutException e) {
                // 读 body 时超时：应用层空闲已超限则主动断开重连，否则回到帧头重读
                if (idle.isExpired(0)) {
                    throw new IdleTimeoutException(
                            "读到一半空闲超时 " + idle.idleMs(0) / 1000 + " 秒");
                }
                // A partial body does not count as activity, because tick runs only after a full
                // frame; the bytes already read are replayed after the reset.
                in.reset();
                continue;
            }

            idle.tick(System.currentTimeMillis());

            // 先截去 "@@" 残留字符串，再做 JSON 解析
            // 之后把 JSON 文本转成 ChildInfo，任何解析失败只输出日志，不影响后续收包
            ChildInfo c;
            try {
                // The charset-name form declares UnsupportedEncodingException, which the catch
                // below also covers.
                String jsonString = new String(body, "UTF-8");
                // Removes only one trailing "@@", so text ending in "@@@@" keeps two.
                jsonString = stripTailDelimiter(jsonString);
                JSONObject obj = new JSONObject(jsonString);
                c = ChildInfo.fromJson(obj);
                // A null from fromJson skips the frame without logging anything.
                if (c == null) continue;
            } catch (Exception parseEx) {
                Log.w(TAG, "JSON 解析失败，跳过该条消息: " + parseEx.getMessage());
                continue;
            }

            // 不允许回调内的异常冒到 worker 线程
            try {
                // Runs on the worker thread, so a slow listener delays reading the next frame.
                listener.onCardSwiped(c);
            } catch (Throwable t) {
                Log.e(TAG, "onCardSwiped 抛出异常，但 worker 线程继续", t);
            }
        }
    }

    // ---- 帧解析小工具 ----

    private static void readFully(DataInputStream in, byte[] buf) throws IOException {
        int read = 0;
        while (read < buf.length) {
            // read may return fewer bytes than asked, for example a 10-byte body arriving as 4
            // then 6. A result of -1 means the peer closed, and a read timeout propagates to the
            // caller.
            int r = in.read(buf, read, buf.length - read);
            if (r < 0) throw new IOException("stream closed by peer");
            read += r;
        }
    }

    private static String stripTailDelimiter(String raw) {
        if (raw == null) return null;
        if (raw.endsWith(TAIL_DELIMITER)) {
            return raw.substring(0, raw.length() - TAIL_DELIMITER.length());
        }
        return raw;
    }

    private void notifyState(ConnectionState state, String detail) {
        // Without auto-reconnect an error ends the loop; running is cleared before the listener
        // hears of it, so runningThreadAlive() is already false there.
        if (!autoReconnect && (state == ConnectionState.SOCKET_ERROR
                || state == ConnectionState.IDLE_TIMEOUT)) running = false;
        // Listener exceptions are logged and never reach the loop.
        try { listener.onConnectionState(state, detail); }
        catch (Throwable t) { Log.e(TAG, "onConnectionState 回调异常，忽略", t); }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        // Each step has its own try, so a failure shutting one direction still lets close run.
        try { if (!s.isInputShutdown())  s.shutdownInput();  } catch (IOException ignored) {}
        try { if (!s.isOutputShutdown()) s.shutdownOutput(); } catch (IOException ignored) {}
        try { s.close(); } catch (IOException ignored) { }
    }

    /** 应用层空闲自检异常 */
    static class IdleTimeoutException extends IOException {
        IdleTimeoutException(String msg) { super(msg); }
    }
}
