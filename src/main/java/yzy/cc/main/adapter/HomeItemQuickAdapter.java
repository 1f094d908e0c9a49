/*
 * Binds the home screen's section list: header rows get a title, a left icon and a more-arrow that
 * is hidden for two fixed titles, and content rows are drawn by one of four layouts chosen by the
 * section's view type. The constructor works out the activity and topic image heights once from
 * the screen width, and convert() applies them on every bind. The history type fills a
 * self-playing banner whose mask text and participant count follow the selected page, and a tap on
 * a page opens a web page for that event. The activity passed in must be both a HuiActivity and a
 * SectActivity for history rows to bind and open.
 */
package yzy.cc.main.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.l1512.frame.enter.HuiActivity;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.listener.OnItemSelectedListener;
import com.l1512.frame.utils.HuiToolCtx;
import com.l1512.frame.views.ViewPagerBanner;

import java.util.HashMap;
import java.util.List;

import yzy.cc.base.SectActivity;
import yzy.cc.bean.HomeSection;
import yzy.cc.main.R;
import yzy.cc.main.home.WebActivity;

public class HomeItemQuickAdapter extends BaseSectionMultiItemQuickAdapter<HomeSection, BaseViewHolder> {
    /**
     * Set once in the constructor: screen width minus getPxs(40), divided by 5, times 2. If the
     * width is 1080 and getPxs(40) gives 120, this is 960 / 5 * 2 = 384.
     */
    private int activeimgHeight;
    /**
     * Same usable width divided by four: 960 / 4 = 240 in the example above.
     */
    private int topicImgHeight;
    /**
     * Cast to HuiActivity to start the banner's autoplay and open pages, and to SectActivity to
     * build the web URL, so any other activity type fails on history rows.
     */
    Activity context;
    public HomeItemQuickAdapter(int layoutResId, List<HomeSection> data, Activity act) {
        super(layoutResId, data);
        this.context = act;

        // The division runs before the multiplication, so the remainder is dropped first: 963 / 5
        // = 192, which gives 384, not 385.
        activeimgHeight=(HuiToolCtx.getInstance().getScreenWidth()-HuiToolCtx.getInstance().getPxs(40))/5*2;
        topicImgHeight=(HuiToolCtx.getInstance().getScreenWidth()-HuiToolCtx.getInstance().getPxs(40))/4;

        // convert() switches on these same types, so a new type needs both an entry here and
        // a case there.
        addItemType(HomeSection.TYPE_ACTIVE, R.layout.item_home_active);
        addItemType(HomeSection.TYPE_HISTORY, R.layout.item_history_event);
        addItemType(HomeSection.TYPE_TOPIC, R.layout.item_home_topic);
        addItemType(HomeSection.TYPE_LZZ_INFO, R.layout.item_home_lzz_info);
    }

