package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubserver.State.Act;
import stubserver.State.Info;
import stubserver.State.User;

/**
 * The small HTML pages of the stand-in server (see AppServer) that the app opens in WebActivity:
 * activity detail/sign-up/leaderboard, news, records, settings, lucky draw, quiz, protocols.
 */
final class Pages {
    private static final Set<String> USER_PAGES = Set.of("/app/lpzapp/step/records", "/app/lpzapp/my/activity",
            "/app/lpzapp/my/certificate", "/app/lpzapp/setting", "/app/lpzapp/luckydraw/luckydraw",
            "/app/lpzapp/luckydraw/record", "/app/lpzapp/question");
    private final State s;

    Pages(State s) {
        this.s = s;
    }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}"
                + "a.b,button{display:inline-block;margin:6px 6px 6px 0;padding:8px 14px;background:#2FDFBD;color:#fff;border:0;"
                + "border-radius:4px;text-decoration:none}table{width:100%;border-collapse:collapse}td{padding:6px;"
                + "border-bottom:1px solid #eee}img{max-width:100%}.me{background:#E0F7F2}</style></head><body>" + body + "</body></html>";
    }

    /** Renders the page at path (below /service), or null when there is none. */
    String render(String path, Map<String, String> q) {
        User u = s.byToken(q.get("access_token"));
        String t = u == null ? "" : "&access_token=" + URLEncoder.encode(u.token, StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/app/lpzapp/activity/detail":
                case "/app/lpzapp/activity/detail_h5": return detail(act(q), u, t, path.endsWith("_h5"));
                case "/app/lpzapp/activity/apply_h5": return apply(act(q), u, t, q.get("tuan_id"));
                case "/app/lpzapp/activity/leaderboard": return board(act(q), u);
                case "/app/lpzapp/activity/history": return history(t);
                case "/app/lpzapp/info": return info(q.get("detailId"));
                case "/app/lpzapp/info/list": return infoList(t);
                case "/app/lpzapp/jcDemo/lpz_protocol": return html("隐私政策", "<p>" + esc(protocol("lpz_protocol")) + "</p>");
                case "/app/lpzapp/jcDemo/lpz_user_protocol": return html("用户协议", "<p>" + esc(protocol("lpz_user_protocol")) + "</p>");
                default:
            }
            if (!USER_PAGES.contains(path)) return null;
            if (u == null) return html("提示", "<p>登录已过期，请在APP中重新登录</p>");
            switch (path) {
                case "/app/lpzapp/step/records": return records(u);
                case "/app/lpzapp/my/activity": return myActs(u, t);
                case "/app/lpzapp/my/certificate": return certificates(u);
                case "/app/lpzapp/setting": return setting(u, q.get("save_realname"), t);
                case "/app/lpzapp/luckydraw/luckydraw": return lucky(u, q.containsKey("draw"), t);
                case "/app/lpzapp/luckydraw/record": return luckyRecord(u);
                case "/app/lpzapp/question": return question(act(q), u, q.get("answer"), t);
                default: return null;
            }
        } catch (Api.Fail f) {
            return html("提示", "<p>" + esc(f.getMessage()) + "</p>");
        }
    }

    private Act act(Map<String, String> q) {
        String id = q.get("act_id");
        Act a = id == null || !id.matches("\\d{1,9}") ? null : s.acts.get(Integer.parseInt(id));
        if (a == null) throw new Api.Fail(0, "活动不存在");
        return a;
    }

    private String protocol(String k) {
        return s.seed.getAsJsonObject("protocols").get(k).getAsString();
    }

    private String detail(Act a, User u, String t, boolean shared) {
        a.browse++;
        int ph = s.phase(a);
        StringBuilder b = new StringBuilder("<img src='/f/d/" + esc(State.str(a.s, "img")) + "'><h3>" + esc(s.title(a)) + "</h3><p>")
                .append(State.PHASE[ph]).append(" · ").append(Api.timeStr(a)).append(" · ").append(esc(State.str(a.s, "addr")))
                .append("<br>").append(a.members.size()).append("人参与 · 浏览").append(a.browse).append("</p><p>")
                .append(esc(State.str(a.s, "content"))).append("</p>");
        if (u != null && a.members.containsKey(u.id)) {
            String tuan = s.tuanTitle(a, a.members.get(u.id)), tid = "" + a.members.get(u.id);
            b.append("<p>已报名").append(tuan == null ? "" : "「" + esc(tuan) + "」").append("</p>")
                    .append("<a class='b' href='/service/app/lpzapp/activity/leaderboard?act_id=").append(a.id).append(t).append("'>查看排行</a>");
            if (!shared && ph < 2) {
                JsonObject share = new JsonObject(), poster = new JsonObject();
                share.addProperty("act_id", "" + a.id);
                share.addProperty("tuan_id", tid);
                share.addProperty("title", s.title(a));
                share.addProperty("tuan_title", tuan == null ? "个人赛" : tuan);
                poster.addProperty("act_id", "" + a.id);
                poster.addProperty("tuan_id", tid);
                poster.addProperty("content", "/service/app/lpzapp/activity/apply_h5");
                b.append("<button onclick='android.wxActiveShare(").append(esc(quote(share))).append(")'>邀请好友</button>")
                        .append("<button onclick='android.wxActivePoster(").append(esc(quote(poster))).append(")'>生成海报</button>");
            }
        } else if (ph < 2) {
            if (s.team(a)) for (JsonElement e : a.s.getAsJsonArray("tuans")) {
                JsonObject o = e.getAsJsonObject();
                b.append("<a class='b' href='/service/app/lpzapp/activity/apply_h5?act_id=").append(a.id).append("&tuan_id=")
                        .append(o.get("id").getAsInt()).append(t).append("'>加入").append(esc(o.get("title").getAsString())).append("</a>");
            }
            else b.append("<a class='b' href='/service/app/lpzapp/activity/apply_h5?act_id=").append(a.id).append(t).append("'>立即报名</a>");
        }
        return html("活动详情", b.toString());
    }

    private static String quote(JsonObject o) {
        return new com.google.gson.JsonPrimitive(o.toString()).toString();
    }

    private String apply(Act a, User u, String t, String tuanId) {
        String back = "<a class='b' href='/service/app/lpzapp/activity/detail?act_id=" + a.id + t + "'>返回活动</a>";
        if (u == null) return html("活动报名", "<h3>" + esc(s.title(a)) + "</h3><p>请在APP中登录后报名</p>");
        if (s.phase(a) == 2) return html("活动报名", "<p>活动已结束</p>" + back);
        if (a.members.containsKey(u.id)) return html("活动报名", "<p>您已报名该活动</p>" + back);
        int tuan = 0;
        if (s.team(a)) {
            tuan = tuanId != null && tuanId.matches("\\d{1,9}") ? Integer.parseInt(tuanId) : -1;
            if (s.tuanTitle(a, tuan) == null) return html("活动报名", "<p>请选择要加入的团队</p>" + back);
        }
        a.members.put(u.id, tuan);
        return html("活动报名", "<p>报名成功</p>" + back);
    }

    private String board(Act a, User u) {
        StringBuilder b = new StringBuilder("<h3>" + esc(s.title(a)) + "</h3><table>");
        int i = 0;
        for (int uid : s.ranking(a))
            b.append("<tr").append(u != null && u.id == uid ? " class='me'" : "").append("><td>").append(++i).append("</td><td>")
                    .append(esc(s.users.get(uid).realname)).append("</td><td>").append(s.valid(a, uid)).append("步</td></tr>");
        b.append("</table>");
        if (s.team(a)) {
            b.append("<h4>团队排行</h4><table>");
            i = 0;
            for (Map.Entry<Integer, Integer> e : s.tuanRanking(a))
                b.append("<tr><td>").append(++i).append("</td><td>").append(esc(s.tuanTitle(a, e.getKey()))).append("</td><td>")
                        .append(e.getValue()).append("步</td></tr>");
            b.append("</table>");
        }
        return html("排行榜", b.toString());
    }

    private String history(String t) {
        StringBuilder b = new StringBuilder();
        for (Act a : s.acts.values()) if (s.phase(a) == 2)
            b.append("<p><a href='/service/app/lpzapp/activity/detail?act_id=").append(a.id).append(t).append("'>")
                    .append(esc(s.title(a))).append("</a><br>").append(Api.timeStr(a)).append(" · ").append(a.members.size()).append("人参与</p>");
        return html("往期赛事", b.length() == 0 ? "<p>暂无往期赛事</p>" : b.toString());
    }

    private String info(String id) {
        Info i = id == null || !id.matches("\\d{1,9}") ? null : s.infos.get(Integer.parseInt(id));
        if (i == null) return html("提示", "<p>资讯不存在</p>");
        i.browse++;
        return html(i.title, "<h3>" + esc(i.title) + "</h3><p>" + i.time.format(State.YMD) + " · 浏览" + i.browse
                + "</p><img src='/f/d/" + esc(i.img) + "'><p>" + esc(i.content) + "</p>");
    }

    private String infoList(String t) {
        StringBuilder b = new StringBuilder();
        for (Info i : s.infos.values())
            b.append("<p><a href='/service/app/lpzapp/info?detailId=").append(i.id).append(t).append("'>").append(esc(i.title))
                    .append("</a><br>").append(i.time.format(State.YMD)).append(" · 浏览").append(i.browse).append("</p>");
        return html("领走者资讯", b.toString());
    }

    private String records(User u) {
        StringBuilder b = new StringBuilder("<table>");
        for (Map.Entry<LocalDate, int[]> e : s.days.getOrDefault(u.id, new TreeMap<>()).descendingMap().entrySet())
            b.append("<tr><td>").append(e.getKey().format(State.YMD)).append("</td><td>").append(e.getValue()[0])
                    .append("步</td><td>约").append(State.km(e.getValue()[0])).append("公里</td></tr>");
        return html("我的记录", b.append("</table>").toString());
    }

    private String myActs(User u, String t) {
        StringBuilder b = new StringBuilder();
        for (Act a : s.acts.values()) if (a.members.containsKey(u.id))
            b.append("<p><a href='/service/app/lpzapp/activity/detail?act_id=").append(a.id).append(t).append("'>")
                    .append(esc(s.title(a))).append("</a><br>").append(State.PHASE[s.phase(a)]).append(" · 有效步数")
                    .append(s.valid(a, u.id)).append(" · 第").append(s.rank(a, u.id)).append("名</p>");
        return html("我的活动", b.length() == 0 ? "<p>您还没有报名活动</p>" : b.toString());
    }

    private String certificates(User u) {
        StringBuilder b = new StringBuilder();
        for (Act a : s.joined(u.id, true)) {
            int v = s.valid(a, u.id);
            if (v < s.actInt(a, "target_step")) continue;
            String img = "data:image/png;base64," + Base64.getEncoder().encodeToString(State.png(600, 420, new Color(0xFF, 0xB3, 0x00),
                    "完赛证书", u.realname, s.title(a), "有效步数 " + v));
            b.append("<p><img id='c").append(a.id).append("' src='").append(img).append("'><br><button onclick=\"android.saveCertificate(")
                    .append("document.getElementById('c").append(a.id).append("').src)\">保存证书</button></p>");
        }
        return html("我的证书", b.length() == 0 ? "<p>完成活动目标后可获得证书</p>" : b.toString());
    }

    private String setting(User u, String realname, String t) {
        String note = "";
        if (realname != null) {
            if (realname.trim().isEmpty() || realname.length() > 20) note = "<p>姓名须为1到20个字</p>";
            else {
                u.realname = realname.trim();
                u.updated = java.time.LocalDateTime.now();
                note = "<p>保存成功</p>";
            }
        }
        return html("设置", note + (u.img == null ? "" : "<img src='/f/d/" + esc(u.img) + "' width='80'>") + "<p>手机号：" + esc(u.mobile)
                + "</p><form method='post' action='/service/app/lpzapp/setting?x=1" + t + "'>姓名：<input name='save_realname' value='"
                + esc(u.realname) + "'><button>保存</button></form>");
    }

    private String lucky(User u, boolean draw, String t) {
        JsonObject l = s.seed.getAsJsonObject("luckydraw");
        String note = "";
        if (draw) {
            if (s.chances(u.id) <= 0) note = "<p>没有抽奖机会了</p>";
            else {
                JsonArray prizes = l.getAsJsonArray("prizes");
                String prize = prizes.get(s.rnd.nextInt(prizes.size())).getAsString();
                s.draws.computeIfAbsent(u.id, k -> new ArrayList<>()).add(java.time.LocalDateTime.now().format(State.YMDHM) + " " + prize);
                note = "<h3>" + esc(prize) + "</h3>";
            }
        }
        return html(l.get("title").getAsString(), "<img src='/f/d/" + esc(l.get("img").getAsString()) + "'>" + note
                + "<p>剩余抽奖机会：" + s.chances(u.id) + "</p><form method='post' action='/service/app/lpzapp/luckydraw/luckydraw?id="
                + l.get("id").getAsInt() + t + "'><input type='hidden' name='draw' value='1'><button>抽奖</button></form>"
                + "<a href='/service/app/lpzapp/luckydraw/record?x=1" + t + "'>中奖记录</a>");
    }

    private String luckyRecord(User u) {
        StringBuilder b = new StringBuilder();
        for (String d : s.draws.getOrDefault(u.id, List.of())) b.append("<p>").append(esc(d)).append("</p>");
        return html("中奖记录", b.length() == 0 ? "<p>暂无记录</p>" : b.toString());
    }

    private String question(Act a, User u, String answer, String t) {
        if (!a.s.has("question")) return html("答题", "<p>该活动没有答题</p>");
        JsonObject q = a.s.getAsJsonObject("question");
        String key = u.id + ":" + a.id;
        if (answer != null && !s.answers.containsKey(key) && a.members.containsKey(u.id) && s.phase(a) == 1)
            s.answers.put(key, answer.equals("" + q.get("answer").getAsInt()));
        if (s.answers.containsKey(key))
            return html("答题", s.answers.get(key) ? "<p>回答正确，获得一次抽奖机会</p><a class='b' href='/service/app/lpzapp/luckydraw/luckydraw?id="
                    + s.seed.getAsJsonObject("luckydraw").get("id").getAsInt() + t + "'>去抽奖</a>" : "<p>很遗憾，回答错误</p>");
        StringBuilder b = new StringBuilder("<h3>" + esc(q.get("title").getAsString()) + "</h3><form method='post' action='/service/app/lpzapp/question?act_id="
                + a.id + t + "'>");
        JsonArray opts = q.getAsJsonArray("options");
        for (int i = 0; i < opts.size(); i++)
            b.append("<p><label><input type='radio' name='answer' value='").append(i).append("'>").append(esc(opts.get(i).getAsString())).append("</label></p>");
        return html("答题", b.append("<button>提交</button></form>").toString());
    }
}
