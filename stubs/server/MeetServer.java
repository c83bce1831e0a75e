// Stand-in for the two servers the app talks to (stubs/server): the meeting backend (GET /join) and
// the LiveKit media server (/rtc, /rtc/track, /rtc/leave), on the JDK alone, with plain HTTP and one
// event a line; no media. Run: java stubs/server/MeetServer.java [port] (default 7880, on 127.0.0.1).
package meet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MeetServer {
    private static final String SECRET = System.getenv().getOrDefault("MEET_SECRET", "meet-stand-in-secret");
    private static final String END = "";

    /** One participant's stream: the lines still to send, and its published track kinds. */
    private static final class Member {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Set<String> tracks = new HashSet<>();
    }

    /** Room code -> identity -> member; each room is guarded by its own lock. */
    private final Map<String, Map<String, Member>> rooms = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7880;
        start(port);
        System.out.println("MeetServer on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        MeetServer meet = new MeetServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/join", meet::join);
        http.createContext("/rtc", meet::rtc);
        http.start();
        return http;
    }

    private void join(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String code = q.getOrDefault("code", "").trim(), name = q.getOrDefault("name", "").trim();
        if (code.isEmpty() || name.isEmpty()) {
            send(ex, 400, "请填写会议号和名字");
            return;
        }
        String token = sign(UUID.randomUUID() + "\n" + code + "\n" + name);
        send(ex, 200, "{\"url\":" + json("http://" + ex.getRequestHeaders().getFirst("Host"))
            + ",\"token\":" + json(token) + ",\"title\":" + json("会议 " + code) + "}");
    }

    private void rtc(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String[] t = verify(q.get("access_token"));
        if (t == null) {
            send(ex, 401, "令牌无效，无法加入会议");
            return;
        }
        String id = t[0];
        // Rooms are made on first use and never removed here, even when empty, whereas a LiveKit
        // server closes a room some time after its last participant leaves.
        Map<String, Member> room = rooms.computeIfAbsent(t[1], k -> new LinkedHashMap<>());
        switch (ex.getRequestURI().getPath()) {
            case "/rtc":
                stream(ex, room, id);
                return;
            case "/rtc/track":
                String kind = q.getOrDefault("kind", "");
                boolean on = "true".equals(q.get("on"));
                // Only audio and screen kinds are accepted here, so camera video gets a 400, while
                // a LiveKit server lets a participant publish camera tracks too.
                if (!kind.matches("audio|screen")) {
                    send(ex, 400, "未知的轨道类型");
                    return;
                }
                synchronized (room) {
                    Member me = room.get(id);
                    if (me == null) {
                        send(ex, 404, "不在会议中");
                        return;
                    }
                    if (on ? me.tracks.add(kind) : me.tracks.remove(kind)) {
                        tell(room, me, (on ? "track_published " : "track_unpublished ") + id + " " + kind);
                    }
                }
                send(ex, 204, "");
                return;
            case "/rtc/leave":
                synchronized (room) {
                    Member me = room.remove(id);
                    if (me != null) {
                        me.lines.add(END);
                        tell(room, me, "participant_disconnected " + id);
                    }
                }
                send(ex, 204, "");
                return;
            default:
                send(ex, 404, "not found");
        }
    }

    /** The participant's event stream: who is there, `joined ID`, then live lines and a ping every 2 s. */
    private void stream(HttpExchange ex, Map<String, Member> room, String id) {
        Member me = new Member();
        synchronized (room) {
            room.forEach((other, m) -> {
                if (other.equals(id)) return;
                me.lines.add("participant_connected " + other);
                m.tracks.forEach(kind -> me.lines.add("track_published " + other + " " + kind));
            });
            me.lines.add("joined " + id);
            Member old = room.put(id, me);
            if (old == null) {
                tell(room, me, "participant_connected " + id);
            } else {
                // The same identity back on a new stream keeps its tracks; the old stream ends.
                me.tracks.addAll(old.tracks);
                // Other members get no event for the swap, whereas a LiveKit server disconnects
                // the earlier participant of a duplicate identity, and its tracks leave with it.
                old.lines.add(END);
            }
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            for (String line; !END.equals(line = me.lines.poll(2, TimeUnit.SECONDS)); ) {
                out.write(((line == null ? "ping" : line) + "\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The stream broke: its participant is dropped below.
        } finally {
            synchronized (room) {
                if (room.remove(id, me)) tell(room, me, "participant_disconnected " + id);
            }
        }
    }

    private static void tell(Map<String, Member> room, Member from, String line) {
        for (Member m : room.values()) if (m != from) m.lines.add(line);
    }

    /**
     * Tokens here are the URL-safe base64 payload, a dot and its HMAC-SHA256, with no expiry or
     * grants, unlike the JWT access tokens a LiveKit server checks.
     */
    private static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA256"));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            byte[] p = payload.getBytes(UTF_8);
            return b64.encodeToString(p) + "." + b64.encodeToString(mac.doFinal(p));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token's identity, room and name, or null when its signature is wrong. */
    private static String[] verify(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), UTF_8);
            return MessageDigest.isEqual(sign(payload).getBytes(UTF_8), token.getBytes(UTF_8)) ? payload.split("\n", 3) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
