/*
 * Stand-in for the computer's side of the Wi-Fi sync (the desktop app, which is not part of this
 * repository), written from what SyncClient calls and nothing more. It keeps one state per app
 * (adhkar, baqarah, mushaf) in memory, answers GET and POST on /{app}/v1/state for a request that
 * gives its pairing code (the code query parameter or the x-pair-code header), and announces
 * itself by a UDP beacon every second on each app's port.
 *
 * Start: java stubs/SyncServer.java CODE [HTTP_PORT, default 8733] [BEACON_HOST, default 127.0.0.1]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
    static final List<String> APPS = List.of("adhkar", "baqarah", "mushaf");
    static final int[] UDP_PORTS = {8732, 8734, 8736};

    final String code;
    public final int port;
    public final Map<String, String> states = new ConcurrentHashMap<>();
    final HttpServer http;
    final DatagramSocket udp = new DatagramSocket();
    volatile boolean running = true;

    public static void main(String[] a) throws IOException {
        SyncServer s = new SyncServer(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 8733, a.length > 2 ? a[2] : "127.0.0.1");
        System.out.println("sync stand-in on port " + s.port + ", pairing code " + s.code);
    }

    public SyncServer(String code, int port, String beaconHost) throws IOException {
        this.code = code;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::answer);
        http.start();
        Thread t = new Thread(() -> { while (running) { beacon(beaconHost); try { Thread.sleep(1000); } catch (InterruptedException e) { return; } } });
        t.setDaemon(true); t.start();
    }

    void answer(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().split("/");
        String app = path.length == 4 && path[2].equals("v1") && path[3].equals("state") ? path[1] : "";
        int status = 200; String body = "";
        if (!APPS.contains(app)) status = 404;
        else if (!code.equals(given(x))) status = 403;
        else if (x.getRequestMethod().equals("POST")) states.put(app, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (status == 200) body = "{\"state\":" + states.getOrDefault(app, "{}") + "}";
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    /** The pairing code from the query's code parameter, else from the x-pair-code header. */
    static String given(HttpExchange x) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith("code=")) return URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8);
        return x.getRequestHeaders().getFirst("x-pair-code");
    }

    void beacon(String host) {
        for (int i = 0; i < APPS.size(); i++) try {
            byte[] b = ("{\"app\":\"" + APPS.get(i) + "\",\"v\":1,\"deviceId\":\"pc-" + port + "\",\"name\":\"الكمبيوتر\",\"port\":" + port + "}")
                    .getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), UDP_PORTS[i]));
        } catch (IOException ignored) {}
    }

    public void stop() { running = false; http.stop(0); udp.close(); }
}
