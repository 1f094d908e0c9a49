package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * In-memory state of the stand-in server (see AppServer): users, steps, activities, moments,
 * files. Filled from /stubserver/seed.json at start; seed dates are days relative to the start day.
 */
final class State {
    static final DateTimeFormatter YMDHMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter YMDHM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    static final class User {
        int id;
        String mobile, realname, img, sex, opentid, token;
        LocalDateTime created, updated, lastLogin;
    }

    static final class Act {
        int id;
        JsonObject s;
        LocalDateTime start, end;
        final Map<Integer, Integer> members = new LinkedHashMap<>(); // user id -> tuan id (0 personal)
        int browse;
    }

    static final class Topic {
        int id;
        String title, content, img;
        LocalDateTime created;
    }

    static final class Moment {
        long id;
        int uid, type, privately, status = 2; // status 2 approved, 4 deleted by the author
        String content, images;
        LocalDateTime time;
        final List<Integer> topics = new ArrayList<>();
        final Set<Integer> pops = new LinkedHashSet<>();
    }

    static final class Comment {
        int id, uid, replayId, targetUid;
        long momentId;
        String content;
        LocalDateTime time;
    }

    static final class Msg {
        int to, from, type; // 1 like, 2 comment, 3 reply
        long momentId;
        String content;
        LocalDateTime time;
        boolean read;
    }

    static final class Info {
        int id, browse;
        String title, img, content;
        LocalDateTime time;
    }

    record Stored(byte[] bytes, String type, String name) {
    }

    final JsonObject seed;
    final LocalDate base = LocalDate.now();
    final SecureRandom rnd = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();        // mobile -> SMS code not used yet
    final Map<String, String> sent = new HashMap<>();         // mobile -> last SMS code sent
    final Set<String> wxGrants = new HashSet<>();              // mobiles just resolved from a WeChat code
    final Map<Integer, TreeMap<LocalDate, int[]>> days = new HashMap<>(); // uid -> day -> {step, walk seconds}
    final Map<Integer, List<int[]>> sessions = new HashMap<>(); // uid -> {step, seconds} of walk sessions
    final Map<Integer, Act> acts = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final List<Moment> moments = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<Integer, Info> infos = new LinkedHashMap<>();
    final Map<String, Stored> files = new ConcurrentHashMap<>();
    final Set<String> stars = new HashSet<>();                 // "uid:act:day" daily goals reached
    final Map<String, Boolean> answers = new HashMap<>();      // "uid:act" -> answered right
    final Set<String> shown = new HashSet<>();                 // dialogs already shown
    final Map<Integer, List<String>> draws = new HashMap<>();  // uid -> "time prize"
    int nextUser = 1, nextMoment = 1, nextComment = 1;

