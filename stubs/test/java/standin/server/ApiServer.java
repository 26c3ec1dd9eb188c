// Stand-in for the Clouttery API server, used by the app's start and by the tests (runs in the app's JVM).
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Keeps accounts, devices, battery points and notices in memory and speaks the app's signed envelope. */
public final class ApiServer {
    public static class Account {
        public final String name;
        public String userInfo, accountInfo;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final List<Notice> notices = new ArrayList<>();
        Account(String name) { this.name = name; userInfo = "Signed in as " + name; refresh(); }
        void refresh() { accountInfo = "Account " + name + ", " + devices.size() + " devices"; }
    }

    public static class Device {
        public String id, type = "native", name = "New device", lastAlert = "none";
        public int charge, criticalBelow = 15, chargedOver = 95;
        public boolean charging, notifsEnabled = true;
        public long lastSeen;
        public final List<Point> points = new ArrayList<>();
    }

    public static class Point {
        public long timestamp;
        public int percentage, tension, capacity, temperature;
        public boolean charging;
    }

    public static class Notice {
        public int id;
        public String type, deviceId, title, body, url = "";
        public long date;
        public final Set<String> readBy = new HashSet<>();
    }

    private static class Session { String publicKey, nonce = "", account, deviceId, pairing; byte[] key; }
    private static class Pending { String id, code, account; }
    private static class Detached { String pairId, sid, csrf; }
    private static class Reply { int status = 200; String body, type = "text/plain; charset=utf-8", cookie; }

    private static ApiServer running;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pending> pendings = new HashMap<>();
    private final Map<String, Detached> detached = new HashMap<>();
    private final Map<String, String[]> pairings = new HashMap<>(); // token -> {account, device id}
    private int nextNoticeId = 1;
    private final int port;

