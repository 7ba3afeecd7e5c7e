/*
 * Stand-in for the attendance machine (a device that is not here). Not part of the app.
 *
 * Run: java stubs/AttendanceMachine.java PORT
 * Listens on 127.0.0.1:PORT, accepts the app's connection and sends each line typed on standard
 * input (one JSON object of ChildInfo's fields) as one frame in the format AttendanceClient reads:
 * 4-byte big-endian flag, 4-byte big-endian body length, UTF-8 body ending in "@@".
 * The connection stays open until the input ends and the program is stopped.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AttendanceMachine {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("attendance machine stand-in: waiting on 127.0.0.1:" + port);
            try (Socket app = server.accept()) {
                System.out.println("app connected from " + app.getRemoteSocketAddress()
                        + "; type one JSON swipe per line");
                DataOutputStream out = new DataOutputStream(app.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    byte[] body = (line.trim() + "@@").getBytes(StandardCharsets.UTF_8);
                    out.writeInt(1);
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                    System.out.println("sent " + body.length + " bytes");
                }
                System.out.println("input ended; connection kept open until stopped (Ctrl+C)");
                Thread.currentThread().join();
            }
        }
    }
}