    State() {
        try (Reader r = new InputStreamReader(State.class.getResourceAsStream("/stubserver/seed.json"),
                StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
        for (JsonElement e : seed.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("name").getAsString();
            files.put(name, new Stored(png(o.get("w").getAsInt(), o.get("h").getAsInt(),
                    Color.decode(o.get("color").getAsString()), o.get("text").getAsString()), "image/png", name));
        }
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("mobile").getAsString());
            u.realname = o.get("realname").getAsString();
            u.img = str(o, "img");
            JsonArray st = o.getAsJsonArray("steps");
            for (int i = 0; i < st.size(); i++) day(u.id, base.minusDays(i + 1))[0] = st.get(i).getAsInt();
        }
        for (JsonElement e : seed.getAsJsonArray("activities")) {
            Act a = new Act();
            a.s = e.getAsJsonObject();
            a.id = a.s.get("id").getAsInt();
            a.start = base.plusDays(a.s.get("start_days").getAsInt()).atStartOfDay();
            a.end = base.plusDays(a.s.get("end_days").getAsInt()).atTime(23, 59, 59);
            for (JsonElement m : a.s.getAsJsonArray("members"))
                a.members.put(m.getAsJsonArray().get(0).getAsInt(), m.getAsJsonArray().get(1).getAsInt());
            acts.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject o = e.getAsJsonObject();
            Topic t = new Topic();
            t.id = o.get("id").getAsInt();
            t.title = o.get("title").getAsString();
            t.content = o.get("content").getAsString();
            t.img = o.get("img").getAsString();
            t.created = base.minusDays(o.get("days_ago").getAsInt()).atTime(9, 0);
            topics.put(t.id, t);
        }
        for (JsonElement e : seed.getAsJsonArray("moments")) {
            JsonObject o = e.getAsJsonObject();
            List<String> imgs = new ArrayList<>();
            for (JsonElement i : o.getAsJsonArray("images")) imgs.add(i.getAsString());
            Moment m = addMoment(o.get("user").getAsInt(), o.get("type").getAsInt(), 0,
                    o.get("content").getAsString(), String.join(",", imgs), now.minusHours(o.get("hours_ago").getAsInt()));
            for (JsonElement i : o.getAsJsonArray("topics")) m.topics.add(i.getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("infos")) {
            JsonObject o = e.getAsJsonObject();
            Info i = new Info();
            i.id = o.get("id").getAsInt();
            i.title = o.get("title").getAsString();
            i.img = o.get("img").getAsString();
            i.content = o.get("content").getAsString();
            i.browse = o.get("browsenum").getAsInt();
            i.time = base.minusDays(o.get("days_ago").getAsInt()).atTime(10, 0);
            infos.put(i.id, i);
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    int seedInt(String k) {
        return seed.get(k).getAsInt();
    }

    User newUser(String mobile) {
        User u = new User();
        u.id = nextUser++;
        u.mobile = mobile;
        u.realname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        u.created = u.updated = LocalDateTime.now();
        users.put(u.id, u);
        return u;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User byToken(String token) {
        if (token == null) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    User byOpenid(String openid) {
        for (User u : users.values()) if (openid != null && openid.equals(u.opentid)) return u;
        return null;
    }

    String token(int len) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(rnd.nextInt(abc.length())));
        return sb.toString();
    }

    // ---------- steps ----------

    int[] day(int uid, LocalDate d) {
        return days.computeIfAbsent(uid, k -> new TreeMap<>()).computeIfAbsent(d, k -> new int[2]);
    }

    int stepOn(int uid, LocalDate d) {
        TreeMap<LocalDate, int[]> t = days.get(uid);
        return t == null || !t.containsKey(d) ? 0 : t.get(d)[0];
    }

    /** The phone reports today's count so far; a lower figure (e.g. after a phone restart) never lowers it. */
    void recordDay(int uid, LocalDate d, int step) {
        int[] v = day(uid, d);
        v[0] = Math.max(v[0], step);
    }

    static String km(long steps) {
        return String.format("%.2f", steps * 0.0007);
    }

    // ---------- activities ----------

    int actInt(Act a, String k) {
        return a.s.has(k) ? a.s.get(k).getAsInt() : 0;
    }

    String title(Act a) {
        return a.s.get("title").getAsString();
    }

    boolean team(Act a) {
        return actInt(a, "type_unit") == 1;
    }

    /** 0 not started, 1 running, 2 ended */
    int phase(Act a) {
        LocalDateTime now = LocalDateTime.now();
        return now.isBefore(a.start) ? 0 : now.isAfter(a.end) ? 2 : 1;
    }

    static final String[] PHASE = {"报名中", "进行中", "已结束"}, PHASE_COLOR = {"#FF9800", "#2FDFBD", "#999999"};

    /** Steps of the activity's days, each day counted up to the activity's daily maximum. */
    int valid(Act a, int uid) {
        TreeMap<LocalDate, int[]> t = days.get(uid);
        if (t == null) return 0;
        LocalDate to = LocalDate.now().isBefore(a.end.toLocalDate()) ? LocalDate.now() : a.end.toLocalDate();
        int max = actInt(a, "day_max_step"), sum = 0;
        for (int[] v : t.subMap(a.start.toLocalDate(), true, to, true).values()) sum += Math.min(v[0], max);
        return sum;
    }

    List<Integer> ranking(Act a) {
        List<Integer> l = new ArrayList<>(a.members.keySet());
        l.sort((x, y) -> valid(a, y) - valid(a, x));
        return l;
    }

    int rank(Act a, int uid) {
        return ranking(a).indexOf(uid) + 1;
    }

    /** Tuan id -> summed valid steps, best first. */
    List<Map.Entry<Integer, Integer>> tuanRanking(Act a) {
        Map<Integer, Integer> sum = new LinkedHashMap<>();
        if (a.s.has("tuans"))
            for (JsonElement e : a.s.getAsJsonArray("tuans")) sum.put(e.getAsJsonObject().get("id").getAsInt(), 0);
        for (Map.Entry<Integer, Integer> m : a.members.entrySet())
            if (sum.containsKey(m.getValue())) sum.merge(m.getValue(), valid(a, m.getKey()), Integer::sum);
        List<Map.Entry<Integer, Integer>> l = new ArrayList<>(sum.entrySet());
        l.sort((x, y) -> y.getValue() - x.getValue());
        return l;
    }

    String tuanTitle(Act a, int tuanId) {
        if (a.s.has("tuans")) for (JsonElement e : a.s.getAsJsonArray("tuans"))
            if (e.getAsJsonObject().get("id").getAsInt() == tuanId) return e.getAsJsonObject().get("title").getAsString();
        return null;
    }

    List<Act> joined(int uid, boolean ended) {
        List<Act> l = new ArrayList<>();
        for (Act a : acts.values()) if (a.members.containsKey(uid) && (phase(a) == 2) == ended) l.add(a);
        return l;
    }

    /** Users who share an activity see each other's friends-only moments. */
    boolean friends(int a, int b) {
        if (a == b) return true;
        for (Act x : acts.values()) if (x.members.containsKey(a) && x.members.containsKey(b)) return true;
        return false;
    }

    int chances(int uid) {
        int n = 0;
        for (String s : stars) if (s.startsWith(uid + ":")) n++;
        for (Map.Entry<String, Boolean> e : answers.entrySet()) if (e.getKey().startsWith(uid + ":") && e.getValue()) n++;
        return n - draws.getOrDefault(uid, List.of()).size();
    }

    // ---------- moments ----------

    Moment addMoment(int uid, int type, int privately, String content, String images, LocalDateTime time) {
        Moment m = new Moment();
        m.id = ((long) uid << 32) | nextMoment++;
        m.uid = uid;
        m.type = type;
        m.privately = privately;
        m.content = content;
        m.images = images;
        m.time = time;
        moments.add(m);
        return m;
    }

    Moment moment(long id) {
        for (Moment m : moments) if (m.id == id && m.status != 4) return m;
        return null;
    }

    boolean visible(Moment m, int viewer) {
        return m.status == 2 && (m.privately == 0 || friends(m.uid, viewer));
    }

    List<Comment> commentsOf(long momentId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments) if (c.momentId == momentId) l.add(c);
        return l;
    }

    int topicUsers(int topicId) {
        Set<Integer> s = new HashSet<>();
        for (Moment m : moments) if (m.status == 2 && m.topics.contains(topicId)) s.add(m.uid);
        return s.size();
    }

    void message(int to, int from, int type, long momentId, String content) {
        if (to == from) return;
        Msg m = new Msg();
        m.to = to;
        m.from = from;
        m.type = type;
        m.momentId = momentId;
        m.content = content;
        m.time = LocalDateTime.now();
        msgs.add(m);
    }

    static String ago(LocalDateTime t) {
        long min = Duration.between(t, LocalDateTime.now()).toMinutes();
        if (min < 1) return "刚刚";
        if (min < 60) return min + "分钟前";
        if (min < 24 * 60) return min / 60 + "小时前";
        if (min < 7 * 24 * 60) return min / 60 / 24 + "天前";
        return t.format(YMDHM);
    }

    // ---------- images ----------

    static byte[] png(int w, int h, Color bg, String... lines) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int size = Math.max(12, Math.min(w / 14, h / (lines.length + 2)));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        for (int i = 0; i < lines.length; i++) {
            int tw = g.getFontMetrics().stringWidth(lines[i]);
            g.drawString(lines[i], Math.max(4, (w - tw) / 2), h / 2 + (int) ((i - (lines.length - 1) / 2.0) * size * 1.5) + size / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
