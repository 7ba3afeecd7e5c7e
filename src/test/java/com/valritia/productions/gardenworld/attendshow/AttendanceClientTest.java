/*
 * Checks how AttendanceClient reacts to bad frames, with a loopback ServerSocket standing in for
 * the attendance machine. Setup starts a client that connects to that socket. Its listener puts
 * every ConnectionState and every ChildInfo onto one blocking queue in arrival order. next() takes
 * them one at a time, so a test can assert the exact sequence.
 */
package com.valritia.productions.gardenworld.attendshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valritia.productions.gardenworld.attendshow.model.ChildInfo;
import com.valritia.productions.gardenworld.attendshow.net.AttendanceClient;
import com.valritia.productions.gardenworld.attendshow.net.AttendanceClient.ConnectionState;
import com.valritia.productions.gardenworld.attendshow.net.AttendanceClientListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Frame rules of AttendanceClient against a ServerSocket playing the attendance machine. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceClientTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ServerSocket machine;
    private AttendanceClient client;

    @Before public void connect() throws Exception {
        machine = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        machine.setSoTimeout(10_000);
        // The third argument is true here, and with it the client reports RECONNECT_WAIT after an
        // error, as the bad-length test expects.
        client = new AttendanceClient("127.0.0.1", machine.getLocalPort(), true, new AttendanceClientListener() {
            @Override public void onCardSwiped(ChildInfo child) { events.add(child); }
            @Override public void onConnectionState(ConnectionState state, String detail) { events.add(state); }
        });
        client.start();
    }

    @After public void close() throws Exception {
        client.stop();
        machine.close();
    }

    private Object next() throws InterruptedException {
        // Events come from the client's own thread, so each one is waited for, up to 10 s, instead
        // of being read at once.
        Object e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("timed out", e);
        return e;
    }

    @Test public void badLengthDropsTheConnectionAndSchedulesReconnect() throws Exception {
        try (Socket s = machine.accept()) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(1);
            // A length one past 4 MiB (4,194,305) with no body after it, so the error must come
            // from the header alone.
            out.writeInt(4 * 1024 * 1024 + 1);
            out.flush();
            assertEquals(ConnectionState.CONNECTING, next());
            assertEquals(ConnectionState.CONNECTED, next());
            assertEquals(ConnectionState.SOCKET_ERROR, next());
            assertEquals(ConnectionState.RECONNECT_WAIT, next());
            s.setSoTimeout(10_000);
            // -1 means the client closed its end after the error; the 10 s timeout keeps a socket
            // that is still open from blocking the test forever.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test public void badJsonIsSkippedAndTheNextFrameArrives() throws Exception {
        try (Socket s = machine.accept()) {
            // An incomplete JSON body inside a well-formed frame; the sequence below has no
            // SOCKET_ERROR, so the frame is skipped and the connection stays up.
            s.getOutputStream().write(MainActivityTest.frame("{\"child_name\":"));
            s.getOutputStream().write(MainActivityTest.frame("{\"child_cardid\":\"C9\"}"));
            assertEquals(ConnectionState.CONNECTING, next());
            assertEquals(ConnectionState.CONNECTED, next());
            assertEquals("C9", ((ChildInfo) next()).child_cardid);
        }
    }
}