    /**
     * Header rows use the layout id passed to the constructor, through the base class.
     */
    @Override
    protected void convertHead(BaseViewHolder helper, HomeSection item) {
        TextView tv_title = helper.getView(R.id.tv_title);
        tv_title.setText(item.header);

        // The icon is a drawable resource id placed left of the title; a 0 means no drawable on
        // that side.
        tv_title.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        ImageView iv_more = helper.getView(R.id.iv_more);
        // A null header would throw here, because equals is called on it.
        if (item.header.equals("热门推荐") || item.header.equals("徒步活动")) {
            iv_more.setVisibility(View.GONE);
        } else {
            iv_more.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only delegates to the base class. The value it returns is what convert() switches on through
     * helper.getItemViewType().
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeSection item) {

        // Each case reads only the field that belongs to its type (active, historyevents, topic or
        // review). A type with no case leaves the recycled row showing whatever it last held.
        switch (helper.getItemViewType()) {

            case HomeSection.TYPE_ACTIVE:
                ImageView iv_img =  helper.getView(R.id.iv_img);
                // Only the height is forced. The width stays whatever the item layout declares.
                iv_img.getLayoutParams().height=activeimgHeight;
                TextView tv_active_status = helper.getView(R.id.tv_active_status);
                tv_active_status.setText(item.active.label_status);
                // Color.parseColor throws IllegalArgumentException if label_status_color is not a
                // color string it can parse.
                tv_active_status.setBackgroundColor(Color.parseColor(item.active.label_status_color));
                helper.setText(R.id.tv_active_title, item.active.title);
                helper.setText(R.id.tv_active_date, item.active.time_str);
                helper.setText(R.id.tv_active_num, item.active.join_count + "人");

                // item.active.img is a path appended to a fixed media base URL.
                HuiImage.getInstance().from(mContext, "https://media.service.example/f/d/" + item.active.img).loader(iv_img);
                break;

            case HomeSection.TYPE_HISTORY:
                final ViewPagerBanner vp_banner = helper.getView(R.id.history_vp_banner);
                // Image paths in the events are relative to this base URL, the same one used for
                // the other rows.
                vp_banner.setBaseUrl("https://media.service.example/f/d/");
                vp_banner.setDatas(item.historyevents, "img");
                vp_banner.autoPlay(((HuiActivity) context).getCtxProxy(), 6000)
                        .setTransform(ViewPagerBanner.TransType.相册);
                vp_banner.setPageIndicatorAlign(ViewPagerBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
                // Starts the mask and count from the first event, so an empty historyevents list
                // throws IndexOutOfBoundsException here.
                vp_banner.configMask(HuiToolCtx.getInstance().getPxs(22), context.getResources().getColor(R.color.white), HuiToolCtx.getInstance().getPxs(7), item.historyevents.get(0).title);
                helper.setText(R.id.history_tv_title, item.historyevents.get(0).join_count + "人参与");

                vp_banner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // The page position indexes historyevents directly, so the banner pages
                        // must stay in the same order as the list. Zeros are passed for
                        // configMask's other arguments on page changes.
                        vp_banner.configMask(0, 0, 0, item.historyevents.get(position).title);
                        helper.setText(R.id.history_tv_title, item.historyevents.get(position).join_count + "人参与");

                    }
                });

                // 自适应屏幕宽度
                // The cast only works while the banner's parent in the layout is a RelativeLayout.
                // Height is a third of screen width: 1080 gives 360.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vp_banner.getLayoutParams();
                // The params object is changed in place. The new size takes effect on the banner's
                // next layout pass.
                layoutParams.width = HuiToolCtx.getInstance().getScreenWidth();
                layoutParams.height = HuiToolCtx.getInstance().getScreenWidth() / 3;

                vp_banner.setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        HashMap<String, String> params = new HashMap<>();
                        // The event id is turned into a string by concatenation and sent as the
                        // act_id query parameter.
                        params.put("act_id", "" + item.historyevents.get(position).id);
                        ((HuiActivity) context).startActivity(WebActivity.class, ((SectActivity)context).buildWebUrl(item.historyevents.get(position).url, params), item.historyevents.get(position).title);
                    }
                });
                break;

            case HomeSection.TYPE_TOPIC:
                // paddingStart and paddingEnd come from the section item, so the side gaps can
                // differ from one topic cell to the next.
                LinearLayout linear_topic=helper.getView(R.id.linear_topic);
                // padding 以dp为单位，统一转换为px
                linear_topic.setPadding(
                        HuiToolCtx.getInstance().getPxs(item.paddingStart),0,
                        HuiToolCtx.getInstance().getPxs(item.paddingEnd),0);
                // A placeholder row still gets its padding. Only the card inside it is hidden.
                if(item.isPlaceholder){
                    helper.setVisible(R.id.card_topic,false);
                }else {
                    ImageView imageView = helper.getView(R.id.iv_topic);
                    imageView.getLayoutParams().height=topicImgHeight;
                    HuiImage.getInstance().from(mContext,
                            "https://media.service.example/f/d/" + item.topic.images)
                            .loaderCrop(imageView);
                    helper.setText(R.id.tv_topic_name, item.topic.title);
                    helper.setText(R.id.tv_topic_usercount, item.topic.user_count_text);
                    // Recycled rows may last have shown a placeholder, so the card is made visible
                    // again on every real topic.
                    helper.setVisible(R.id.card_topic,true);
                }
                break;
            case HomeSection.TYPE_LZZ_INFO:
                ImageView iv_review = helper.getView(R.id.iv_review);
                helper.setText(R.id.tv_review_title, item.review.title);
                // The label and the count are joined with no separator.
                helper.setText(R.id.tv_review_num, item.review.label_browsenum + item.review.browsenum);
                helper.setText(R.id.tv_review_date, item.review.releasetime);
                HuiImage.getInstance().from(mContext, "https://media.service.example/f/d/" + item.review.img).loaderCrop(iv_review);
                break;
        }
    }
}
