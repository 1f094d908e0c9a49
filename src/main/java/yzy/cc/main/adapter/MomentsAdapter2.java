/*
 * Binds each Moments item into a feed row: author avatar and name, time, like and comment counts,
 * content text with clickable topic tags, an image grid or a video cover, and a block listing who
 * liked it followed by its comments. convert does the full bind, while convertPayloads redraws
 * only the counts and the comment block when a row is notified with PAYLOADS_POP or
 * PAYLOADS_COMMENTS. Tapping one's own comment asks to delete it and writes the returned moment
 * back by id. Tapping another user's comment goes to the MomentsCallback with the row's data
 * index. Image sizes all derive from imgWidth, computed once in the constructor.
 */
package yzy.cc.main.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayout;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolCtx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.MomentComment;
import yzy.cc.bean.MomentTopic;
import yzy.cc.bean.Moments;
import yzy.cc.bean.User;
import yzy.cc.main.R;
import yzy.cc.main.home.MomentsListActivity;
import yzy.cc.util.AppUtil;
import yzy.cc.util.gallery.GalleryHelper;
import yzy.cc.util.video.ProxyVideoCacheManager;

public class MomentsAdapter2 extends BaseQuickAdapter<Moments, BaseViewHolder> {
    private static final String BUG = "MomentsAdapter";
    /**
     * Payload codes for notifyItemChanged; convertPayloads casts each payload to int, so only
     * Integer payloads may be posted.
     */
    public static final int PAYLOADS_COMMENTS = 800;
    public static final int PAYLOADS_POP = 801;

    SectActivity activity;
    /**
     * Receives reply taps on other users' comments; while it is null those taps do nothing.
     */
    MomentsCallback momentsCallback;
    /**
     * Read once from the activity at construction; its id decides delete visibility and whether a
     * comment tap deletes or replies.
     */
    User user;

    /**
     * Side of one grid thumbnail: screen width minus getPxs(36), split into three columns, e.g.
     * (1080 - 108) / 3 = 324.
     */
    int imgWidth;

    /**
     * flexParams1 narrows the image container for exactly four images (e.g. 2 * 324 + 20 = 668),
     * leaving room for two cells per row; flexParams2 spans the full width for every other count.
     */
    LinearLayout.LayoutParams flexParams1;
    LinearLayout.LayoutParams flexParams2;

