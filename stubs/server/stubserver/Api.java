package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.State.Act;
import stubserver.State.Comment;
import stubserver.State.Moment;
import stubserver.State.Msg;
import stubserver.State.Topic;
import stubserver.State.User;

/**
 * The JSON endpoints under /service of the stand-in server (see AppServer). Each answers the
 * "data" of the {"code","msg","data"} envelope from its form fields and the State.
 */
final class Api {
    static final String DETAIL = "/service/app/lpzapp/activity/detail", BOARD = "/service/app/lpzapp/activity/leaderboard?act_id=",
            HISTORY = "/service/app/lpzapp/activity/history", INFO = "/service/app/lpzapp/info",
            RECORDS = "/service/app/lpzapp/step/records";
    /** The code the app sends when it logs in with a mobile that getMobileByCode has just resolved. */
    static final String WX_LOGIN_CODE = "9879";

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Data with a message other than the default one. */
    record Ok(Object data, String msg) {
    }

    private final State s;

    Api(State s) {
        this.s = s;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    Object call(String path, Map<String, String> p, String o) {
        User u = s.byToken(p.get("access_token"));
        switch (path) {
            case "/user/sendcode": return sendCode(p.get("mobile"));
            case "/user/login": return login(p);
            case "/user/getMobileByCode": return mobileByCode(p.get("code"));
            case "/user/unbindWX": self(u, p).opentid = null; return new Ok(null, "解绑成功");
            case "/user/bindWXByCode": return bindWx(self(u, p), p.get("code"));
            case "/user/modify_info": return modify(need(u), p);
            case "/app/lpzapp/checkVersion": return version(o);
            case "/community/act_details": return actInfo(act(p.get("act_id")), u, o);
            case "/app/lpzapp/main": return home(need(u), p, o);
            // no certificate or winners' link while the user has nothing to show there
            case "/app/lpzapp/mine": return m("user", user(need(u)), "activity_url", o + "/service/app/lpzapp/my/activity",
                    "setting_url", o + "/service/app/lpzapp/setting",
                    "certificate_url", s.joined(u.id, true).isEmpty() ? "" : o + "/service/app/lpzapp/my/certificate",
                    "winner_record", s.draws.containsKey(u.id) ? o + "/service/app/lpzapp/luckydraw/record" : "");
            case "/onfootStepDay/getStepInfo": return stepInfo(need(u), o);
            case "/onfootStepDay/processStep": return daySteps(need(u), p);
            case "/onfootStep/getNowDate": need(u); return m("nowDate", LocalDateTime.now().format(State.YMDHMS),
                    "base_step", "" + s.seedInt("base_step"));
            case "/onfootStep/getTotalStep": return totalWalk(need(u));
            case "/onfootStep/processStep": return walk(need(u), p);
            case "/onfoot/getSharePoster": return poster(need(u), p);
            case "/question/check/question/star": return checkQuestion(need(u), o);
            case "/luckydraw/check/dialog": return checkLucky(need(u));
            case "/onfoot/moment/post": return post(need(u), p);
            case "/onfoot/moment/list": return list(need(u), p);
            case "/onfoot/moment/my": return myList(need(u), num(p, "page", 1));
            case "/onfoot/moment/topic/list": return topicList(num(p, "pageSize", 6));
            case "/onfoot/moment/topic/detail": return topic(topicOf(p.get("topic_id")));
            case "/onfoot/moment/my/msgcount": return msgCount(need(u));
            case "/onfoot/moment/my/msglist": return msgList(need(u));
            case "/onfoot/moment/my/delete": return delete(need(u), p.get("moment_id"));
            case "/onfoot/moment/pop": return pop(need(u), p.get("moment_id"));
            case "/onfoot/moment/comment": return comment(need(u), p);
            case "/onfoot/moment/comment/delete": return deleteComment(need(u), p.get("comment_id"));
            default: throw new Fail(0, "接口不存在");
        }
    }

    // ---------- helpers ----------

    static User need(User u) {
        if (u == null) throw new Fail(-1, "登录已过期，请重新登录");
        return u;
    }

    static User self(User u, Map<String, String> p) {
        if (!String.valueOf(need(u).id).equals(p.get("user_id"))) throw new Fail(0, "用户信息不匹配");
        return u;
    }

    static int num(Map<String, String> p, String k, int def) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(0, "参数" + k + "错误");
        }
    }

    static long id(String v) {
        try {
            return Long.parseLong(v);
        } catch (RuntimeException e) {
            throw new Fail(0, "参数错误");
        }
    }

    static LocalDate date(String phoneTime) {
        try {
            return LocalDate.parse(phoneTime.substring(0, 10));
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    static <T> List<T> page(List<T> l, int page) {
        int from = (Math.max(page, 1) - 1) * 10;
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(from + 10, l.size())));
    }

    Act act(String id) {
        Act a = s.acts.get((int) id(id));
        if (a == null) throw new Fail(0, "活动不存在");
        return a;
    }

    Topic topicOf(String id) {
        Topic t = s.topics.get((int) id(id));
        if (t == null) throw new Fail(0, "话题不存在");
        return t;
    }

    /**
     * The openid is made locally from a SHA-256 hash of "wx:" plus the authorization code instead
     * of exchanging the code with the login provider. The same code therefore always maps to the
     * same openid ("o" followed by the first 13 hash bytes as 26 hex digits), and any non-empty
     * code is accepted.
     */
    static String openid(String code) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("wx:" + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("o");
            for (int i = 0; i < 13; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- users ----------

    Object sendCode(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) throw new Fail(0, "请输入正确的手机号");
        String code = String.format("%06d", s.rnd.nextInt(1000000));
        s.codes.put(mobile, code);
        s.sent.put(mobile, code);
        // Unlike a real verification endpoint, this sends nothing to the phone: the six-digit code
        // is only printed on the server console and kept in sent, yet the reply still says it was
        // sent. Login accepts it from codes, and a later request for the same mobile replaces it
        // there.
        System.out.println("SMS to " + mobile + ": " + code);
        return new Ok(null, "验证码已发送");
    }

    Object login(Map<String, String> p) {
        String mobile = p.get("mobile"), code = p.get("code");
        boolean wx = WX_LOGIN_CODE.equals(code) && s.wxGrants.contains(mobile);
        if (mobile == null || code == null || !(wx || code.equals(s.codes.get(mobile)))) throw new Fail(0, "验证码错误");
        s.codes.remove(mobile);
        s.wxGrants.remove(mobile);
        User u = s.byMobile(mobile);
        if (u == null) u = s.newUser(mobile);
        String openid = p.get("app_opentid");
        if (openid != null && !openid.isEmpty()) {
            User other = s.byOpenid(openid);
            if (other != null) other.opentid = null;
            u.opentid = openid;
        }
        u.token = s.token(32);
        u.lastLogin = LocalDateTime.now();
        return new Ok(user(u), "登录成功");
    }

    Object mobileByCode(String code) {
        if (code == null || code.isEmpty()) throw new Fail(0, "微信授权失败");
        String openid = openid(code);
        User u = s.byOpenid(openid);
        if (u == null) return m("app_opentid", openid);
        s.wxGrants.add(u.mobile);
        return m("mobile", u.mobile, "app_opentid", openid);
    }

    Object bindWx(User u, String code) {
        if (code == null || code.isEmpty()) throw new Fail(0, "微信授权失败");
        String openid = openid(code);
        User other = s.byOpenid(openid);
        if (other != null && other != u) throw new Fail(0, "该微信已绑定其他账号");
        u.opentid = openid;
        return new Ok(user(u), "绑定成功");
    }

    Object modify(User u, Map<String, String> p) {
        String name = p.get("realname"), img = p.get("img");
        if (name != null && (name.trim().isEmpty() || name.length() > 20)) throw new Fail(0, "姓名须为1到20个字");
        if (img != null && !s.files.containsKey(img)) throw new Fail(0, "图片不存在");
        if (name != null) u.realname = name.trim();
        if (img != null) u.img = img;
        if (p.containsKey("sex")) u.sex = p.get("sex");
        u.updated = LocalDateTime.now();
        return new Ok(user(u), "修改成功");
    }

    Map<String, Object> user(User u) {
        return m("id", u.id, "org_id", s.seedInt("org_id"), "type", 1, "data_status", 1, "is_bind_device", 0,
                "realname", u.realname, "sex", u.sex, "mobile", u.mobile, "img", u.img, "app_opentid", u.opentid,
                "createtime", u.created.format(State.YMDHMS), "updatetime", u.updated.format(State.YMDHMS), "status", "1",
                "lastlogintime", u.lastLogin == null ? null : u.lastLogin.format(State.YMDHMS), "access_token", u.token);
    }

    Object version(String o) {
        JsonObject v = s.seed.getAsJsonObject("app_version");
        return m("version", v.get("version").getAsString(), "content", v.get("content").getAsString(),
                "require", v.get("require").getAsBoolean(), "url", o + "/f/d/" + v.get("file").getAsString());
    }

    // ---------- activities / home ----------

    Map<String, Object> actInfo(Act a, User u, String o) {
        // A member without valid steps yet has no place on the board.
        int ph = s.phase(a), rank = u != null && a.members.containsKey(u.id) && s.valid(a, u.id) > 0 ? s.rank(a, u.id) : 0;
        int tuans = a.s.has("tuans") ? a.s.getAsJsonArray("tuans").size() : 0;
        String start = a.start.format(State.YMDHMS), end = a.end.format(State.YMDHMS);
        return m("id", a.id, "sort", a.id, "org_id", s.seedInt("org_id"), "cat_id", 1, "deleteflag", 0, "type", 1,
                "display", 1, "hot", ph == 1 ? 1 : 0, "tuan_number", tuans, "browsenum", a.browse, "status", ph,
                "type_unit", s.actInt(a, "type_unit"), "title", s.title(a), "category", State.str(a.s, "category"),
                "content", State.str(a.s, "content"), "addr", State.str(a.s, "addr"), "tag", State.str(a.s, "tag"),
                "imgs", State.str(a.s, "img"), "act_start", start, "act_end", end, "start", start, "end", end,
                "createtime", a.start.minusDays(7).format(State.YMDHMS),
                "step_public_order", rank > 0 ? "第" + rank + "名" : "暂无排名", "leaderboard_url", o + BOARD + a.id,
                "label_act_time", "活动时间", "label_act_time_value", timeStr(a),
                "label_person_num", "参与人数", "label_person_num_value", a.members.size() + "人",
                "label_tuan_num", "参与团队", "label_tuan_num_value", s.team(a) ? tuans + "个" : "-");
    }

    static String timeStr(Act a) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MM.dd");
        return a.start.format(f) + "-" + a.end.format(f);
    }

    Object home(User u, Map<String, String> p, String o) {
        LocalDate d = date(p.get("phone_time"));
        int step = num(p, "step", 0);
        if (step > 0) s.recordDay(u.id, d, step);
        int today = s.stepOn(u.id, d);
        List<Act> running = new ArrayList<>();
        for (Act a : s.joined(u.id, false)) if (s.phase(a) == 1) running.add(a);
        Map<String, Object> r = m("timer_minute", s.seedInt("timer_minute"), "timer_loop", s.seedInt("timer_loop"),
                "act_count", running.size(), "total_step", "" + today, "kilometre", State.km(today),
                "label_total_step", "今日步数", "label_today_step", "今日步数", "label_valid_step", "有效步数",
                "label_person_order", "个人排名", "label_tuan_order", "团队排名",
                "review_more_url", o + INFO + "/list", "history_event_more_url", o + HISTORY);
        if (running.isEmpty()) {
            r.put("valid_step", "0");
            r.put("label_valid_step_info", "暂无进行中的活动");
            r.put("label_differ_step", "报名参加活动后，步数将计入活动排行");
        } else {
            Act a = running.get(0);
            int max = s.actInt(a, "day_max_step");
            r.putAll(m("leaderboard_title", s.title(a), "leaderboard_url", o + BOARD + a.id, "act_type_unit", s.team(a) ? 1 : 0,
                    "valid_step", "" + s.valid(a, u.id), "step_person_order", "" + s.rank(a, u.id),
                    "label_valid_step_info", "每日最多计入" + max + "步",
                    "label_differ_step", today > max ? "今日步数已超出有效上限" + (today - max) + "步" : "距今日有效步数上限还差" + (max - today) + "步"));
            if (s.team(a)) {
                int i = 0, mine = a.members.get(u.id);
                for (Map.Entry<Integer, Integer> e : s.tuanRanking(a)) {
                    i++;
                    if (e.getKey() == mine) r.put("step_tuan_order", "" + i);
                }
            }
        }
        List<Object> banners = new ArrayList<>(), menu = new ArrayList<>(), hot = new ArrayList<>(), history = new ArrayList<>(), review = new ArrayList<>();
        for (JsonElement e : s.seed.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            banners.add(m("id", b.get("act_id").getAsInt(), "content_type", 1, "img", b.get("img").getAsString(),
                    "title", b.get("title").getAsString(), "name", b.get("title").getAsString(), "url", o + DETAIL));
        }
        for (JsonElement e : s.seed.getAsJsonArray("main_menu")) {
            JsonObject b = e.getAsJsonObject();
            String url = b.get("url").getAsString();
            menu.add(m("id", b.get("id").getAsInt(), "content_type", b.get("content_type").getAsInt(), "img", b.get("img").getAsString(),
                    "title", b.get("title").getAsString(), "name", b.get("name").getAsString(), "url", url.isEmpty() ? null : o + url));
        }
        List<Act> all = new ArrayList<>(s.acts.values());
        all.sort(Comparator.comparing((Act a) -> a.start));
        for (Act a : all) {
            int ph = s.phase(a);
            if (ph < 2) hot.add(m("id", a.id, "img", State.str(a.s, "img"), "title", s.title(a), "time_str", timeStr(a),
                    "join_count", "" + a.members.size(), "label_status", State.PHASE[ph], "label_status_color", State.PHASE_COLOR[ph],
                    "url", o + DETAIL, "wx_flag_id", State.str(a.s, "wx_flag_id"), "wx_flag_path", State.str(a.s, "wx_flag_path")));
            else history.add(0, m("id", a.id, "join_count", a.members.size(), "img", State.str(a.s, "img"), "title", s.title(a),
                    "url", o + DETAIL, "time_str", timeStr(a), "label_status", State.PHASE[ph]));
        }
        List<State.Info> infos = new ArrayList<>(s.infos.values());
        infos.sort(Comparator.comparing((State.Info i) -> i.time).reversed());
        for (State.Info i : infos)
            review.add(m("id", i.id, "img", i.img, "title", i.title, "url", o + INFO, "browsenum", "" + i.browse,
                    "label_browsenum", "浏览 ", "releasetime", i.time.format(State.YMD)));
        r.putAll(m("banners", banners, "main_menu", menu, "hot_event", hot, "history_event", history, "review", review,
                "moment_list", topicList(4)));
        return r;
    }

    // ---------- steps ----------

    Object daySteps(User u, Map<String, String> p) {
        int step = num(p, "step", -1);
        if (step < 0) throw new Fail(0, "步数错误");
        LocalDate d = date(p.get("phone_time"));
        s.recordDay(u.id, d, step);
        return m("total_step", "" + s.stepOn(u.id, d));
    }

    Object stepInfo(User u, String o) {
        Map<LocalDate, int[]> t = s.days.getOrDefault(u.id, new java.util.TreeMap<>());
        long count = 0;
        int max = 0, n = 0, today = s.stepOn(u.id, LocalDate.now());
        for (int[] v : t.values()) {
            count += v[0];
            max = Math.max(max, v[0]);
            if (v[0] > 0) n++;
        }
        List<Object> logs = new ArrayList<>();
        for (Map.Entry<LocalDate, int[]> e : ((java.util.TreeMap<LocalDate, int[]>) t).descendingMap().entrySet()) {
            if (logs.size() == 7) break;
            LocalDate d = e.getKey();
            int[] v = e.getValue();
            logs.add(m("step_time", dayLabel(d), "label_step_1", v[0] + "步", "label_step_1_Kilometre", "约" + State.km(v[0]) + "公里",
                    "createtime", d.format(State.YMD), "total_step", v[0], "total_onfoot_time", v[1], "org_id", s.seedInt("org_id"),
                    "member_id", u.id, "week", d.getDayOfWeek().getValue()));
        }
        List<Object> acts = new ArrayList<>();
        for (Act a : s.joined(u.id, false)) acts.add(actInfo(a, u, o));
        return m("label_count_step", "累计步数", "count_step", "" + count, "kilometre", State.km(count),
                "label_max_step", "最高步数", "max_step", "" + max, "label_avg_step", "日均步数", "avg_step", "" + (n == 0 ? 0 : count / n),
                "total_step", "" + today, "toDay_total_step", today, "my_record_more_url", o + RECORDS,
                "total_to_day_info_list", logs, "valid_community_activity", acts);
    }

    static String dayLabel(LocalDate d) {
        if (d.equals(LocalDate.now())) return "今天";
        if (d.equals(LocalDate.now().minusDays(1))) return "昨天";
        return d.format(DateTimeFormatter.ofPattern("MM月dd日 ")) + "星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1);
    }

    Object totalWalk(User u) {
        long sum = 0;
        for (int[] w : s.sessions.getOrDefault(u.id, List.of())) sum += w[0];
        return m("total_step", "" + sum, "kilometre", State.km(sum));
    }

    Object walk(User u, Map<String, String> p) {
        int step = num(p, "step", 0), secs = num(p, "onfoot_time", 0), min = s.seedInt("base_step");
        if (step < min) throw new Fail(0, "运动步数小于" + min + "步，不予保存");
        if (secs <= 0) throw new Fail(0, "运动时长错误");
        s.sessions.computeIfAbsent(u.id, k -> new ArrayList<>()).add(new int[]{step, secs});
        s.day(u.id, date(p.get("start_step_time")))[1] += secs;
        return new Ok(totalWalk(u), "保存成功");
    }

    Object poster(User u, Map<String, String> p) {
        Act a = act(p.get("act_id"));
        String tuan = p.get("tuan_id") == null ? null : s.tuanTitle(a, (int) id(p.get("tuan_id")));
        String url = p.getOrDefault("content", "");
        List<String> lines = new ArrayList<>(List.of(s.title(a)));
        if (tuan != null) lines.add(tuan);
        lines.add(u.realname + " 邀请你一起参加");
        lines.add(timeStr(a));
        for (int i = 0; i < url.length(); i += 36) lines.add(url.substring(i, Math.min(url.length(), i + 36)));
        byte[] png = State.png(600, 900, new Color(0x2F, 0xDF, 0xBD), lines.toArray(new String[0]));
        String name = s.token(10) + ".png";
        s.files.put(name, new State.Stored(png, "image/png", name));
        return Base64.getEncoder().encodeToString(png);
    }

    Object checkQuestion(User u, String o) {
        LocalDate today = LocalDate.now();
        for (Act a : s.joined(u.id, true)) {
            int v = s.valid(a, u.id);
            if (v >= s.actInt(a, "target_step") && s.shown.add("c:" + u.id + ":" + a.id))
                return m("type", 5, "str1", "恭喜完成「" + s.title(a) + "」", "str4", "累计有效步数" + v + "步，快去查看您的完赛证书吧",
                        "url", o + "/service/app/lpzapp/my/certificate");
        }
        for (Act a : s.joined(u.id, false)) {
            if (s.phase(a) != 1) continue;
            if (a.s.has("question") && !s.answers.containsKey(u.id + ":" + a.id) && s.shown.add("q:" + u.id + ":" + a.id + ":" + today))
                return m("type", 1, "str1", s.title(a), "str2", "参与答题，答对可获得", "str3", "一次抽奖机会",
                        "str4", "每个活动只能答题一次", "url", o + "/service/app/lpzapp/question?act_id=" + a.id);
            int step = s.stepOn(u.id, today), goal = s.actInt(a, "star_step");
            if (goal > 0 && step >= goal && s.stars.add(u.id + ":" + a.id + ":" + today))
                return m("type", 2, "str1", "恭喜获得一颗五角星", "str2", "今日已走" + step + "步，达成「" + s.title(a) + "」每日目标",
                        "user_img", u.img == null ? "" : u.img, "star_img", s.seed.get("star_img").getAsString());
        }
        return m("type", 0);
    }

    Object checkLucky(User u) {
        JsonObject l = s.seed.getAsJsonObject("luckydraw");
        if (s.chances(u.id) <= 0) return m("type", 0);
        return m("type", 1, "luckydialog", m("lucky_id", l.get("id").getAsInt(), "img", l.get("img").getAsString()));
    }

    // ---------- moments ----------

    Map<String, Object> topic(Topic t) {
        int n = s.topicUsers(t.id);
        return m("id", t.id, "status", 1, "user_count", n, "title", t.title, "content", t.content,
                "createtime", t.created.format(State.YMDHM), "images", t.img, "user_count_text", n + "人参与");
    }

    List<Object> topicList(int size) {
        List<Topic> l = new ArrayList<>(s.topics.values());
        l.sort(Comparator.comparing((Topic t) -> -s.topicUsers(t.id)).thenComparing(t -> t.created, Comparator.reverseOrder()));
        List<Object> r = new ArrayList<>();
        for (Topic t : l.subList(0, Math.min(Math.max(size, 0), l.size()))) r.add(topic(t));
        return r;
    }

    Map<String, Object> moment(Moment mo, int viewer) {
        User a = s.users.get(mo.uid);
        List<Object> pops = new ArrayList<>(), cl = new ArrayList<>(), tl = new ArrayList<>();
        for (int uid : mo.pops) pops.add(m("realname", s.users.get(uid).realname, "userinfo_id", "" + uid));
        for (Comment c : s.commentsOf(mo.id)) {
            String name = s.users.get(c.uid).realname;
            cl.add(m("id", c.id, "userinfo_id", c.uid, "replay_id", c.replayId, "target_userinfo_id", c.targetUid,
                    "replay_name", c.replayId > 0 ? s.users.get(c.targetUid).realname : null, "content", c.content,
                    "createtime", c.time.format(State.YMDHM), "username", name, "realname", name));
        }
        List<Topic> ts = new ArrayList<>();
        for (int id : mo.topics) if (s.topics.containsKey(id)) ts.add(s.topics.get(id));
        ts.sort(Comparator.comparing((Topic t) -> t.created).reversed());
        for (Topic t : ts) tl.add(topic(t));
        return m("id", mo.id, "userinfo_id", mo.uid, "type", mo.type, "poped", mo.pops.contains(viewer) ? 1 : 0,
                "status", mo.status, "privately", mo.privately, "pop_count", "" + mo.pops.size(), "realname", a.realname,
                "img", a.img, "images", mo.images, "createtime", mo.time.format(State.YMDHM), "content", mo.content,
                "comment_count", "" + cl.size(), "momenttimefmt", State.ago(mo.time), "popList", pops, "commentList", cl,
                "topicList", tl);
    }

    Moment visible(User u, String id) {
        Moment mo = s.moment(id(id));
        if (mo == null || !s.visible(mo, u.id)) throw new Fail(0, "动态不存在或已删除");
        return mo;
    }

    Object post(User u, Map<String, String> p) {
        int type = num(p, "type", 0), privately = num(p, "privately", 0);
        String content = p.getOrDefault("content", ""), images = p.getOrDefault("images", "");
        if (content.isEmpty() && images.isEmpty()) throw new Fail(0, "请输入内容或选择图片");
        if (type != 0 && images.split(",").length != 2) throw new Fail(0, "请选择视频");
        if (!images.isEmpty()) for (String i : images.split(",")) if (!s.files.containsKey(i)) throw new Fail(0, "文件不存在");
        List<Integer> ts = new ArrayList<>();
        if (p.containsKey("topics_id")) for (String t : p.get("topics_id").split(",")) ts.add(topicOf(t).id);
        Moment mo = s.addMoment(u.id, type == 0 ? 0 : 1, privately == 0 ? 0 : 1, content, images, LocalDateTime.now());
        mo.topics.addAll(ts);
        return new Ok(moment(mo, u.id), "发布成功");
    }

    Object list(User u, Map<String, String> p) {
        int flag = num(p, "flag", 0);
        int topic = flag >= 2 ? topicOf(p.get("topic_id")).id : 0;
        List<Moment> l = new ArrayList<>();
        for (Moment mo : s.moments) {
            if (!s.visible(mo, u.id)) continue;
            if (flag >= 2 ? !mo.topics.contains(topic) : flag == 1 && (mo.uid == u.id || !s.friends(mo.uid, u.id))) continue;
            l.add(mo);
        }
        Comparator<Moment> newest = Comparator.comparing((Moment mo) -> mo.time).reversed();
        l.sort(flag == 2 ? Comparator.comparing((Moment mo) -> -(mo.pops.size() + s.commentsOf(mo.id).size())).thenComparing(newest) : newest);
        List<Object> r = new ArrayList<>();
        for (Moment mo : page(l, num(p, "page", 1))) r.add(moment(mo, u.id));
        return r;
    }

    Object myList(User u, int page) {
        List<Moment> l = new ArrayList<>();
        for (Moment mo : s.moments) if (mo.uid == u.id && mo.status == 2) l.add(0, mo);
        l.sort(Comparator.comparing((Moment mo) -> mo.time).reversed());
        List<Object> r = new ArrayList<>();
        for (Moment mo : page(l, page)) r.add(moment(mo, u.id));
        return r;
    }

    Object delete(User u, String id) {
        Moment mo = s.moment(id(id));
        if (mo == null) throw new Fail(0, "动态不存在或已删除");
        if (mo.uid != u.id) throw new Fail(0, "只能删除自己的动态");
        mo.status = 4;
        return new Ok(null, "删除成功");
    }

    Object pop(User u, String id) {
        Moment mo = visible(u, id);
        if (!mo.pops.remove(u.id)) {
            mo.pops.add(u.id);
            s.message(mo.uid, u.id, 1, mo.id, "赞了你的动态");
        }
        return moment(mo, u.id);
    }

    Object comment(User u, Map<String, String> p) {
        Moment mo = visible(u, p.get("moment_id"));
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) throw new Fail(0, "请输入评论内容");
        Comment c = new Comment();
        if (p.containsKey("replay_id")) {
            Comment to = null;
            for (Comment x : s.commentsOf(mo.id)) if (x.id == id(p.get("replay_id"))) to = x;
            if (to == null) throw new Fail(0, "评论不存在或已删除");
            c.replayId = to.id;
            c.targetUid = to.uid;
            s.message(to.uid, u.id, 3, mo.id, content);
        }
        c.id = s.nextComment++;
        c.uid = u.id;
        c.momentId = mo.id;
        c.content = content;
        c.time = LocalDateTime.now();
        s.comments.add(c);
        if (c.targetUid != mo.uid) s.message(mo.uid, u.id, 2, mo.id, content);
        return new Ok(moment(mo, u.id), "评论成功");
    }

    Object deleteComment(User u, String id) {
        for (Comment c : s.comments) {
            if (c.id != id(id)) continue;
            Moment mo = s.moment(c.momentId);
            if (c.uid != u.id && (mo == null || mo.uid != u.id)) throw new Fail(0, "只能删除自己的评论");
            s.comments.remove(c);
            if (mo == null) throw new Fail(0, "动态不存在或已删除");
            return new Ok(moment(mo, u.id), "删除成功");
        }
        throw new Fail(0, "评论不存在或已删除");
    }

    Object msgCount(User u) {
        int n = 0;
        Msg last = null;
        for (Msg x : s.msgs) if (x.to == u.id && !x.read) {
            n++;
            last = x;
        }
        String img = last == null ? null : s.users.get(last.from).img;
        return m("total", "" + n, "img", img == null ? "" : img, "totalText", n + "条新消息");
    }

    Object msgList(User u) {
        List<Object> r = new ArrayList<>();
        for (Msg x : s.msgs) {
            if (x.to != u.id) continue;
            x.read = true;
            User f = s.users.get(x.from);
            Moment mo = null;
            for (Moment y : s.moments) if (y.id == x.momentId) mo = y;
            r.add(0, m("type", x.type, "moment_id", (int) (x.momentId & 0xffffffffL), "msg_type", 4 - x.type,
                    "content", x.content, "img", f.img, "images", mo == null ? null : mo.images,
                    "createtime", x.time.format(State.YMDHM), "realname", f.realname, "momenttimefmt", State.ago(x.time)));
        }
        return r;
    }
}
