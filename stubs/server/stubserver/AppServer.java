/*
 * Stand-in for the app's server, not the real one: a small working replacement that runs on
 * loopback for runs and tests (with Api, State and Pages beside it). The app posts form fields to /service/<path> and reads
 * {"code","msg","data"}; files go up to /f/u/ and come back from /f/d/ and /f/v/; the web pages
 * the app opens are served as tiny HTML. State is in memory, seeded from /stubserver/seed.json.
 * SMS codes are printed to stdout, as an SMS gateway stand-in.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final State state = new State();
    private final Api api = new Api(state);
    private final Pages pages = new Pages(state);
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to mobile, or null. */
    public String lastCode(String mobile) {
        synchronized (state) {
            return state.sent.get(mobile);
        }
    }

    /** The fields of the last request to a /service path (e.g. "/user/login"), or null. */
    public Map<String, String> lastParams(String path) {
        synchronized (state) {
            return lastForms.get(path);
        }
    }

    /** Publishes a release: the update check answers version and require, the APK is served at its url. */
    public void release(String version, boolean require, byte[] apk) {
        synchronized (state) {
            com.google.gson.JsonObject v = state.seed.getAsJsonObject("app_version");
            v.addProperty("version", version);
            v.addProperty("require", require);
            String file = v.get("file").getAsString();
            state.files.put(file, new State.Stored(apk, typeOf(file), file));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String origin = host == null ? origin() : "http://" + host;
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/f/u")) {
                upload(ex, body);
            } else if (path.startsWith("/f/d/") || path.startsWith("/f/v/")) {
                download(ex, URLDecoder.decode(path.substring(5), StandardCharsets.UTF_8));
            } else if (path.startsWith("/service/")) {
                Map<String, String> p = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), p);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    form(new String(body, StandardCharsets.UTF_8), p);
                String sub = path.substring("/service".length()), page;
                synchronized (state) {
                    lastForms.put(sub, p);
                    page = pages.render(sub, p);
                }
                if (page != null) send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                else json(ex, () -> api.call(sub, p, origin));
            } else {
                json(ex, () -> {
                    throw new Api.Fail(0, "接口不存在");
                });
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, () -> {
                throw new Api.Fail(0, "服务器错误");
            });
        } finally {
            ex.close();
        }
    }

    private interface Call {
        Object run();
    }

    private void json(HttpExchange ex, Call call) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        try {
            Object data;
            synchronized (state) {
                data = call.run();
            }
            String msg = "成功";
            if (data instanceof Api.Ok) {
                msg = ((Api.Ok) data).msg();
                data = ((Api.Ok) data).data();
            }
            r.put("code", 1);
            r.put("msg", msg);
            if (data != null) r.put("data", data);
        } catch (Api.Fail f) {
            r.put("code", f.code);
            r.put("msg", f.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head) ex.getResponseBody().write(bytes);
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            if (!k.isEmpty()) into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String typeOf(String name) {
        String n = name.toLowerCase();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Object> infos = new ArrayList<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2, next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String field = attr(head, "name"), file = attr(head, "filename");
                if ("file".equals(field) && file != null) {
                    String ext = file.contains(".") ? file.substring(file.lastIndexOf('.')).toLowerCase() : "";
                    String name = state.token(12) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : "");
                    byte[] bytes = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                    state.files.put(name, new State.Stored(bytes, typeOf(name), file));
                    infos.add(Api.m("result", "success", "name", file, "filetype", typeOf(name), "filename", name, "shorturl", name));
                }
                pos = next;
            }
        }
        json(ex, () -> {
            if (infos.isEmpty()) throw new Api.Fail(0, "未收到文件");
            return new Api.Ok(infos, "上传成功");
        });
    }

    private static String attr(String head, String key) {
        for (String part : head.split("[;\r\n]")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void download(HttpExchange ex, String name) throws IOException {
        State.Stored f = state.files.get(name);
        if (f == null) {
            send(ex, 404, "text/plain; charset=utf-8", "{code: 0, msg: 文件不存在}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? f.bytes().length - 1 : Math.min(Integer.parseInt(r[1]), f.bytes().length - 1);
            if (from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.bytes().length);
                send(ex, 206, f.type(), Arrays.copyOfRange(f.bytes(), from, to + 1));
                return;
            }
        }
        send(ex, 200, f.type(), f.bytes());
    }
}