    public MomentsAdapter2(Activity activity) {
        super(R.layout.item_moments);
        // The cast requires the caller to be a SectActivity; its getLoginUser, httpPost and
        // startActivity helpers are used throughout.
        this.activity = (SectActivity) activity;
        imgWidth = (HuiToolCtx.getInstance().getScreenWidth() - HuiToolCtx.getInstance().getPxs(36)) / 3;
        flexParams1 = new LinearLayout.LayoutParams(imgWidth * 2 + 20, LinearLayout.LayoutParams.WRAP_CONTENT);
        flexParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                .LayoutParams.WRAP_CONTENT);
        flexParams1.topMargin = HuiToolCtx.getInstance().getPxs(10);
        flexParams2.topMargin = HuiToolCtx.getInstance().getPxs(10);
        user = this.activity.getLoginUser();
    }

    /**
     * 去掉头部后的数据位置，无效位置时返回0
     */
    private int getPosition(BaseViewHolder helper) {
        int i = helper.getAdapterPosition();
        // NO_POSITION means the holder has no position yet; 0 is returned so callers always
        // get a usable index. Otherwise header rows are subtracted to give the index into
        // getData().
        return i == RecyclerView.NO_POSITION ? 0 : i - getHeaderLayoutCount();
    }

    /**
     * The data index of the moment with this id now, or -1 when the list no longer holds it. An
     * answer that arrives after the list changed is put in place by id, not by the index it had.
     */
    public int indexOfId(long id) {
        for (int i = 0; i < getData().size(); i++) if (getData().get(i).id == id) return i;
        return -1;
    }

    public void setMomentsCallback(MomentsCallback callback) {
        this.momentsCallback = callback;
    }

    @Override
    protected void convert(BaseViewHolder helper, Moments mom) {
        // These child views report taps through the adapter's item-child click listener rather
        // than listeners set here.
        helper.addOnClickListener(R.id.iv_head, R.id.tv_comment_count, R.id.tv_up_count, R.id.tv_delete);
        HuiImage.getInstance().from(activity, "https://moments.example/f/d/" + mom.img)
                .figError(R.drawable.icon_def_head).loaderCircle(helper.getView(R.id.iv_head));
        helper.setText(R.id.tv_username, mom.realname);
        helper.setText(R.id.tv_date_patter, mom.momenttimefmt);
        helper.setText(R.id.tv_comment_count, mom.comment_count);
        helper.setText(R.id.tv_up_count, mom.pop_count);
        TextView tvUPCount = helper.getView(R.id.tv_up_count);
        tvUPCount.setCompoundDrawablesWithIntrinsicBounds((mom.poped == 1) ? R.drawable.icon_moments_pop :
                R.drawable.icon_moments_popno, 0, 0, 0);

        TextView tvContent = helper.getView(R.id.tv_content);
        // Recycled rows keep old links unless the movement method is set, because ClickableSpan
        // taps need LinkMovementMethod to fire.
        SpannableStringBuilder msb = getContentSpannable(mom);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(getContentSpannable(mom));
        // Content with no text and no topics yields an empty builder, and then the view is hidden.
        tvContent.setVisibility(msb.length() == 0 ? View.GONE : View.VISIBLE);

        FlexboxLayout flexContainer = helper.getView(R.id.flex_img_container);//4个图判断
        // Rows are recycled, so the container is emptied before the current moment's media is
        // added.
        flexContainer.removeAllViews();
        if (!TextUtils.isEmpty(mom.images)) {
            String[] imageArr = mom.images.split(",");
            // For type 0 every comma-separated entry is a thumbnail; for other types entry 0 is
            // the video cover and entry 1 the video file.
            if (mom.type == 0) {
                flexContainer.setLayoutParams(imageArr.length == 4 ? flexParams1 : flexParams2);
                for (int i = 0; i < imageArr.length; i++) {
                    flexContainer.addView(getImgView(mom, imageArr[i], i, imageArr.length));
                }
            } else {
                flexContainer.addView(getVideoView(imageArr));
            }
        }

        // The index passed on is the data index, which the reply callback receives.
        setCommentsList(getPosition(helper), helper.getView(R.id.linear_comments_container), mom);

        // Only the moment's author sees the delete button.
        helper.setVisible(R.id.tv_delete, user.id == mom.userinfo_id);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, Moments item, List<Object> payloads) {
        // Each payload repaints only its part of the row; the like payload also rebuilds the
        // comment block because that block lists who liked the moment.
        for (Object payload : payloads) {
            int i = (int) payload;
            if (i == PAYLOADS_POP) {
                TextView tvUPCount = helper.getView(R.id.tv_up_count);
                tvUPCount.setText(item.pop_count);
                tvUPCount.setCompoundDrawablesWithIntrinsicBounds((item.poped == 1) ? R.drawable.icon_moments_pop :
                        R.drawable.icon_moments_popno, 0, 0, 0);
                setCommentsList(getPosition(helper), helper.getView(R.id.linear_comments_container), item);
            } else if (i == PAYLOADS_COMMENTS) {
                helper.setText(R.id.tv_comment_count, item.comment_count);
                setCommentsList(getPosition(helper), helper.getView(R.id.linear_comments_container), item);
            }
        }
    }

    /**
     * Confirms, then posts the delete by comment id. The server returns the whole updated moment,
     * which replaces the stored item, and the row is refreshed with PAYLOADS_COMMENTS, offset by
     * the header count into an adapter position.
     */
    private void deleteComments(int index, MomentComment mc) {
        HuiComments.showAlertDialog(activity, "提示", "确定要删除这条评论吗?", "确定", "取消", new DialogCallback() {
            @Override
            public void callback() {
                activity.httpPost(HttpRequest.momentsDeleteComment(String.valueOf(mc.id)), new HttpCallback<Moments>
                        (false) {
                    @Override
                    public void onResponse(RespEntity<Moments> resp) {
                        int i = indexOfId(resp.getResult().id);
                        if (i < 0) return;
                        getData().set(i, resp.getResult());
                        notifyItemChanged(i + getHeaderLayoutCount(), PAYLOADS_COMMENTS);
                    }
                });
            }
        });
    }

    /**
     * 内容添加话题
     */
    private SpannableStringBuilder getContentSpannable(Moments mom) {
        // Null content becomes "" so topics can still be appended.
        String content = TextUtils.isEmpty(mom.content) ? "" : mom.content;
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        if (!AppUtil.isEmpty(mom.topicList)) {
            int themeColor = ActivityCompat.getColor(activity, R.color.colorPrimary);
            // start tracks where the next topic begins. For content "hi" and topic "a", "\t#a#" is
            // appended and both spans cover [2, 6); start then moves to 6 for the next topic.
            int start = sb.length();
            for (MomentTopic topic : mom.topicList) {
                String topicStr = "\t#" + topic.title + "#";
                sb.append(topicStr);
                sb.setSpan(new ForegroundColorSpan(themeColor), start, sb.length(), Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        activity.startActivity(MomentsListActivity.class, topic);
                        //是从话题进入，则返回。
                        if (activity instanceof MomentsListActivity) {
                            if (((MomentsListActivity) activity).mTopic != null) {
                                activity.finish();
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The default link style is not applied, so the ForegroundColorSpan's
                        // theme color stays and no underline is drawn.
                        ds.setUnderlineText(false);//去除下划线
                    }
                }, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += topicStr.length();
            }
        }
        return sb;
    }

    private void setCommentsList(int index, LinearLayout linearLayout, Moments moms) {
        // Rebuilt from scratch on every bind: first the like line, then one TextView per comment.
        linearLayout.removeAllViews();
        if (!AppUtil.isEmpty(moms.popList)) {
            linearLayout.addView(getStarTextView(moms.popList));
        }
        if (!AppUtil.isEmpty(moms.commentList)) {
            for (final MomentComment mc : moms.commentList) {
                TextView item = getCommentsTextView(mc);
                linearLayout.addView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Own comments are deleted on tap; other comments open a reply through the
                        // callback with the data index captured at bind time.
                        if (user.id == mc.userinfo_id) {//删除
                            deleteComments(index, mc);
                        } else if (momentsCallback != null) {
                            momentsCallback.onReplyComment(v, mc, index);
                        }
                    }
                });
            }
        }
        // The block is hidden only when there are neither likes nor comments.
        linearLayout.setVisibility(AppUtil.isEmpty(moms.popList) && AppUtil.isEmpty(moms.commentList) ? View.GONE :
                View.VISIBLE);
    }

    /**
     * Requires a non-empty list, since the first it.next() is unguarded; setCommentsList only
     * calls it then. Names are joined with ", ".
     */
    private TextView getStarTextView(List<HashMap<String, String>> stars) {
        // The single placeholder character at [0, 1) is replaced by the star icon through the
        // ImageSpan below.
        SpannableStringBuilder starBuildr = new SpannableStringBuilder("图");
        Iterator<HashMap<String, String>> it = stars.iterator();
        starBuildr.append(it.next().get("realname"));
        while (it.hasNext()) {
            starBuildr.append(", ");
            starBuildr.append(it.next().get("realname"));
        }
        ImageSpan imageSpan = new ImageSpan(activity, R.drawable.icon_comment_star, ImageSpan.ALIGN_BOTTOM);
        starBuildr.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = new TextView(activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextSize(14);
        tv.setTextColor(ActivityCompat.getColor(activity, R.color.wx_comments));
        tv.setText(starBuildr);
        return tv;
    }

    private TextView getCommentsTextView(MomentComment mc) {
        int themeColor = ActivityCompat.getColor(activity, R.color.wx_comments);
        int colorCol = ActivityCompat.getColor(activity, R.color.color333);

        TextView tv = new TextView(activity);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = 15;
        tv.setLayoutParams(textLayoutParams);
        tv.setTextSize(14);
        tv.setTextColor(colorCol);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A reply reads "name@target：text". The four pieces alternate theme and body colors, e.g.
        // "Ann@Bob：hi" colors [0,3) theme, [3,4) body, [4,8) theme, [8,10) body.
        if (mc.replay_id > 0) {
            sb.append(mc.realname + "@" + mc.replay_name + "：" + mc.content);
            String[] colorTexts = {mc.realname, "@", mc.replay_name + "：", mc.content};
            int start = 0;
            for (int i = 0; i < colorTexts.length; i++) {
                String s = colorTexts[i];
                sb.setSpan(new ForegroundColorSpan(i % 2 == 0 ? themeColor : colorCol), start, start + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += s.length();
            }
        } else {
            sb.append(mc.realname + "：" + mc.content);
            // Colors the name plus the following "：" separator, so the span ends at
            // realname.length() + 1.
            sb.setSpan(new ForegroundColorSpan(themeColor), 0, mc.realname.length() + 1, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(sb);
        return tv;
    }

    private FrameLayout getVideoView(final String[] images) {
        FrameLayout frameLayout = new FrameLayout(activity);
        // Cover area is two thumbnails wide with a 4:3 ratio, e.g. 648 × 486 when imgWidth is 324.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(imgWidth * 2, imgWidth * 2 * 3 / 4);
        frameParams.gravity = Gravity.CENTER;
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(frameParams);
        HuiImage.getInstance().from(activity, "https://moments.example/f/d/" + images[0]).loaderCrop(iv);
        frameLayout.addView(iv);
        FrameLayout.LayoutParams videoIconParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams
                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        videoIconParams.gravity = Gravity.CENTER;
        ImageView ivVideo = new ImageView(activity);
        ivVideo.setScaleType(ImageView.ScaleType.CENTER);
        ivVideo.setImageResource(R.drawable.icon_moments_video);
        frameLayout.addView(ivVideo);
        // The tap plays the video URL through the local caching proxy in full screen.
        iv.setOnClickListener(v -> {
            String proxyUrl = ProxyVideoCacheManager.getProxy(activity)
                    .getProxyUrl("https://moments.example/f/v/" + images[1]);
            JzvdStd.startFullscreenDirectly(activity, JzvdStd.class, proxyUrl, null);
        });
        return frameLayout;
    }

    /**
     * ImageView
     *
     * @param index 第几个图片
     */
    private ImageView getImgView(final Moments moments, String img, final int index, final int length) {
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FlexboxLayout.LayoutParams ivLayoutParams = new FlexboxLayout.LayoutParams(imgWidth, imgWidth);
        iv.setLayoutParams(ivLayoutParams);

        // The bitmap is loaded into a custom target so a lone image can be resized to its own
        // aspect before it is shown.
        Glide.with(activity).load("https://moments.example/f/d/" + img).asBitmap().diskCacheStrategy
                (DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // A lone image gets a fixed height, getPxs(240) for portrait or square and
                // getPxs(170) for landscape, and a width scaled to match. E.g. 800×600 with hPX
                // 510 gives width 800 * 510 / 600 = 680.
                if (length == 1) {
                    int hPX = HuiToolCtx.getInstance().getPxs(240);
                    int bw = resource.getWidth();
                    int bh = resource.getHeight();
                    if (bw > bh) {
                        hPX = HuiToolCtx.getInstance().getPxs(170);
                    }
                    bw = bw * hPX / bh;
                    iv.setLayoutParams(new FlexboxLayout.LayoutParams(bw, hPX));
                }
                iv.setImageBitmap(resource);
            }
        });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full image list is passed with this image's index, so the preview opens at
                // the tapped picture.
                String[] albumRemote = moments.images.split(",");
                GalleryHelper.startPreviewImageActivity(activity, albumRemote, index, false);
            }
        });
        return iv;
    }

    public interface MomentsCallback {
        void onReplyComment(View v, MomentComment mc, int index);
    }
}
