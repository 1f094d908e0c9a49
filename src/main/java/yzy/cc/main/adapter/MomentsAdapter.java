/*
 * Shows a feed of moments in a RecyclerView. Each row shows the avatar, name, time, comment and
 * pop counts, text with clickable topic tags, either an image grid or one video thumbnail, and
 * comment lines. Pop, comment delete and moment delete each post through the host SectActivity.
 * The pop and comment-delete replies swap in the returned moment by id, the delete reply removes
 * the moment, and each then redraws the whole list. A tap on the comment count goes to the
 * OnMomentsCallback given to setMomentsCallback. The constructor reads the login user and the cell
 * sizes once, so the activity must be a SectActivity with a logged-in user by then.
 */
package yzy.cc.main.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.flexbox.FlexboxLayout;
import com.l1512.frame.enter.HuiAdapter;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolCtx;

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

public class MomentsAdapter extends HuiAdapter<Moments, MomentsAdapter.ViewHolder> {
    /**
     * Log tag for the image size output.
     */
    private static final String BUG = "MomentsAdapter";
    SectActivity activity;
    /**
     * Read once in the constructor. getView compares user.id with each moment's userinfo_id, so a
     * null user throws on the first bind.
     */
    User user;
    /**
     * getView calls only onComment on it, and skips the call while this is null.
     */
    OnMomentsCallback momentsCallback;

    /**
     * Screen width minus getPxs(36), for three gaps of 12, split into three cells. If the width is
     * 1080 and getPxs(36) gives 108, this is 972 / 3 = 324.
     */
    int imgWidth;
    /**
     * Built once, and the same instance is set on every four-image container.
     */
    LinearLayout.LayoutParams flexParams1;
    LinearLayout.LayoutParams flexParams2;

