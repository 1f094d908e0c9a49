/*
 * Drives the moment-publishing screen end to end under Robolectric against a stub server. Each
 * test signs a fresh user in through the server's HTTP API and opens the moments square from the
 * home screen, then the send screen. Images or a video are added by answering the permission,
 * camera, gallery and recorder screens by hand, forwarding activity results between them. A
 * publish is judged by the texts its progress dialog showed and by the newest moment the square
 * lists afterwards. The square opened last is kept in a field that newest and topicPage read, and
 * the helpers idle the main looper after each action so the next assertion sees its effects.
 */
package yzy.cc.main.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.bean.Moments;
import yzy.cc.bean.MomentTopic;
import yzy.cc.main.R;
import yzy.cc.util.gallery.GalleryActivity;
import yzy.cc.util.gallery.ImagePagerActivity;
import yzy.cc.util.video.RecordVideoActivity;
import yzy.cc.util.video.VideoPlayActivity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MomentsSendTest extends AppTest {
    /**
     * Static, so it keeps counting across the per-test instances and each square() call builds a
     * new mobile number: the first call gives 13700000001, the second 13700000002.
     */
    private static int users = 0;
    /**
     * Set by square() and read by newest and topicPage, so a test must call square() before
     * publishing or opening a topic page.
     */
    private MomentsListActivity square;
    /**
     * Each list activity opened, in order; topicPage appends the topic page and returns the last
     * entry.
     */
    private final List<Activity> lists = new ArrayList<>();

    @Test
    public void imagesFromCameraAndGalleryArePreviewedRemovedAndPublished() throws Exception {
        // Two photos in DCIM/Camera and one in Pictures/Shots, so the gallery later offers two
        // folders.
        media(2, 1);
        // Style 0 is the picture-and-text moment.
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 0);
        // With nothing chosen yet, the only tile is the add tile; without the permissions, tapping
        // it first explains why they are needed.
        tap(send.flexLayout.getChildAt(0));
        assertTrue(message().contains("相册权限"));
        confirm();
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(send).getLastRequestedPermission().requestedPermissions);
        // Grants are made on the application's shadow, and the add tile is tapped again to reach
        // the source chooser.
        grant(send);

        tap(send.flexLayout.getChildAt(0));
        pick(0);                                                       // 拍照
        // The screen started by 拍照 starts the camera itself for a result, and that intent carries
        // the output Uri the photo must be written to.
        Activity crop = Host.next();
        Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
        write((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg());       // the camera app saves the photo
        // Results are delivered by hand along the chain: the camera's result goes to the
        // intermediate screen, then its result goes back to the send screen, matched by the intent
        // that started it.
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(send).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Host.idle(0);
        // One photo plus the add tile.
        assertEquals(2, send.flexLayout.getChildCount());

        GalleryActivity gallery = gallery(send);
        // Nine slots in all minus the one photo already chosen: 9 − 1 = 8.
        assertEquals(8, gallery.maxCount);
        save(gallery);
        // Saving with nothing checked only warns; the gallery stays open.
        assertEquals("请选择文件", toast());
        check(gallery, 0);
        assertEquals("保存(1)", gallery.getToolbar().getMenu().findItem(R.id.menu_save).getTitle());
        click(gallery, R.id.tv_preview);                               // the folder popup: the second folder
        RecyclerView folders = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        tap(holder(folders, 1).itemView);
        // The check made in the first folder survives the folder switch, so this makes two picks.
        check(gallery, 0);
        save(gallery);
        assertTrue(gallery.isFinishing());
        // Three images plus the add tile: the camera photo and one from each folder, which
        // filePaths also shows.
        assertEquals(4, send.flexLayout.getChildCount());
        assertEquals(3, send.filePaths.size());

        tap(send.flexLayout.getChildAt(0));
        // Tapping a chosen image opens the pager, which receives the chosen paths as "urls".
        Activity pager = Host.next();
        assertEquals(ImagePagerActivity.class, pager.getClass());
        assertEquals(send.filePaths.get(0), pager.getIntent().getStringArrayListExtra("urls").get(0));
        // A long click asks before removing; confirming drops both the tile and its path.
        send.flexLayout.getChildAt(0).performLongClick();
        assertEquals("是否删除图片?", message());
        confirm();
        assertEquals(3, send.flexLayout.getChildCount());
        assertEquals(2, send.filePaths.size());

        type(send, R.id.et_content, "湖边两张");
        // The regex requires a percentage line for picture 1 before one for picture 2, so the
        // uploads run one after the other.
        String seen = String.join(" ", publish(send));                 // uploaded in turn
        assertTrue(seen, seen.matches(".*正在发布第1张图片\\d+% .*正在发布第2张图片\\d+%.*"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> "图片处理中".contentEquals(shadowOf(d).getTitle())));
        Moments top = newest("湖边两张");
        // Both remaining pictures arrive as comma-joined URLs, and the moment is public (privately
        // 0) by default.
        assertEquals(2, top.images.split(",").length);
        assertEquals(0, top.privately);
    }

    @Test
    public void aVideoIsRecordedPlayedAndRemoved() throws Exception {
        // Style 1 is the video moment; its add tile asks for the camera and the microphone.
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 1);
        tap(send.flexLayout.getChildAt(0));
        assertTrue(message().contains("麦克风权限"));
        confirm();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO},
                shadowOf(send).getLastRequestedPermission().requestedPermissions);
        grant(send);

        record(send);
        // A video moment holds one video, so the add tile after it is hidden once it is chosen.
        View add = send.flexLayout.getChildAt(1);
        assertEquals(View.GONE, add.getVisibility());
        // Two paths are kept for one video; the second is the .mp4 file.
        assertTrue(send.filePaths.get(1).endsWith(".mp4"));
        tap(send.flexLayout.getChildAt(0));
        assertEquals(VideoPlayActivity.class, Host.next().getClass());
        long t = SystemClock.uptimeMillis();                          // a long press: the player does not open too
        // Down, then 1000 ms of looper time so the long-press timeout fires before the up event
        // arrives.
        send.flexLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idle(1000);
        send.flexLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle(0);
        // No activity was started by the long press.
        assertNull(Host.next());
        assertEquals("是否删除视频?", message());
        confirm();
        // Confirming removes the video tile and both paths, leaving only the add tile, visible
        // again.
        assertEquals(1, send.flexLayout.getChildCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(send.filePaths.isEmpty());
    }

    @Test
    public void checkedTopicsAndVisibilityGoIntoTheTextPostUnlessATopicIsGiven() throws Exception {
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 0);
        // Opened from the square, the send screen offers the topics as checkboxes.
        assertEquals(View.VISIBLE, send.linear_checkbox.getVisibility());
        send.btn_publish.performClick();                               // nothing to publish: the screen stays
        assertTrue(Host.waitFor(() -> "请输入内容或选择图片".equals(toast()), 5000));
        assertFalse(send.isFinishing());
        // The children at 1 and 3 are checkboxes whose tags hold their MomentTopic, which the
        // assertion below compares by id.
        CheckBox a = (CheckBox) send.linear_checkbox.getChildAt(1), b = (CheckBox) send.linear_checkbox.getChildAt(3);
        a.setChecked(true);
        b.setChecked(true);
        click(send, R.id.linear_whoLook);
        // The visibility choices; item 1 makes the moment private (privately 1).
        assertArrayEquals(new CharSequence[]{"公开", "活动好友可见"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        pick(1);
        assertEquals("活动好友可见", send.tv_look_text.getText().toString());
        type(send, R.id.et_content, "两个话题");
        publish(send);
        Moments top = newest("两个话题");
        assertEquals(1, top.privately);
        List<Integer> ids = new ArrayList<>();
        for (MomentTopic t : top.topicList) ids.add(t.id);
        // Exactly the two checked topics are sent, no more.
        assertTrue(ids.size() == 2 && ids.contains(((MomentTopic) a.getTag()).id) && ids.contains(((MomentTopic) b.getTag()).id));

        // A second send screen from the same square, with nothing checked and the default
        // visibility.
        send = open(square, R.id.btn_add_moments, 0);
        type(send, R.id.et_content, "没有话题");
        publish(send);
        assertTrue(newest("没有话题").topicList.isEmpty() && newest("没有话题").privately == 0);

        // Tapping the first hot topic opens its topic page, from which the send screen is opened
        // with that topic.
        MomentsListActivity topicPage = topicPage();
        send = open(topicPage, R.id.btn_topic, 0);
        // The checkbox row is hidden when a topic is given.
        assertEquals(View.GONE, send.linear_checkbox.getVisibility());
        ((CheckBox) send.linear_checkbox.getChildAt(1)).setChecked(true);  // hidden, so not sent
        type(send, R.id.et_content, "话题页发布");
        publish(send);
        assertEquals(1, newest("话题页发布").topicList.size());
        // Only the page's own topic is sent, not the hidden checked one.
        assertEquals(topicPage.mTopic.id, newest("话题页发布").topicList.get(0).id);
    }

    @Test
    public void aFailedUploadStopsTheChainAndARetryStartsAfresh() throws Exception {
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 1);
        grant(send);
        record(send);
        // The second path is the recorded video file.
        File video = new File(send.filePaths.get(1));
        byte[] bytes = Files.readAllBytes(video.toPath());
        video.delete();                                                // the cover goes up, the video cannot
        type(send, R.id.et_content, "录像");
        send.btn_publish.performClick();
        // The chain has stopped once the progress dialog count is back to zero and the collected
        // URLs are cleared; the screen stays open.
        assertTrue(Host.waitFor(() -> send.getCtxProxy().daisyCount == 0 && send.imgUrls.isEmpty(), 10000));
        assertFalse(send.isFinishing());

        // The file is restored, so a second publish can upload it.
        Files.write(video.toPath(), bytes);
        assertTrue(publish(send).contains("正在发布视频"));
        Moments top = newest("录像");
        String[] urls = top.images.split(",");
        // Two URLs, not three: the cover uploaded by the failed attempt is not carried into the
        // retry.
        assertEquals(2, urls.length);
        assertFalse(urls[0].endsWith(".mp4"));                         // the cover first, then the video
        assertTrue(urls[1].endsWith(".mp4"));
        assertFalse("录像".equals(square.adapter.getData().get(1).content));  // published once
    }

    @Test
    public void theGalleryOffersOnlyTheFreeSlots() throws Exception {
        // Nine photos, enough to fill every slot.
        media(9, 0);
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 0);
        grant(send);
        GalleryActivity gallery = gallery(send);
        for (int i = 0; i < 7; i++) check(gallery, i);
        save(gallery);
        gallery = gallery(send);
        // Seven of nine slots are taken, so 9 − 7 = 2 remain.
        assertEquals(2, gallery.maxCount);
        check(gallery, 0);
        check(gallery, 1);
        check(gallery, 2);
        // The third check is refused with a toast, and the count stays at 2.
        assertEquals("最多选择2个文件", toast());
        assertEquals("保存(2)", gallery.getToolbar().getMenu().findItem(R.id.menu_save).getTitle());
        save(gallery);
        // Nine image tiles plus the add tile, which is hidden once all slots are full.
        assertEquals(10, send.flexLayout.getChildCount());
        assertEquals(View.GONE, send.flexLayout.getChildAt(9).getVisibility());
    }

    /** Before upload: a picture that decodes to nothing is left out; a detailed one goes at the lowest quality. */
    @Test
    public void anUndecodableAndAVeryDetailedPicturePublishAsOne() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);           // as a device does
        // Random black and white pixels compress badly; the seeded Random makes the same image,
        // and so the same size, on every run.
        BufferedImage noise = new BufferedImage(1200, 1200, BufferedImage.TYPE_BYTE_BINARY);
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 1200 * 1200; i++) noise.setRGB(i % 1200, i / 1200, random.nextBoolean() ? -1 : 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);                              // 180 KB, over 150 KB even as a JPEG at quality 0
        // Two rows stored as image/jpeg: 200 KB of zero bytes that cannot decode, and the noisy
        // PNG.
        for (byte[] bytes : new byte[][]{new byte[200 * 1024], png.toByteArray()}) {
            ContentValues scanned = new ContentValues();
            scanned.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            app().getContentResolver().update(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "image/jpeg", bytes), scanned, null, null);
        }
        MomentsSendActivity send = open(square(), R.id.btn_add_moments, 0);
        grant(send);
        GalleryActivity gallery = gallery(send);
        check(gallery, 0);
        check(gallery, 1);
        save(gallery);
        type(send, R.id.et_content, "两张大图");
        publish(send);
        // Only the decodable picture is published.
        assertEquals(1, newest("两张大图").images.split(",").length);
    }

    /** A new user signed in through the server's API, stored as the login screen stores it; the square opened from home. */
    private MomentsListActivity square() throws Exception {
        // For example, the third call gives "13700000003".
        String mobile = "1370000" + String.format("%04d", ++users);
        api("/user/sendcode", "mobile=" + mobile);
        // The verification code is read back from the stub server, so no real message is needed.
        JsonObject user = api("/user/login", "mobile=" + mobile + "&code=" + server.lastCode(mobile)).getAsJsonObject("data");
        // Stored as JSON under the user-info key, so the app starts signed in.
        app().getSharedPreferences(ConsHB.PREFS_VAL, 0).edit().putString(ConsHB.USERINFO, user.toString()).commit();
        ViewGroup menu = launchPastSplash().findViewById(R.id.flexlayout_module);
        assertTrue(Host.waitFor(() -> menu.getChildCount() > 0, 5000));
        tap(menu.getChildAt(0));                                       // 徒步动态
        square = (MomentsListActivity) Host.next();
        lists.add(square);
        // Waits until the hot topics have loaded, so callers can tap them.
        assertTrue(Host.waitFor(() -> square.flexLayout_hot.getChildCount() > 0, 5000));
        return square;
    }

    private MomentsListActivity topicPage() {
        // The first hot topic; needs square() to have run.
        tap(square.flexLayout_hot.getChildAt(0));
        lists.add(Host.next());
        return (MomentsListActivity) lists.get(lists.size() - 1);
    }

    /**
     * Posts a form to the server's /service path and returns the parsed reply without checking its
     * code.
     */
    private static JsonObject api(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/service" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));      // a form post by default
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The publish button, then 发布图文 (0) or 发布视频 (1): the send screen with its topics loaded. */
    private static MomentsSendActivity open(MomentsListActivity list, int button, int style) {
        click(list, button);
        pick(style);
        MomentsSendActivity send = (MomentsSendActivity) Host.next();
        // More than one child in the checkbox row means the topics have loaded.
        assertTrue(Host.waitFor(() -> send.linear_checkbox.getChildCount() > 1, 5000));
        return send;
    }

    /** Publishes and waits for the screen to close: the texts its progress dialog showed on the way. */
    private static List<String> publish(MomentsSendActivity send) {
        List<String> seen = new ArrayList<>();
        // Creating the progress dialog ahead of time builds its views, so the message TextView
        // exists to be watched.
        ProgressDialog daisy = (ProgressDialog) send.getCtxProxy().getDaisy();
        daisy.create();
        View progress = daisy.findViewById(android.R.id.progress);
        ((TextView) ((View) progress.getParent()).findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Each distinct text is kept once, in the order it first appeared.
                if (!seen.contains(s.toString())) seen.add(s.toString());
            }
        });
        send.btn_publish.performClick();
        // The screen finishing is the sign that the publish succeeded; the limit is 15 s.
        assertTrue(Host.waitFor(send::isFinishing, 15000));
        return seen;
    }

    /** The square's first moment once the square has refreshed to show the one with this content. */
    private Moments newest(String content) {
        // Waits for the refreshed square to show this content at the top.
        assertTrue(Host.waitFor(() -> !square.adapter.getData().isEmpty() && content.equals(square.adapter.getData().get(0).content), 5000));
        return square.adapter.getData().get(0);
    }

    private static void grant(Activity activity) {
        // All three permissions the send screen asks for are granted at once.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
    }

    /** The add tile, 相册: the gallery with the device's images loaded. */
    private static GalleryActivity gallery(MomentsSendActivity send) {
        // The add tile is always the last child.
        tap(send.flexLayout.getChildAt(send.flexLayout.getChildCount() - 1));
        // Item 1 of the chooser is 相册.
        pick(1);
        GalleryActivity gallery = (GalleryActivity) Host.next();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Waits for the grid to hold images.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getItemCount() > 0, 5000));
        return gallery;
    }

    private static void check(GalleryActivity gallery, int position) {
        // Taps the check area of the cell; holder lays the grid out first so the cell exists.
        tap(holder(gallery.findViewById(R.id.recyclerView), position).itemView.findViewById(R.id.layout_check));
    }

    private static void save(GalleryActivity gallery) {
        // Runs the save menu action as a tap on it would.
        gallery.getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
        Host.idle(0);
    }

    /** The add tile of a video moment: the recorder, and the camera app answering with a video it saved. */
    private static void record(MomentsSendActivity send) throws Exception {
        // Without a resolver for this intent the device would seem to have no camera app;
        // registering one lets the recorder go on and start it.
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ResolveInfo camera = new ResolveInfo();                        // a camera app is installed
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(send.getPackageManager()).addResolveInfoForIntent(capture, camera);
        tap(send.flexLayout.getChildAt(send.flexLayout.getChildCount() - 1));
        Activity recorder = Host.next();
        assertEquals(RecordVideoActivity.class, recorder.getClass());
        // A few bytes saved as video/mp4 in DCIM/Camera, handed back as the camera's result.
        Uri video = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "video/mp4", "\0\0\0\u0018ftypmp42 walk".getBytes());
        shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(video));
        // Done once both paths are added and the recorder has closed.
        assertTrue(Host.waitFor(() -> send.filePaths.size() == 2 && recorder.isFinishing(), 10000));
    }

    /** The device's photos: MediaStore rows in DCIM/Camera and Pictures/Shots, written and scanned. */
    private static void media(int camera, int shots) throws Exception {
        // The first camera indices go to DCIM/Camera and the rest to Pictures/Shots: media(2, 1)
        // puts 0 and 1 in the first and 2 in the second.
        for (int i = 0; i < camera + shots; i++) {
            Uri uri = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i < camera ? "DCIM/Camera" : "Pictures/Shots", "image/jpeg", jpeg());
            // Marks the row as image media, as a scan would, so queries on the media type find it.
            ContentValues scanned = new ContentValues();
            scanned.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            app().getContentResolver().update(uri, scanned, null, null);
        }
    }

    /**
     * Inserts a MediaStore row in the folder with the MIME type, then writes the bytes through the
     * resolver, and returns the row's Uri.
     */
    private static Uri saved(Uri collection, String folder, String type, byte[] bytes) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.MIME_TYPE, type);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = app().getContentResolver().insert(collection, row);
        write(uri, bytes);
        return uri;
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40×30 all-black JPEG, small enough to decode quickly.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static void write(Uri uri, byte[] bytes) throws Exception {
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // A RecyclerView binds holders only during layout, so it is measured and laid out at
        // 480×4000 first; otherwise the lookup finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void tap(View view) {
        // Clicks, then runs the main looper's pending work so the click's effects are visible.
        view.performClick();
        Host.idle(0);
    }

    private static void pick(int item) {
        // Chooses an item of the latest list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle(0);
    }

    private static String message() {
        // The latest alert dialog's message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        // Presses the latest alert dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }
}
