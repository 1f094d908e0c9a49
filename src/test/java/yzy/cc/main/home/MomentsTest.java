/*
 * Checks the moments screens against a stub server: the square with its hot topics and tabs, the
 * topic page, rows with images, likes and comments, the user's own list, the messages, the image
 * pager and the video players. Data is set up through the server's HTTP API as other users or as
 * the signed-in one, with api asserting a success code on every reply. The app is then opened from
 * the home screen and its rows, dialogs and adapters are inspected. Waits go through Host.waitFor
 * with a 15 s limit, and row scrolls a row into view before reading its holder, because only
 * laid-out rows have views.
 */
package yzy.cc.main.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.jzvd.Jzvd;
import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.bean.Moments;
import yzy.cc.main.R;
import yzy.cc.main.adapter.MomentsAdapter2;
import yzy.cc.util.video.ProxyVideoCacheManager;
import yzy.cc.util.video.VideoPlayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MomentsTest extends AppTest {

    @Test
    public void squareShowsNumberedHotTopicsAndTabs() {
        // signIn stores the user, so the app opens signed in; the post exists before the square
        // loads.
        JsonObject me = signIn("13900000812");
        post(me, "content", "广场上");
        MomentsListActivity square = openSquare();
        assertEquals("徒步动态", square.getToolbar().getTitle());
        // The hot topics as the server lists them, up to 6; each tile reads "n #title#" numbered
        // from 1, for example "1 #城市漫步#".
        JsonArray topics = api("/onfoot/moment/topic/list", me, "pageSize", "6").getAsJsonArray("data");
        assertEquals(topics.size(), square.flexLayout_hot.getChildCount());
        for (int i = 0; i < topics.size(); i++)
            assertEquals((i + 1) + " #" + topics.get(i).getAsJsonObject().get("title").getAsString() + "#", text(square.flexLayout_hot.getChildAt(i)));
        assertEquals(View.GONE, square.cardView_msg.getVisibility()); // no messages
        square.tabLayout.getTabAt(1).select(); // 我关心的: a new user shares no activity with anyone
        await(() -> square.adapter.getData().isEmpty());
        square.tabLayout.getTabAt(0).select();
        // Back on the first tab, the user's own post is listed first.
        await(() -> indexOf(square.adapter, "广场上") == 0);
    }

    @Test
    public void topicDetailShowsTheTopicAndItsTabsAndPublishesIntoIt() {
        JsonObject other = user("13900000821"), me = signIn("13900000822");
        String hot = post(me, "content", "话题甲", "topics_id", "1");
        post(other, "content", "话题乙", "topics_id", "1");
        // The other user calls pop on the first post.
        api("/onfoot/moment/pop", other, "moment_id", hot);
        MomentsListActivity square = openSquare();
        for (int i = 0; i < square.flexLayout_hot.getChildCount(); i++)
            if (text(square.flexLayout_hot.getChildAt(i)).endsWith("#城市漫步#")) square.flexLayout_hot.getChildAt(i).performClick();
        MomentsListActivity topic = (MomentsListActivity) Host.next();
        assertEquals("话题详情", topic.getToolbar().getTitle());
        await(() -> topic.iv_topic_banner.getDrawable() != null && indexOf(topic.adapter, "话题乙") >= 0);
        assertEquals("城市漫步", text(topic.tv_topic_title));
        assertTrue(text(topic.tv_topic_user_count).matches("\\d+人参与"));
        assertEquals("用脚步丈量城市，分享你身边的风景。", text(topic.tv_topic_content));
        // In the default tab the first post is listed above the later one.
        assertTrue(indexOf(topic.adapter, "话题甲") < indexOf(topic.adapter, "话题乙"));
        topic.tabLayout.getTabAt(1).select(); // 最新
        // The 最新 tab puts the later post first.
        await(() -> indexOf(topic.adapter, "话题乙") == 0);

        topic.btn_topic.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 发布图文
        MomentsSendActivity send = (MomentsSendActivity) Host.next();
        // The send screen receives style 0 and the page's own topic object as its intent values.
        assertEquals(0, (int) send.<Integer>getIntentValue(0));
        assertSame(topic.mTopic, send.getIntentValue(1));
    }

    @Test
    public void rowShowsAuthorTextTagsImageGridLikesCommentsAndOwnDelete() {
        JsonObject other = user("13900000831"), me = signIn("13900000832");
        // Four image names, which the server serves as images.
        String id = post(me, "content", "四张图", "images", "moment_park,moment_river,banner_spring,topic_city", "topics_id", "1");
        post(other, "content", "别人的");
        api("/onfoot/moment/pop", other, "moment_id", id);
        comment(other, "moment_id", id, "content", "真好");
        MomentsListActivity square = openSquare();
        // A row by another user offers no delete.
        assertFalse(row(square.recyclerView, "别人的").findViewById(R.id.tv_delete).isShown());
        View row = row(square.recyclerView, "四张图");
        assertEquals("用户0832", text(row.findViewById(R.id.tv_username)));
        assertEquals("刚刚", text(row.findViewById(R.id.tv_date_patter)));
        assertTrue(row.findViewById(R.id.tv_delete).isShown());
        ViewGroup grid = row.findViewById(R.id.flex_img_container);
        assertEquals(4, grid.getChildCount());
        // Two cells of width w plus a gap of 20 fill the grid, so the four images sit in two rows
        // of two.
        assertEquals(grid.getLayoutParams().width, grid.getChildAt(0).getLayoutParams().width * 2 + 20); // 2×2
        await(() -> ((ImageView) row.findViewById(R.id.iv_head)).getDrawable() != null && ((ImageView) grid.getChildAt(3)).getDrawable() != null);
        // The first line lists the likers, then each comment follows as name：text.
        assertEquals(List.of("图用户0831", "用户0831：真好"), comments(row));

        TextView content = row.findViewById(R.id.tv_content);
        // The topic tag follows the text after a tab.
        assertEquals("四张图\t#城市漫步#", text(content));
        Spanned s = (Spanned) content.getText();
        // The clickable span at the end of the text is the tag; clicking it opens that topic's
        // page.
        s.getSpans(s.length() - 1, s.length(), ClickableSpan.class)[0].onClick(content); // the tag
        assertEquals("城市漫步", ((MomentsListActivity) Host.next()).mTopic.title);
    }

    @Test
    public void likeCommentReplyAndDeletesUpdateTheRows() {
        JsonObject other = user("13900000841"), me = signIn("13900000842");
        String id = post(me, "content", "互动");
        post(other, "content", "他的");
        comment(other, "moment_id", id, "content", "你好");
        MomentsListActivity square = openSquare();
        View row = row(square.recyclerView, "互动");
        TextView likes = row.findViewById(R.id.tv_up_count), count = row.findViewById(R.id.tv_comment_count);
        // A like toggles: the first tap adds the user to the likers, the second removes them.
        likes.performClick();
        await(() -> "1".equals(text(likes)) && comments(row).contains("图用户0842"));
        likes.performClick();
        await(() -> "0".equals(text(likes)) && comments(row).equals(List.of("用户0841：你好")));

        count.performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Sending empty text keeps the dialog open.
        send("");
        assertTrue(input.isShowing());
        send("我也好");
        assertFalse(input.isShowing());
        // The other's comment plus this one: 2.
        await(() -> "2".equals(text(count)));
        ViewGroup box = row.findViewById(R.id.linear_comments_container);
        box.getChildAt(0).performClick(); // another's comment: a reply
        assertEquals("@用户0841", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comments)).getHint().toString());
        send("回复你");
        // A reply shows as name@name：text.
        await(() -> comments(row).equals(List.of("用户0841：你好", "用户0842：我也好", "用户0842@用户0841：回复你")));
        box.getChildAt(1).performClick(); // one's own comment: delete it
        confirm("确定要删除这条评论吗?");
        // Counts: 1 + 1 for the comment + 1 for the reply = 3, and deleting one comment leaves 2.
        await(() -> "2".equals(text(count)) && !comments(row).contains("用户0842：我也好"));

        row(square.recyclerView, "他的").findViewById(R.id.iv_head).performClick(); // opens nothing
        row(square.recyclerView, "互动").findViewById(R.id.iv_head).performClick();
        // Tapping one's own avatar opens the user's own list.
        assertEquals(MomentsListMyActivity.class, Host.next().getClass());
        row(square.recyclerView, "互动").findViewById(R.id.tv_delete).performClick();
        confirm("确定要删除这条动态吗?");
        await(() -> indexOf(square.adapter, "互动") < 0);
    }

    @Test
    public void myMomentsListOnlyOwnWithPagingLikeCommentReplyAndDelete() {
        JsonObject me = signIn("13900000852");
        String id = null;
        // Eleven posts; id ends as the id of 我的11, the newest.
        for (int i = 1; i <= 11; i++) id = post(me, "content", "我的" + i);
        JsonObject other = user("13900000851");
        post(other, "content", "不是我的");
        comment(other, "moment_id", id, "content", "你好");
        row(openSquare().recyclerView, "我的11").findViewById(R.id.iv_head).performClick();
        MomentsListMyActivity mine = (MomentsListMyActivity) Host.next();
        // The first page holds 10.
        await(() -> mine.adapter.getData().size() == 10);
        // A failed load more followed by a tap on the footer, then loading until nothing more
        // comes, brings in the eleventh.
        failThenRetry(mine.recyclerView);
        loadAll(mine.recyclerView);
        assertEquals(11, mine.adapter.getData().size());
        // Newest first, so the oldest is last.
        assertEquals("我的1", mine.adapter.getData().get(10).content);

        View row = row(mine.recyclerView, "我的11");
        row.findViewById(R.id.tv_up_count).performClick();
        await(() -> "1".equals(text(row.findViewById(R.id.tv_up_count))));
        row.findViewById(R.id.tv_comment_count).performClick();
        send("自己评");
        await(() -> comments(row).contains("用户0852：自己评"));
        ViewGroup box = row.findViewById(R.id.linear_comments_container);
        // The box children are in the same order as comments(row), so this finds the other user's
        // comment.
        box.getChildAt(comments(row).indexOf("用户0851：你好")).performClick(); // another's comment: a reply
        assertEquals("@用户0851", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comments)).getHint().toString());
        send("回复你");
        await(() -> comments(row).contains("用户0852@用户0851：回复你"));
        row.findViewById(R.id.tv_delete).performClick();
        confirm("确定要删除这条动态吗?");
        // Deleting leaves the other ten.
        await(() -> mine.adapter.getData().size() == 10 && indexOf(mine.adapter, "我的11") < 0);
    }

    @Test
    public void messageCardOpensTheMessagesAndHides() {
        JsonObject other = user("13900000861"), me = signIn("13900000862");
        String id = post(me, "content", "有图", "images", "moment_park");
        // A like and a comment on the user's own post make two messages.
        api("/onfoot/moment/pop", other, "moment_id", id);
        comment(other, "moment_id", id, "content", "拍得好");
        MomentsListActivity square = openSquare();
        await(() -> "2条新消息".equals(text(square.tv_msg_text)) && square.cardView_msg.isShown());
        square.cardView_msg.performClick();
        // The card hides as soon as it is tapped.
        assertFalse(square.cardView_msg.isShown());
        RecyclerView list = ((MomentsMessageActivity) Host.next()).recyclerView;
        // Two message rows, and the row for the post with an image shows its thumbnail.
        await(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.iv_msgview)).getDrawable() != null);
        View first = list.getChildAt(0);
        assertEquals("用户0861", text(first.findViewById(R.id.tv_username)));
        assertEquals("拍得好", text(first.findViewById(R.id.tv_content)));
        assertTrue(first.findViewById(R.id.iv_msgview).isShown());
        assertEquals("赞了你的动态", text(list.getChildAt(1).findViewById(R.id.tv_content)));
    }

    @Test
    public void imagePagerSwipesCountsZoomsAndClosesOnTap() {
        post(signIn("13900000872"), "content", "三张图", "images", "moment_park,moment_river,topic_city");
        MomentsListActivity square = openSquare();
        ((ViewGroup) row(square.recyclerView, "三张图").findViewById(R.id.flex_img_container)).getChildAt(1).performClick();
        Activity pager = Host.next();
        TextView counter = pager.findViewById(R.id.tv_imageCount);
        // Tapping the second image opens the pager at it: 2/3.
        assertEquals("2/3", text(counter));
        ((ViewPager) pager.findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.idle(500);
        assertEquals("3/3", text(counter));
        ImageView photo = null;
        for (Fragment f : ((android.support.v4.app.FragmentActivity) pager).getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getString("imgURL").endsWith("/topic_city")) photo = f.getView().findViewById(R.id.photoView);
        ImageView shown = photo;
        await(() -> shown.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        tap(shown, t, t + 50);
        // A second tap within 150 ms of the first counts as a double tap.
        tap(shown, t + 150, t + 200); // a double tap zooms
        assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType());
        // Waiting 1000 ms keeps the next tap from joining the double tap.
        Host.idle(1000);
        t = SystemClock.uptimeMillis();
        tap(shown, t, t + 50);
        Host.idle(500);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void videoCoverPlaysFullScreenThroughTheCacheAndPlayersAreSetUp() throws Exception {
        // Type 1 makes a video moment; its images are the cover, then the video.
        post(signIn("13900000882"), "type", "1", "content", "视频动态", "images", "moment_park,moment_river");
        MomentsListActivity square = openSquare();
        ViewGroup cover = (ViewGroup) ((ViewGroup) row(square.recyclerView, "视频动态").findViewById(R.id.flex_img_container)).getChildAt(0);
        // The cover carries the play icon.
        assertEquals(R.drawable.icon_moments_video, shadowOf(((ImageView) cover.getChildAt(1)).getDrawable()).getCreatedFromResId());
        cover.getChildAt(0).performClick();
        assertEquals(Jzvd.SCREEN_FULLSCREEN, Jzvd.CURRENT_JZVD.screen);
        // Full screen plays the second image entry from the server.
        assertEquals(server.origin() + "/f/v/moment_river", Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl());
        // Waits until the cache proxy holds the video.
        await(() -> ProxyVideoCacheManager.getProxy(square).isCached("https://moments.example/f/v/moment_river"));
        square.onBackPressed(); // leaves full screen only
        assertFalse(square.isFinishing());
        cover.getChildAt(0).performClick();
        String file = Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl().toString().replace("file://", "");
        assertTrue(file, new java.io.File(file).isFile());

        Activity player = Host.start(new Intent(app(), VideoPlayActivity.class).putExtra("videoPath", file));
        android.widget.VideoView view = player.findViewById(R.id.video_view);
        assertEquals(file, shadowOf(view).getVideoPath());
        // Registers a 1000 ms media entry so the shadow player can prepare this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file);
        mp.prepare();
        // The player screen's prepared listener starts looped playback.
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isPlaying() && mp.isLooping());

        VideoTestActivity test = (VideoTestActivity) Host.start(new Intent(app(), VideoTestActivity.class));
        // The test screen plays a fixed server URL, and its full-screen button plays the same URL.
        assertEquals(server.origin() + "/f/d/3Hk0S8XaYrU=", test.videoPlayer.jzDataSource.getCurrentUrl());
        test.findViewById(R.id.btn_fullscreen_play).performClick();
        assertEquals(test.videoPlayer.jzDataSource.getCurrentUrl(), Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl());
    }

    /** Rule: load more asks for the page after those loaded (pages of 10), until an empty page ends it. */
    @Test
    public void loadMoreAsksForTheNextPageUntilTheEnd() {
        JsonObject me = signIn("13900000892");
        for (int i = 1; i <= 15; i++) post(me, "content", "页" + i, "privately", "1");
        List<String> all = new ArrayList<>();
        // Fetches pages while each so far was full: with 15 posts, page 1 gives 10 (10 = 1 × 10),
        // page 2 gives 5 (15 ≠ 20), so the loop stops.
        for (int page = 1; all.size() == (page - 1) * 10; page++)
            for (Object o : api("/onfoot/moment/list", me, "flag", "0", "page", "" + page).getAsJsonArray("data"))
                all.add(((JsonObject) o).get("id").getAsString());
        MomentsListActivity square = openSquare();
        assertEquals(10, square.adapter.getData().size());
        failThenRetry(square.recyclerView);
        loadAll(square.recyclerView);
        List<String> shown = new ArrayList<>();
        for (Moments m : square.adapter.getData()) shown.add("" + m.id);
        assertEquals(all, shown);
        // With 15 posts the adapter holds 16 items: the data plus one.
        assertEquals(1 + all.size(), square.adapter.getItemCount()); // the end hides the footer
    }

    /** Rule: a pull to refresh diffs page 1 by id: the new row is inserted, the gone one removed, nothing redrawn whole. */
    @Test
    public void refreshDiffsTheListById() throws Exception {
        JsonObject me = signIn("13900000902");
        post(me, "content", "留下", "privately", "1");
        String gone = post(me, "content", "删掉", "privately", "1");
        MomentsListActivity square = openSquare();
        List<String> events = new ArrayList<>();
        square.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { events.add("all"); }
            public void onItemRangeInserted(int from, int count) { events.add("+" + from); }
            public void onItemRangeRemoved(int from, int count) { events.add("-" + from); }
        });
        api("/onfoot/moment/my/delete", me, "moment_id", gone);
        post(me, "content", "新来", "privately", "1");
        // setRefreshing does not call the refresh listener, so the listener the screen installed
        // is read by reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        square.refreshLayout.setRefreshing(true); // a pull
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(square.refreshLayout)).onRefresh();
        await(() -> !square.refreshLayout.isRefreshing());
        assertEquals(List.of(0, 1, -1), List.of(indexOf(square.adapter, "新来"), indexOf(square.adapter, "留下"), indexOf(square.adapter, "删掉")));
        // Removals and insertions are logged by position; "all" would mean the whole list was
        // redrawn.
        assertTrue(events.toString(), events.contains("-1") && events.contains("+1") && !events.contains("all"));
    }

    /** A like answered after another row was deleted updates its own moment. */
    @Test
    public void aLikeAnsweredAfterADeleteUpdatesItsOwnRow() throws Exception {
        JsonObject me = signIn("13900000922");
        post(me, "content", "一");
        post(me, "content", "二");
        String gone = post(me, "content", "三");
        MomentsListActivity square = openSquare();
        // The like view is taken while 一 is still the third row.
        View like = row(square.recyclerView, "一").findViewById(R.id.tv_up_count);
        row(square.recyclerView, "三").findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String del = "/onfoot/moment/my/delete"; // the looper runs until the delete is sent, so its answer waits
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping 10 ms when idle, for up to 500 turns,
        // until the server has received the delete for this moment.
        for (int i = 0; i < 500 && (server.lastParams(del) == null || !gone.equals(server.lastParams(del).get("moment_id"))); i++)
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        // The delete's reply has arrived but waits unprocessed while the like is sent.
        Thread.sleep(300);
        like.performClick();
        // After the delete, 一 is second ([二, 一]); the like must land on it.
        await(() -> indexOf(square.adapter, "一") == 1 && square.adapter.getData().get(1).poped == 1);
    }

    /** Rule: names take the comment colour, "@" and the text the body colour. */
    @Test
    public void commentSpansColourTheNamesOfCommentsAndReplies() {
        JsonObject other = user("13900000911"), me = signIn("13900000912");
        String id = post(me, "content", "颜色");
        // The id of the first comment, taken from the comment list in the reply.
        String first = comment(other, "moment_id", id, "content", "好看").getAsJsonArray("commentList").get(0).getAsJsonObject().get("id").getAsString();
        // replay_id makes this a reply to that comment.
        comment(me, "moment_id", id, "replay_id", first, "content", "谢谢");
        ViewGroup box = row(openSquare().recyclerView, "颜色").findViewById(R.id.linear_comments_container);
        int name = app().getColor(R.color.wx_comments), body = app().getColor(R.color.color333);
        assertEquals(List.of("用户0911：", name), colours(box.getChildAt(0)));
        // A reply's span list runs replier, "@", replied-to name and text, alternating name colour
        // and body colour.
        assertEquals(List.of("用户0912", name, "@", body, "用户0911：", name, "谢谢", body), colours(box.getChildAt(1)));
    }

    // ---------- helpers ----------

    MomentsListActivity openSquare() {
        Activity main = launchPastSplash();
        ViewGroup modules = main.findViewById(R.id.flexlayout_module);
        await(() -> modules.getChildCount() > 0);
        for (int i = 0; i < modules.getChildCount(); i++)
            if ("徒步动态".equals(text(modules.getChildAt(i).findViewById(R.id.tv_title)))) modules.getChildAt(i).performClick();
        MomentsListActivity square = (MomentsListActivity) Host.next();
        // The square is returned once its list holds data.
        await(() -> !square.adapter.getData().isEmpty());
        return square;
    }

    static void await(BooleanSupplier condition) {
        // Fails the test if the condition does not hold within 15 s.
        assertTrue(Host.waitFor(condition, 15000));
    }

    static void loadAll(RecyclerView list) {
        // Scrolls to the last item until the count stops changing across a 300 ms wait.
        for (int n = -1; n != list.getAdapter().getItemCount(); ) {
            n = list.getAdapter().getItemCount();
            list.scrollToPosition(n - 1);
            // A condition that is never true makes this a plain timed wait.
            Host.waitFor(() -> false, 300);
        }
    }

    /** Load more fails (its request cannot be served), then a tap on the footer asks again. */
    static void failThenRetry(RecyclerView list) {
        // A system property points the app's HTTP origin at a path the server cannot serve, so the
        // next load more fails; it is restored before the retry.
        System.setProperty("hui.http.origin", server.origin() + "/down");
        loadAll(list);
        System.setProperty("hui.http.origin", server.origin());
        // The last adapter position is the load-more footer.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
    }

    static int indexOf(MomentsAdapter2 a, String content) {
        for (int i = 0; i < a.getData().size(); i++) if (content.equals(a.getData().get(i).content)) return i;
        // -1 when no moment has this content.
        return -1;
    }

    static View row(RecyclerView list, String content) {
        MomentsAdapter2 a = (MomentsAdapter2) list.getAdapter();
        // Data index plus header count gives the adapter position.
        int p = indexOf(a, content) + a.getHeaderLayoutCount();
        list.scrollToPosition(p);
        // Scrolling and idling lays the row out, so its holder exists.
        Host.idle(50);
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    static List<String> comments(View row) {
        ViewGroup box = row.findViewById(R.id.linear_comments_container);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) r.add(text(box.getChildAt(i)));
        return r;
    }

    static List<Object> colours(View v) {
        Spanned s = (Spanned) ((TextView) v).getText();
        List<Object> r = new ArrayList<>();
        // Each colour span gives two entries: its text, then its colour.
        for (ForegroundColorSpan c : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            r.add(s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString());
            r.add(c.getForegroundColor());
        }
        return r;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void send(String text) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_comments)).setText(text);
        input.findViewById(R.id.btn_send_comments).performClick();
        Host.idle(0);
    }

    static void confirm(String message) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog's message differs.
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }

    static void tap(View v, long down, long up) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 100, 100, 0));
        // Idles the time still left until the up event, or none if it is already past.
        Host.idle(Math.max(0, up - now));
    }

    static String post(JsonObject u, String... kv) {
        // Returns the id of the new moment.
        return api("/onfoot/moment/post", u, kv).getAsJsonObject("data").get("id").getAsString();
    }

    static JsonObject comment(JsonObject u, String... kv) {
        return api("/onfoot/moment/comment", u, kv).getAsJsonObject("data");
    }

    static JsonObject user(String mobile) {
        // No user means no access token in the form.
        api("/user/sendcode", null, "mobile", mobile);
        return api("/user/login", null, "mobile", mobile, "code", server.lastCode(mobile)).getAsJsonObject("data");
    }

    /** Signs in through the server's API and stores the user as the app does after login. */
    static JsonObject signIn(String mobile) {
        JsonObject user = user(mobile);
        // Stored as JSON under the user-info key, as after a login in the app.
        app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).edit().putString(ConsHB.USERINFO, user.toString()).commit();
        return user;
    }

    static JsonObject api(String path, JsonObject user, String... kv) {
        try {
            // The form starts with the user's token, then appends each key/value pair URL-encoded;
            // a null value drops its pair, so ("moment_id", "5") adds "&moment_id=5".
            StringBuilder body = new StringBuilder(user == null ? "" : "access_token=" + user.get("access_token").getAsString());
            for (int i = 0; i < kv.length; i += 2)
                if (kv[i + 1] != null) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/service" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject r = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Every call must return code 1, with the whole reply as the failure message.
            assertEquals(r.toString(), 1, r.get("code").getAsInt());
            return r;
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so helpers and tests need not declare the exception.
            throw new AssertionError(e);
        }
    }
}