    public MomentsAdapter(Activity act, RecyclerView mRvList) {
        super(act, mRvList, R.layout.item_moments);
        this.activity = (SectActivity) act;
        imgWidth = (HuiToolCtx.getInstance().getScreenWidth() - HuiToolCtx.getInstance().getPxs(12 * 3)) / 3;
        // Exactly four images get a container two cells wide plus 15 px (324 * 2 + 15 = 663). That
        // is room for two cells but not three.
        flexParams1 = new LinearLayout.LayoutParams(imgWidth * 2 + 15, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, for every image count other than four.
        flexParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flexParams1.topMargin = HuiToolCtx.getInstance().getPxs(10);
        flexParams2.topMargin = HuiToolCtx.getInstance().getPxs(10);
        user = activity.getLoginUser();
    }

    public void setMomentsCallback(OnMomentsCallback momentsCallback) {
        this.momentsCallback = momentsCallback;
    }

    @Override
    public void getView(ViewHolder holder, int position) {
        // position is captured at bind time. The pop and comment-delete responses write the
        // returned moment back to the entry with its id, wherever that is by then.
        final Moments bean = getDatas().get(position);

        HuiImage.getInstance().from(activity, "https://media.service.example/f/d/" + bean.img)
                .figError(R.drawable.icon_def_head)
                .loaderCircle(holder.iv_head);
        holder.tv_username.setText(bean.realname);
        holder.tv_date_patter.setText(bean.momenttimefmt);
        holder.tv_comment_count.setText(bean.comment_count);
        holder.tv_up_count.setText(bean.pop_count);
        // poped == 1 picks the pop icon. Any other value picks the no-pop icon.
        holder.tv_up_count.setCompoundDrawablesWithIntrinsicBounds(bean.poped == 1 ? R.drawable.icon_moments_pop : R.drawable.icon_moments_popno, 0, 0, 0);

        // Without LinkMovementMethod, the ClickableSpans on topic tags would not receive taps.
        holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tv_content.setText(getContentSpannable(bean));

        //添加图片
        holder.flex_img_container.removeAllViews();
        if (!TextUtils.isEmpty(bean.images)) {
            // images is a comma-separated list. For videos, images[0] is the thumbnail and
            // images[1] the video file, which is read only when the thumbnail is tapped.
            String[] images = bean.images.split(",");
            if (bean.type == 0) {//0是图片,其他是视频
                if (images.length == 4)
                    holder.flex_img_container.setLayoutParams(flexParams1);
                else
                    holder.flex_img_container.setLayoutParams(flexParams2);

                for (int i = 0; i < images.length; i++) {
                    // The row position and the image's slot are passed so that a tap opens the
                    // preview at that image.
                    holder.flex_img_container.addView(getImgView(images[i], position, i, images.length));
                }
            } else {
                holder.flex_img_container.addView(getVideoView(images));//只有视频,尺寸固定
            }
        }

        //动态评论
        holder.linear_comments_container.removeAllViews();
        if (!AppUtil.isEmpty(bean.commentList)) {
            for (MomentComment mc : bean.commentList) {
                TextView textView = getCommentsTextView(mc);
                holder.linear_comments_container.addView(textView);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a comment sends a delete request for that comment id. The
                        // response replaces the whole moment with its id.
                        deleteComments(position, "" + mc.id);
                    }
                });
            }
            holder.linear_comments_container.setVisibility(View.VISIBLE);
        } else {
            holder.linear_comments_container.setVisibility(View.GONE);
        }

        // The listeners are set again on each bind, so they capture this bind's position and bean.
        holder.tv_comment_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (momentsCallback != null)
                    momentsCallback.onComment(position, bean);
            }
        });
        holder.tv_up_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popMoments(position, bean);
            }
        });
        // When the ids differ, the delete view is only hidden. A listener from an earlier bind may
        // stay attached to it.
        if (user.id == bean.userinfo_id) {
            holder.tv_delete.setVisibility(View.VISIBLE);
            holder.tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(bean);
                }
            });
        } else {
            holder.tv_delete.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation in a dialog before posting the delete. On a response, the moment is
     * removed by object, not by position, and the whole list is redrawn.
     */
    private void deleteItem(Moments m) {
        HuiComments.showAlertDialog(activity, "提示", "确定要删除这条动态吗?", "确定", "取消", new DialogCallback() {
            @Override
            public void callback() {
                activity.httpPost(HttpRequest.momentDelete(String.valueOf(m.id)), new HttpCallback() {
                    @Override
                    public void onResponse(RespEntity response) {
                        getDatas().remove(m);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The loop does not stop at the first match, so every entry with the returned id is replaced.
     */
    private void popMoments(final int index, Moments bean) {
        // The server returns the updated moment. It replaces the entry with its id, since the list
        // may have changed meanwhile, and the whole list is refreshed.
        activity.httpPost(HttpRequest.momentsPop(String.valueOf(bean.id)), new HttpCallback<Moments>() {
            @Override
            public void onResponse(RespEntity<Moments> response) {
                for (int i = 0; i < getDatas().size(); i++)
                    if (getDatas().get(i).id == response.getResult().id) getDatas().set(i, response.getResult());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Uses the same id-based replacement as popMoments, with the moment the server returns after
     * the comment is removed.
     */
    private void deleteComments(final int index, String momentscommentscol_id) {
        activity.httpPost(HttpRequest.momentsDeleteComment(momentscommentscol_id), new HttpCallback<Moments>() {
            @Override
            public void onResponse(RespEntity<Moments> response) {
                for (int i = 0; i < getDatas().size(); i++)
                    if (getDatas().get(i).id == response.getResult().id) getDatas().set(i, response.getResult());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends each topic after the content as a tab, then '#', the title and '#'. Each piece is
     * colored and made clickable, and a tap opens MomentsListActivity with that topic. With
     * content "Hi" and topic "run", the piece "\t#run#" covers positions 2 to 8, and the next
     * piece starts at 8.
     */
    private SpannableStringBuilder getContentSpannable(Moments bean) {

        SpannableStringBuilder span = new SpannableStringBuilder(bean.content);

        if (!AppUtil.isEmpty(bean.topicList)) {
            final int toColor = ActivityCompat.getColor(activity, R.color.colorPrimary);
            // start begins at the end of the content. Adding each piece's length keeps it equal to
            // the span length before the next append.
            int start = span.length();
            for (final MomentTopic topic : bean.topicList) {
                String title = "\t" + '#' + topic.title + '#';
                span.append(title);
                span.setSpan(new ForegroundColorSpan(toColor), start, span.length()
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                //设置话题单击事件
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        activity.startActivity(MomentsListActivity.class, topic);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Only the underline is turned off; the color comes from the
                        // ForegroundColorSpan.
                        ds.setUnderlineText(false);
                    }
                }, start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                start += title.length();
            }

        }
        return span;
    }

    /**
     * Builds "name：content" with the name and the one-character full-width colon colored. A name
     * "Li" colors positions 0 to 3, which is "Li：". setTextSize(14) is in sp, while the 15 top
     * margin is raw pixels.
     */
    private TextView getCommentsTextView(MomentComment bean) {
        TextView textView = new TextView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 15;
        textView.setLayoutParams(params);
        textView.setTextSize(14);
        textView.setTextColor(ActivityCompat.getColor(activity, R.color.color333));
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(bean.realname + "：" + bean.content);
        span.setSpan(new ForegroundColorSpan(ActivityCompat.getColor(activity, R.color.wx_comments)), 0, bean.realname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        return textView;
    }

    /**
     * The thumbnail is two cells wide and three quarters as tall. With 324-pixel cells it is 648
     * by 486. The play icon is added after it, so it is drawn on top.
     */
    private FrameLayout getVideoView(String[] images) {
        FrameLayout frameLayout = new FrameLayout(activity);
        //add缩略图
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(imgWidth * 2, imgWidth * 2 * 3 / 4);
        fParams.gravity = Gravity.CENTER;

        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(fParams);
        HuiImage.getInstance().from(activity, "https://media.service.example/f/d/" + images[0]).loaderCrop(iv);
        frameLayout.addView(iv);
        //add播放按钮
        FrameLayout.LayoutParams fParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fParams2.gravity = Gravity.CENTER;

        ImageView ivVideo = new ImageView(activity);
        ivVideo.setScaleType(ImageView.ScaleType.CENTER);
        ivVideo.setImageResource(R.drawable.icon_moments_video);
        frameLayout.addView(ivVideo);

        iv.setOnClickListener(v -> {
            // The video URL goes through the cache proxy, and the player opens straight to full
            // screen.
            String proxyUrl = ProxyVideoCacheManager.getProxy(activity).getProxyUrl("https://media.service.example/f/v/" + images[1]);
            JzvdStd.startFullscreenDirectly(activity, JzvdStd.class, proxyUrl, null);
        });
        return frameLayout;
    }

    /**
     * The view's size is set only when Glide delivers the decoded bitmap. Glide skips its memory
     * cache here but keeps both the source and the result on disk.
     */
    private ImageView getImgView(String image, final int itemIndex, final int index, final int count) {

        final ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(activity)
                .load("https://media.service.example/f/d/" + image)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap,
                                                GlideAnimation<? super Bitmap> glideAnimation) {
                        int maxWidth = bitmap.getWidth();
                        int maxHeight = bitmap.getHeight();

                        // A lone image keeps its own size, halved until it fits 480 by 680 and
                        // then passed through getDps. A 1200 by 900 bitmap becomes 300 by 450
                        // before that step. Grids use square cells of imgWidth.
                        if (count == 1) {
                            // 单张图片时限制最大宽高
                            maxWidth = getImgMaxWh(480, maxWidth);
                            maxHeight = getImgMaxWh(680, maxHeight);

                            maxWidth = HuiToolCtx.getInstance().getDps(maxWidth);
                            maxHeight = HuiToolCtx.getInstance().getDps(maxHeight);

                            iv.setLayoutParams(new FlexboxLayout.LayoutParams(maxWidth, maxHeight));
                        } else {
                            iv.setLayoutParams(new FlexboxLayout.LayoutParams(imgWidth, imgWidth));
                        }
                        iv.setImageBitmap(bitmap);
                        Log.d(BUG, "maxWidth: " + maxWidth + "   maxHeight: " + maxHeight);
                    }
                });

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The moment is looked up at tap time, so the preview shows whatever the list
                // holds at itemIndex by then, opened at this image's slot.
                Moments m = getDatas().get(itemIndex);
                GalleryHelper.startPreviewImageActivity(activity, m.images.split(","), index, false);
            }
        });
        return iv;
    }

    /**
     * Returns maxWh unchanged if it already fits. Otherwise it halves it with integer division
     * until it is at most maxValue: 1000 against 480 gives 500, then 250.
     */
    private int getImgMaxWh(int maxValue, int maxWh) {
        if (maxValue >= maxWh)
            return maxWh;
        while (maxWh > maxValue)
            maxWh /= 2;
        return maxWh;
    }

    /**
     * Looks up each row's views once when the row is inflated, so binds do not search the view
     * tree.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_head;
        TextView tv_username;
        TextView tv_date_patter;
        TextView tv_content;
        TextView tv_delete;
        TextView tv_comment_count;
        TextView tv_up_count;
        FlexboxLayout flex_img_container;
        LinearLayout linear_comments_container;

        ViewHolder(View view) {
            super(view);
            iv_head = view.findViewById(R.id.iv_head);
            tv_username = view.findViewById(R.id.tv_username);
            tv_date_patter = view.findViewById(R.id.tv_date_patter);
            tv_content = view.findViewById(R.id.tv_content);
            tv_delete = view.findViewById(R.id.tv_delete);
            tv_comment_count = view.findViewById(R.id.tv_comment_count);
            tv_up_count = view.findViewById(R.id.tv_up_count);
            flex_img_container = view.findViewById(R.id.flex_img_container);
            linear_comments_container = view.findViewById(R.id.linear_comments_container);
        }
    }


    /**
     * Only onComment is invoked by this adapter, from the comment-count tap.
     */
    public interface OnMomentsCallback {
        void onPop(int index, Moments moments);

        void onComment(int index, Moments moments);

        void onDelete(int index, Moments moments);
    }

}
