/*
 * Stand-in replacement of the app's backend, for running and testing the app against it; not the
 * real service. JDK only (com.sun.net.httpserver), in-memory state, bound to 127.0.0.1.
 * Serves <base>api/<controller>/<action> (the app's calls), <base>passenger/... and <base>admin/...
 * (the other sides of the trips), <base>push/fetch?token= (queued pushes) and <base>files/<name>.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every request goes through handle, which counts it as begun and as answered around reply. reply
 * reads the query and body into a Req, then does one of three things: it serves a stored file,
 * hands over and clears a token's queued pushes, or routes controller/action (a leading "api"
 * segment is dropped) to DriverApi, RideApi or UserApi. Handlers take the Store's lock before
 * reading or changing it, because the cached pool runs requests at the same time. A missing
 * session on a closed path gives 403 "Forbidden", an unrouted action 404 and a thrown exception
 * 500 with its text. Other replies are JSON from the local writer.
 */
public class BackendServer {
    /** Paths answered without a known auth_code (registration steps name the driver by ?id=). */
    static final Set<String> OPEN = Set.of("country/index", "country/locations", "country/city-admin", "bank/index",
            "driver/login", "driver/signup", "driver/resend", "driver/verify", "driver/information",
            "driver/resident-proof", "driver/vehicle-info", "driver/vehicle-image", "driver/bank-detail",
            "driver/update-location", "user/check-mail", "user/forgot-password", "user/verify-account-password", "user/delete-user", "user/logout");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Store s = new Store();
    /** Requests begun and answered, so a caller can wait until the server is quiet. */
    private final AtomicInteger begun = new AtomicInteger(), answered = new AtomicInteger();

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    public static BackendServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            BackendServer b = new BackendServer(h);
            h.createContext("/", b::handle);
            h.setExecutor(b.pool);
            h.start();
            b.s.base = b.baseUrl();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** How many requests were answered; -1 while one is still being handled. */
    public int answered() {
        int a = answered.get();
        return a == begun.get() ? a : -1;
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    /** One request: its path parts, query and form fields, uploaded files (field → URL) and the caller. */
    static class Req {
        String ctl = "", act = "", auth, lang;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>(), up = new HashMap<>();
        Store.User me;

        /** Form field, then query field; null when absent. */
        String p(String k) {
            String v = f.get(k);
            return v != null ? v : q.get(k);
        }

        String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v.trim();
        }

        int i(String k) {
            try {
                return Integer.parseInt(p(k, "").trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private void handle(HttpExchange x) throws IOException {
        begun.incrementAndGet();
        try {
            reply(x);
        } finally {
            answered.incrementAndGet();
        }
    }

    private void reply(HttpExchange x) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = x.getRequestURI().getPath();
            Req q = new Req();
            form(q.q, x.getRequestURI().getRawQuery());
            body(q, x);
            List<String> seg = new ArrayList<>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
            if (seg.size() == 2 && seg.get(0).equals("files")) {
                synchronized (s) {
                    out = s.files.get(seg.get(1));
                }
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
                type = seg.get(1).endsWith(".txt") ? "text/plain" : "application/octet-stream";
            } else if (path.equals("/push/fetch")) {
                List<Map<String, String>> l;
                synchronized (s) {
                    l = s.pushes.remove(q.p("token", ""));
                }
                out = json(Store.m("status", "OK", "list", l == null ? List.of() : l)).getBytes(StandardCharsets.UTF_8);
            } else {
                if (seg.size() == 3 && seg.get(0).equals("api")) seg.remove(0);
                Map<String, Object> r = new LinkedHashMap<>();
                if (seg.size() != 2) {
                    code = 404;
                    r.put("status", "NOK");
                    r.put("error", "Unknown path");
                } else {
                    q.ctl = seg.get(0).toLowerCase();
                    q.act = seg.get(1).toLowerCase();
                    r.put("controller", q.ctl);
                    r.put("action", q.act);
                    r.put("status", "OK");
                    synchronized (s) {
                        q.auth = x.getRequestHeaders().getFirst("auth_code");
                        q.lang = x.getRequestHeaders().getFirst("language");
                        q.me = s.sessions.get(q.auth);
                        boolean open = OPEN.contains(q.ctl + "/" + q.act) || q.ctl.equals("passenger") || q.ctl.equals("admin");
                        if (q.me == null && !open) {
                            r = null;
                        } else {
                            boolean known = switch (q.ctl) {
                                case "driver" -> DriverApi.run(s, q, r);
                                case "ride", "passenger", "admin" -> RideApi.run(s, q, r);
                                default -> UserApi.run(s, q, r);
                            };
                            if (!known) {
                                code = 404;
                                Store.fail(r, "Unknown endpoint");
                            }
                        }
                    }
                }
                if (r == null) {
                    code = 403;
                    out = "Forbidden".getBytes(StandardCharsets.UTF_8);
                } else {
                    out = json(r).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = json(Store.m("status", "NOK", "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** Decodes "a=1&&b=2" style text into the map (empty pieces skipped). */
    static void form(Map<String, String> m, String raw) {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Reads an url-encoded or multipart body; uploaded files are kept in the store by a new name. */
    private void body(Req q, HttpExchange x) throws IOException {
        byte[] b = x.getRequestBody().readAllBytes();
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (!ct.toLowerCase().startsWith("multipart/")) {
            form(q.f, new String(b, StandardCharsets.UTF_8));
            return;
        }
        String bd = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("--" + bd).getBytes(StandardCharsets.ISO_8859_1);
        int at = find(b, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int next = find(b, sep, start);
            if (next < 0) break;
            int hEnd = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0 || hEnd > next) break;
            String head = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
            int from = hEnd + 4, to = next - 2;
            String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.matches("(?is).*\\bfilename=\"[^\"]*\".*")) {
                String fn = head.replaceAll("(?is).*\\bfilename=\"([^\"]*)\".*", "$1").replaceAll("[^A-Za-z0-9._-]", "_");
                synchronized (s) {
                    String stored = s.id() + "_" + (fn.isEmpty() ? "file" : fn);
                    s.files.put(stored, Arrays.copyOfRange(b, from, Math.max(from, to)));
                    q.up.put(name, s.base + "files/" + stored);
                }
            } else {
                q.f.put(name, new String(b, from, Math.max(0, to - from), StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int find(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(sb, o);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                json(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
