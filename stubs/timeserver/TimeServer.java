/* Stand-in for the app's time server, whose real address is unknown: a small HTTP server on this
 * machine that answers any request with its own clock, shifted by the offset it was started with,
 * in the Date header. res/xml/config.xml (preference TimeSyncServer) points the app at it.
 * Alone: java stubs/timeserver/TimeServer.java [port, 18123] [offset in ms, 0]
 */
package timeserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class TimeServer implements Closeable {
    public static final int PORT = 18123;

    private final ServerSocket socket;
    private final long offsetMillis;

    public TimeServer(int port, long offsetMillis) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.offsetMillis = offsetMillis;
        Thread thread = new Thread(this::serve, "time-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                do {
                    line = request.readLine();
                } while (line != null && !line.isEmpty());
                String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().plusMillis(offsetMillis).atZone(ZoneOffset.UTC));
                client.getOutputStream().write(("HTTP/1.1 204 No Content\r\nDate: " + date + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // the socket was closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        long offsetMillis = args.length > 1 ? Long.parseLong(args[1]) : 0;
        new TimeServer(port, offsetMillis);
        System.out.println("Time server on localhost:" + port + ", offset " + offsetMillis + " ms");
        Thread.currentThread().join();
    }
}