    public static synchronized ApiServer start(int port) {
        if (running != null) return running;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ApiServer s = new ApiServer(http.getAddress().getPort());
            http.createContext("/", s::handle);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-api");
                t.setDaemon(true);
                return t;
            }));
            Thread t = new Thread(http::start); // the dispatcher thread inherits daemon status from its starter
            t.setDaemon(true);
            t.start();
            t.join();
            return running = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in API server cannot start on port " + port, e);
        }
    }

    private ApiServer(int port) { this.port = port; }

    public String base() { return "http://127.0.0.1:" + port; }

    public synchronized Account account(String name) { return accounts.get(name); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) { r = route(ex, body); }
        } catch (Exception e) {
            r = text(400, "bad request: " + e);
        }
        byte[] out = r.body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) setCookie(ex.getResponseHeaders(), r.cookie);
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // Headers sends "Set-cookie", but the JDK's HttpURLConnection (the app's, under Robolectric) looks up
    // "Set-Cookie" case-sensitively: so the exact name goes into Headers' own map.
    @SuppressWarnings("unchecked")
    private static void setCookie(Headers h, String value) {
        try {
            Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object u = uf.get(null);
            Object off = u.getClass().getMethod("objectFieldOffset", Field.class).invoke(u, Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) u.getClass().getMethod("getObject", Object.class, long.class).invoke(u, h, off))
                    .put("Set-Cookie", new ArrayList<>(List.of(value)));
        } catch (Exception | LinkageError e) {
            h.add("Set-Cookie", value);
        }
    }

    private static Reply text(int status, String body) { Reply r = new Reply(); r.status = status; r.body = body; return r; }

    private static Reply json(JSONObject j) { Reply r = text(200, j.toString()); r.type = "application/json"; return r; }

    private static Reply html(String inner) {
        Reply r = text(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + inner + "</body></html>");
        r.type = "text/html; charset=utf-8";
        return r;
    }

    private Reply route(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (method.equals("GET")) {
            if (path.startsWith("/pairpage/")) return pairPage(path.substring(10), ex.getRequestURI().getRawQuery());
            if (path.startsWith("/detached/")) return detachedConfig(path.substring(10));
            if (path.equals("/manage")) return html("<h1>Clouttery account management</h1>");
            if (path.equals("/help")) return html("<h1>Clouttery help</h1>");
            return text(404, "not found");
        }
        if (!method.equals("POST")) return text(405, "method not allowed");
        if (path.startsWith("/detached/") && path.endsWith("/post")) return detachedPost(path.substring(10, path.length() - 5), ex, body);
        return envelope(path, body);
    }

    private String random(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    // ---- envelope: Base64 JSON, signed with HMAC-SHA256, AES-CBC (zero-byte padded) once the session has a key

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256"); // HMAC under an empty key = HMAC under 64 zero bytes
        mac.init(new SecretKeySpec(key == null ? new byte[64] : key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    private static Cipher aes(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static String open(byte[] key, String contents) throws Exception {
        byte[] raw = Base64.getDecoder().decode(contents);
        if (key == null) return new String(raw, UTF_8);
        if (raw.length < 32 || raw.length % 16 != 0) throw new IllegalArgumentException("bad ciphertext length");
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(raw, 16)).doFinal(raw, 16, raw.length - 16);
        int n = plain.length;
        while (n > 0 && plain[n - 1] == 0) n--;
        return new String(plain, 0, n, UTF_8);
    }

    private String seal(byte[] key, String json) throws Exception {
        byte[] data = json.getBytes(UTF_8);
        if (key == null) return Base64.getEncoder().encodeToString(data);
        byte[] iv = new byte[16];
        rnd.nextBytes(iv);
        byte[] ct = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        byte[] all = Arrays.copyOf(iv, 16 + ct.length);
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    private Reply envelope(String path, String body) throws Exception {
        JSONObject inner;
        Session s;
        try {
            JSONObject env = new JSONObject(body);
            String pub = env.getString("publicKey"), contents = env.getString("hashedContents");
            if (pub.isEmpty()) {
                s = new Session();
                s.publicKey = random(24);
            } else if ((s = sessions.get(pub)) == null) return text(400, "unknown session");
            if (!MessageDigest.isEqual(hmac(s.key, contents), Base64.getDecoder().decode(env.getString("hash"))))
                return text(400, "bad hash");
            inner = new JSONObject(open(s.key, contents));
            if (!pub.isEmpty() && !s.nonce.equals(inner.getString("nonce"))) return text(400, "bad nonce");
            if (!path.equals(inner.getString("path")) || !"POST".equals(inner.getString("method"))) return text(400, "path mismatch");
        } catch (Exception e) {
            return text(400, "undecodable envelope: " + e.getMessage());
        }
        sessions.put(s.publicKey, s);
        String msg = new String(Base64.getDecoder().decode(inner.getString("message")), UTF_8);
        byte[] key = s.key; // the /auth reply goes out before the session's new key applies
        Object result = call(path, s, msg.trim().isEmpty() ? new JSONObject() : new JSONObject(msg));
        String payload = result instanceof String ? JSONObject.quote((String) result) : result.toString();
        s.nonce = random(16);
        JSONObject out = new JSONObject().put("timestamp", now()).put("path", path).put("method", "POST").put("nonce", s.nonce)
                .put("error", payload.startsWith("\"err:"))
                .put("message", Base64.getEncoder().encodeToString(payload.getBytes(UTF_8)));
        String contents = seal(key, out.toString());
        return json(new JSONObject().put("publicKey", s.publicKey)
                .put("hash", Base64.getEncoder().encodeToString(hmac(key, contents))).put("hashedContents", contents));
    }

    // ---- calls

    private Object call(String path, Session s, JSONObject req) throws Exception {
        switch (path) {
            case "/pair": {
                Pending p = new Pending();
                p.id = random(12);
                p.code = String.format("%06d", rnd.nextInt(1_000_000));
                pendings.put(p.id, p);
                return new JSONObject().put("pairID", p.id).put("authURL", base() + "/pairpage/" + p.id);
            }
            case "/completepair": return completePair(req);
            case "/pairdetachedauth": {
                Pending p = pendings.get(req.optString("pairID"));
                if (p == null) return "err:pair";
                Detached d = new Detached();
                d.pairId = p.id;
                String token = random(16);
                detached.put(token, d);
                return new JSONObject().put("authURL", base() + "/detached/" + token);
            }
            case "/auth": {
                String[] p = pairings.get(req.optString("accountPairing"));
                Account a = p == null ? null : accounts.get(p[0]);
                if (a == null || !a.devices.containsKey(p[1])) return "err:session:pairing";
                s.key = new byte[48];
                rnd.nextBytes(s.key);
                s.account = p[0];
                s.deviceId = p[1];
                s.pairing = req.getString("accountPairing");
                return new JSONObject().put("privateKey", Base64.getEncoder().encodeToString(s.key)).put("endpoint", "")
                        .put("managementURL", base() + "/manage").put("accountInfo", a.accountInfo).put("userInfo", a.userInfo);
            }
            case "/unpair":
                if (s.pairing != null) pairings.remove(s.pairing);
                s.account = s.deviceId = s.pairing = null;
                return "ok";
        }
        Account a = s.account == null ? null : accounts.get(s.account);
        Device self = a == null ? null : a.devices.get(s.deviceId);
        if (self == null) return "err:session";
        switch (path) {
            case "/updatedevice": {
                Device d = a.devices.get(req.optString("id"));
                if (d == null) return "err:device";
                applyFields(d, req);
                checkNotice(a, d);
                return "ok";
            }
            case "/deletedevice": {
                String id = req.optString("deviceID");
                if (a.devices.remove(id) == null) return "err:device";
                pairings.values().removeIf(p -> p[0].equals(a.name) && p[1].equals(id));
                a.refresh();
                return "ok";
            }
            case "/getdevice": return getDevice(a, req);
            case "/sync": return sync(a, self, req);
        }
        return "err:call";
    }

    private static void applyFields(Device d, JSONObject j) {
        d.type = j.optString("type", d.type);
        d.name = j.optString("name", d.name);
        d.charge = j.optInt("charge", d.charge);
        d.charging = j.optBoolean("charging", d.charging);
        d.criticalBelow = j.optInt("criticalBelow", d.criticalBelow);
        d.chargedOver = j.optInt("chargedOver", d.chargedOver);
        d.notifsEnabled = j.optBoolean("notifsEnabled", d.notifsEnabled);
    }

    private Object completePair(JSONObject req) throws Exception {
        Pending p = pendings.get(req.optString("pairID"));
        if (p == null || !p.code.equals(req.optString("code"))) return "err:pair";
        pendings.remove(p.id);
        detached.values().removeIf(d -> d.pairId.equals(p.id));
        Account a = accountFor(p.account == null ? "default" : p.account);
        Device d = new Device(); // fields the request leaves out keep the defaults
        d.id = "dev-" + random(8);
        JSONObject in = req.optJSONObject("device");
        if (in != null) applyFields(d, in);
        a.devices.put(d.id, d);
        a.refresh();
        String token = random(24);
        pairings.put(token, new String[] {a.name, d.id});
        return new JSONObject().put("accountPairing", token).put("deviceID", d.id);
    }

    private Account accountFor(String name) { return accounts.computeIfAbsent(name, Account::new); }

    private Object getDevice(Account a, JSONObject req) throws Exception {
        Device d = a.devices.get(req.optString("id"));
        if (d == null) return "err:device";
        long from = req.optLong("from", Long.MIN_VALUE), till = req.optLong("till", Long.MAX_VALUE);
        List<Point> pts = new ArrayList<>();
        for (Point p : d.points) if (p.timestamp >= from && p.timestamp <= till) pts.add(p);
        pts.sort(Comparator.comparingLong(p -> p.timestamp));
        JSONArray arr = new JSONArray();
        int n = pts.size(), cycles = 0, discharges = 0, accumulated = 0;
        double pctSum = 0, tensionSum = 0;
        for (int i = 0; i < n; i++) {
            Point p = pts.get(i), prev = i > 0 ? pts.get(i - 1) : null;
            arr.put(new JSONObject().put("capacity", p.capacity).put("charging", p.charging)
                    .put("percentage", p.percentage).put("tension", p.tension).put("timestamp", p.timestamp));
            pctSum += p.percentage;
            tensionSum += p.tension;
            if (p.charging && (prev == null || !prev.charging)) cycles++;
            if (p.percentage < 7 && (prev == null || prev.percentage >= 7)) discharges++;
            if (prev != null && p.charging && p.percentage > prev.percentage) accumulated += p.percentage - prev.percentage;
        }
        JSONObject stats = new JSONObject().put("accumulatedCharge", accumulated).put("chargeCycles", cycles)
                .put("fullDischarges", discharges).put("averagePercentage", n == 0 ? 0.0 : pctSum / n)
                .put("averageTension", n == 0 ? 0.0 : tensionSum / n)
                .put("timespan", n < 2 ? 0 : pts.get(n - 1).timestamp - pts.get(0).timestamp).put("count", n);
        return new JSONObject().put("datapoints", arr).put("everStats", stats);
    }

    private Object sync(Account a, Device self, JSONObject req) throws Exception {
        JSONArray in = req.optJSONArray("datapoints");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject j = in.getJSONObject(i);
            Point p = new Point();
            p.timestamp = j.getLong("timestamp");
            p.percentage = j.optInt("percentage");
            p.tension = j.optInt("tension");
            p.capacity = j.optInt("capacity");
            p.temperature = j.optInt("temperature");
            p.charging = j.optBoolean("charging");
            self.points.removeIf(o -> o.timestamp == p.timestamp); // a point sent again replaces the old one
            self.points.add(p);
        }
        self.points.sort(Comparator.comparingLong(p -> p.timestamp));
        if (in != null && in.length() > 0) {
            Point last = self.points.get(self.points.size() - 1);
            self.charge = last.percentage;
            self.charging = last.charging;
        }
        self.lastSeen = now();
        checkNotice(a, self);
        JSONArray read = req.optJSONArray("readNotifications");
        Set<Integer> readIds = new HashSet<>();
        for (int i = 0; read != null && i < read.length(); i++) readIds.add(read.optInt(i, -1));
        for (Notice n : a.notices) if (readIds.contains(n.id)) n.readBy.add(self.id);
        JSONArray devs = new JSONArray(), notes = new JSONArray();
        for (Device d : a.devices.values())
            devs.put(new JSONObject().put("id", d.id).put("type", d.type).put("name", d.name).put("charge", d.charge)
                    .put("charging", d.charging).put("criticalBelow", d.criticalBelow).put("chargedOver", d.chargedOver)
                    .put("notifsEnabled", d.notifsEnabled).put("lastSeen", d.lastSeen));
        for (Notice n : a.notices)
            if (!n.deviceId.equals(self.id) && !n.readBy.contains(self.id))
                notes.put(new JSONObject().put("id", n.id).put("type", n.type).put("deviceId", n.deviceId).put("title", n.title)
                        .put("body", n.body).put("url", n.url == null ? "" : n.url).put("date", n.date));
        return new JSONObject().put("devices", devs).put("notifications", notes);
    }

    /** After a device's state changes: a notice when its alert (low battery / charged) turns into a new one. */
    private void checkNotice(Account a, Device d) {
        String alert = !d.charging && d.charge <= d.criticalBelow ? "lowBattery"
                : d.charging && d.charge >= d.chargedOver ? "charged" : "none";
        if (!alert.equals(d.lastAlert) && !alert.equals("none")) {
            Notice n = new Notice();
            n.id = nextNoticeId++;
            n.type = alert;
            n.deviceId = d.id;
            n.title = d.name + (alert.equals("lowBattery") ? " is low on battery" : " is charged");
            n.body = d.name + " is at " + d.charge + "%.";
            n.date = now();
            a.notices.add(n);
        }
        d.lastAlert = alert;
    }

    // ---- web pages of the pairing flow

    /** Stands for the account's sign-in page: visiting it signs in and binds the pending pairing. */
    private Reply pairPage(String pairId, String rawQuery) {
        Pending p = pendings.get(pairId);
        if (p == null) return text(404, "unknown pairing");
        String account = null;
        boolean google = false;
        for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (kv.startsWith("account=") && kv.length() > 8) account = URLDecoder.decode(kv.substring(8), UTF_8);
            if (kv.equals("google=1")) google = true;
        }
        if (account != null) p.account = account;
        else if (p.account == null) p.account = "default"; // keeps an account set by the Google sign-in
        Account a = accountFor(p.account);
        String self = base() + "/pairpage/" + p.id + "?account=" + URLEncoder.encode(a.name, UTF_8) + (google ? "&google=1" : "");
        return html("<h1>" + a.userInfo.replace("&", "&amp;").replace("<", "&lt;")
                + "</h1><p>Pairing code: <span id=\"paircode\" data-google=\"" + (google ? "1" : "0") + "\">" + p.code
                + "</span></p><button onclick=\"HtmlViewer.googleAuthButtonPressed('" + self + "')\">Sign in with Google</button>");
    }

    private Reply detachedConfig(String token) throws Exception {
        Detached d = detached.get(token);
        if (d == null || !pendings.containsKey(d.pairId)) return text(404, "unknown token");
        d.sid = random(16);
        d.csrf = random(16);
        Reply r = json(new JSONObject().put("postURL", base() + "/detached/" + token + "/post")
                .put("csrfToken", d.csrf).put("oauth2clientID", "standin-client-id"));
        r.cookie = "sid=" + d.sid;
        return r;
    }

    private Reply detachedPost(String token, HttpExchange ex, String body) throws Exception {
        Detached d = detached.get(token);
        Pending p = d == null ? null : pendings.get(d.pairId);
        String sid = null, idToken = "";
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split("[;,]"))
                if (c.trim().startsWith("sid=")) sid = c.trim().substring(4).replace("\"", "");
        try { idToken = new JSONObject(body).optString("idToken"); } catch (Exception e) { /* stays empty */ }
        if (p == null || d.sid == null || !d.sid.equals(sid) || idToken.isEmpty()
                || !d.csrf.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) return text(400, "err");
        p.account = accountFor(idToken).name;
        detached.remove(token);
        return json(new JSONObject().put("continueURL", base() + "/pairpage/" + p.id + "?google=1"));
    }
}
