/*
 * Lists moments in a paged, pull-to-refresh feed: either the general square or, when a MomentTopic
 * arrives in the intent, one topic's posts. mTopic decides the setup: header layout, toolbar
 * title, tab names, whether the add button shows, and which side requests run (hot topics and
 * message count, or topic details). initHeaderView must run before initAdapter and the tab
 * listener, because it creates headerView and tabLayout, and getData reads the selected tab. Tab
 * changes, refresh, the publish watch and load-more all go through getData with a page number.
 * Comment, like and delete actions send a request and then patch the adapter row found by id.
 */
package yzy.cc.main.home;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.flexbox.FlexboxLayout;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.ActivityWatch;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolCtx;

import java.util.HashMap;
import java.util.List;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.MomentComment;
import yzy.cc.bean.MomentTopic;
import yzy.cc.bean.Moments;
import yzy.cc.main.R;
import yzy.cc.main.adapter.DiffMomentsCallback;
import yzy.cc.main.adapter.MomentsAdapter2;
import yzy.cc.util.AppUtil;
import yzy.cc.view.AppWindow;

public class MomentsListActivity extends SectActivity {
    private static final String BUG = MomentsListActivity.class.getSimpleName();

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton btn_add_moments;

    /**
     * Null for the general feed; otherwise the topic whose posts are listed, also forwarded to
     * MomentsSendActivity when publishing.
     */
    public MomentTopic mTopic;
    LinearLayout linear_topicLayout;
    TextView tv_topic_title, tv_topic_user_count, tv_topic_content;
    ImageView iv_topic_banner;

    LinearLayout linear_hot_topic;
    FlexboxLayout flexLayout_hot;
    ImageView iv_head;
    CardView cardView_msg;
    TextView tv_msg_text;
    Button btn_topic;
    TabLayout tabLayout;
    View headerView;

    /**
     * Rebuilt, together with et_comments, on every showCommentsDialog call.
     */
    AppWindow commentWindow;
    private EditText et_comments;

    MomentsAdapter2 adapter;

    /**
     * Passed to the HttpCallback of each page request; tab switches set it true, while
     * pull-to-refresh and load-more set it false before calling getData.
     */
    boolean loadingFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        recyclerView = findViewById(R.id.recyclerView);
        linear_topicLayout = findViewById(R.id.linear_topicLayout);
        btn_add_moments = findViewById(R.id.btn_add_moments);
        btn_topic = findViewById(R.id.btn_topic);

        mTopic = getIntentValue();
        // Only in topic mode, where linear_topicLayout is visible, does the list get extra bottom
        // padding of getPxs(62).
        if (mTopic != null)
            refreshLayout.setPadding(0, 0, 0, HuiToolCtx.getInstance().getPxs(62));

        // Order matters: initHeaderView assigns headerView and tabLayout, which initAdapter adds
        // as a header and the tab listener below uses.
        initHeaderView();
        initAdapter();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads page 1 with the flag false; the spinner is stopped in getData's response
                // or failure handler.
                loadingFlag = false;
                getData(1);
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reloads page 1 with the flag true; getData reads the newly selected tab
                // position.
                loadingFlag = true;
                getData(1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        btn_add_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToMoments();
            }
        });
        // The topic-mode button opens the same text-or-video chooser as the floating button.
        btn_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToMoments();
            }
        });

        //监听发布的动态
        watch(MomentsSendActivity.class, getClass().getName(), new ActivityWatch.WatchBack() {
            @Override
            public void receive(Object o) {
                // Any result reported by MomentsSendActivity reloads the first page so the new
                // post appears.
                getData(1);
            }
        });

        initData();
    }

    private void initData() {
        // The feed loads hot topics and the unread-message card; a topic page loads that topic's
        // details instead.
        if (mTopic == null) {
            getHotTopics();
            getMsgCount();
        } else {
            getTopicInfo(String.valueOf(mTopic.id));
        }
        // Page 1 is requested in both modes, and video orientation is then fixed to portrait.
        getData(1);
        setVideoFullscreenPortrait();
    }

    private void initAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MomentsAdapter2(this);
        recyclerView.setAdapter(adapter);
        // Because a header is present, data indexes are offset by getHeaderLayoutCount in the
        // notifyItemChanged calls below.
        adapter.addHeaderView(headerView);

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadingFlag = false;
                // Next page is ceil(size / 10) + 1: with 20 loaded items (20 + 9) / 10 + 1 = 3,
                // and with 15 items (15 + 9) / 10 + 1 = 3 as well.
                getData((adapter.getData().size() + 9) / 10 + 1);
            }
        }, recyclerView);

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter ad, View view, int position) {
                int viewId = view.getId();
                Moments item = adapter.getItem(position);
                if (viewId == R.id.tv_comment_count
                ) {
                    //评论
                    showCommentsDialog(position, null);
                } else if (viewId == R.id.tv_up_count) {
                    //赞
                    popMoments(position, item);
                } else if (viewId == R.id.tv_delete) {
                    //删除动态
                    deleteMoments(position, item);
                } else if (viewId == R.id.iv_head) {
                    // An avatar tap opens the own-moments list only when the moment belongs to the
                    // logged-in user; other avatars do nothing.
                    if (item.userinfo_id == getLoginUser().id)
                        startActivity(MomentsListMyActivity.class);
                }
            }
        });
        // Replies to an existing comment reuse the same dialog, passing that comment so its id is
        // sent with the new text.
        adapter.setMomentsCallback(new MomentsAdapter2.MomentsCallback() {
            @Override
            public void onReplyComment(View view, MomentComment bean, int position) {
                showCommentsDialog(position, bean);
            }
        });
    }

    /********************** 初始化头部 **********************/

    private void initHeaderView() {
        // The header layout differs by mode; both branches look up a tabLayout in it, which
        // getData relies on.
        headerView = getLayoutInflater().inflate(mTopic == null ? R.layout.header_moments : R.layout.header_moments_topic, null, false);
        if (mTopic == null) {
            getToolbar().setTitle("徒步动态");
            //可发布
            btn_add_moments.show();
            linear_topicLayout.setVisibility(View.GONE);

            linear_hot_topic = headerView.findViewById(R.id.linear_hot_topic);
            flexLayout_hot = headerView.findViewById(R.id.flexLayout_hot);
            iv_head = headerView.findViewById(R.id.iv_head);
            tv_msg_text = headerView.findViewById(R.id.tv_msg_text);
            cardView_msg = headerView.findViewById(R.id.cardView_msg);
            tabLayout = headerView.findViewById(R.id.tabLayout);

            //跳转消息中心
            cardView_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(MomentsMessageActivity.class);
                    //一点就表示已读了
                    cardView_msg.setVisibility(View.GONE);
                }
            });
        } else {
            getToolbar().setTitle("话题详情");
            btn_add_moments.hide();
            linear_topicLayout.setVisibility(View.VISIBLE);
            iv_topic_banner = headerView.findViewById(R.id.iv_topic_banner);
            tabLayout = headerView.findViewById(R.id.tabLayout);
            tv_topic_title = headerView.findViewById(R.id.tv_topic_title);
            tv_topic_user_count = headerView.findViewById(R.id.tv_topic_user_count);
            tv_topic_content = headerView.findViewById(R.id.tv_topic_content);

            // Banner height is half the screen width, a 2:1 box: a 1080 px wide screen gives a 540
            // px tall banner.
            iv_topic_banner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HuiToolCtx.getInstance().getScreenWidth() / 2));
        }

        // Two tabs in each mode; their positions map to request types in getData.
        final String[] allTabs = mTopic == null
                ? new String[]{"动态广场", "我关心的"}
                : new String[]{"最热", "最新"};

        for (String title : allTabs) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(title);
            tabLayout.addTab(tab);
        }

    }

    /********************** other **********************/

    private void showCommentsDialog(int position, MomentComment comments) {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_moments_input, null);
        // Each call creates a new window and input, so the send listener uses this call's position
        // and comment.
        commentWindow = new AppWindow(this, R.style.SoftInputDialog, contentView);
        et_comments = contentView.findViewById(R.id.et_comments);
        TextView btn_send_comments = contentView.findViewById(R.id.btn_send_comments);
        et_comments.requestFocus();
        btn_send_comments.setOnClickListener(v -> {
            String content = et_comments.getText().toString();
            // Empty text sends nothing and leaves the dialog open.
            if (TextUtils.isEmpty(content)) return;
            momentCommentReview(position, comments, content);
            et_comments.setText("");
            commentWindow.dismiss();
        });
        // A reply shows "@username" as the hint; a top-level comment clears the hint.
        et_comments.setHint(comments == null ? null : "@" + comments.username);
        commentWindow.show();
    }

    private void getData(final int page) {
        // Read at call time, so a reload always uses the tab that is selected now.
        final int selectTabIndex = tabLayout.getSelectedTabPosition();
        // Topic mode sends the topic id with type 2 for tab 0 and 3 for tab 1; the feed sends a
        // null id and the tab index itself, 0 or 1.
        httpPost(HttpRequest.momentList(
                mTopic == null ? null : ("" + mTopic.id),
                mTopic != null ? (selectTabIndex == 0 ? 2 : 3) : selectTabIndex,
                page),
                new HttpCallback<List<Moments>>(loadingFlag) {
                    @Override
                    public void onResponse(RespEntity<List<Moments>> httpEntity) {
                        List<Moments> list = httpEntity.getResult();
                        // Page 1 replaces the list: an empty result clears it, otherwise the diff
                        // callback updates rows; later pages append.
                        if (page == 1) {
                            if (AppUtil.isEmpty(list))
                                adapter.setNewData(null);
                            else
                                adapter.setNewDiffData(new DiffMomentsCallback(list));
                            refreshLayout.setRefreshing(false);
                        } else
                            adapter.addData(list);
                        // An empty page, of any number, ends load-more; otherwise the footer is
                        // reset to accept the next request.
                        if (AppUtil.isEmpty(list))
                            adapter.loadMoreEnd(true);
                        else
                            adapter.loadMoreComplete();
                    }

                    @Override
                    public void handlerFailed(CodeException e) {
                        super.handlerFailed(e);
                        // Stops the refresh spinner after a failure; a failed later page lets the
                        // footer ask again.
                        refreshLayout.setRefreshing(false);
                        if (page > 1) adapter.loadMoreFail();
                    }
                });
    }

    private void getHotTopics() {
        // Asks for 6 hot topics, passing false to HttpCallback as the other side requests do.
        httpPost(HttpRequest.momentTopicList(6), new HttpCallback<List<MomentTopic>>(false) {
            @Override
            public void onResponse(RespEntity<List<MomentTopic>> httpEntity) {
                setTopicView(httpEntity.getResult());
            }
        });
    }


    private void getTopicInfo(final String id) {
        httpPost(HttpRequest.momentTopicInfo(id), new HttpCallback<MomentTopic>() {
            @Override
            public void onResponse(RespEntity<MomentTopic> httpEntity) {
                MomentTopic info = httpEntity.getResult();
                tv_topic_title.setText(info.title);
                tv_topic_user_count.setText(info.user_count_text);
                tv_topic_content.setText(info.content);
                // The topic's images value is appended to the file base URL to load the banner.
                HuiImage.getInstance().from(MomentsListActivity.this,
                        "https://portal.example/f/d/" + info.images)
                        .loader(iv_topic_banner);
            }
        });
    }

    private void getMsgCount() {
        httpPost(HttpRequest.momentMsgCount(), new HttpCallback<HashMap<String, String>>(false) {
            @Override
            public void onResponse(RespEntity<HashMap<String, String>> httpEntity) {
                HashMap<String, String> map = httpEntity.getResult();
                // total is parsed as a number; above zero shows the message card with the returned
                // img and totalText, otherwise the card is hidden.
                if (Double.parseDouble(map.get("total")) > 0) {
                    //有消息则显示
                    HuiImage.getInstance()
                            .from(MomentsListActivity.this, "https://portal.example/f/d/" + map.get("img"))
                            .figError(R.drawable.icon_def_head)
                            .loaderCrop(iv_head);

                    tv_msg_text.setText(map.get("totalText"));
                    cardView_msg.setVisibility(View.VISIBLE);
                } else
                    cardView_msg.setVisibility(View.GONE);
            }
        });
    }

    /********************** 发布图文选择 **********************/

    private void sendToMoments() {
        HuiComments.showSelectDialog("", this, new String[]{"发布图文", "发布视频"}, new HuiComments.SelectCallback() {
            @Override
            public void onSelect(int position, String text) {
                // The chosen index (0 for image-text, 1 for video) and the current topic, null in
                // the feed, are passed to MomentsSendActivity.
                startActivity(MomentsSendActivity.class, position, mTopic);
            }
        });
    }

    private void setVideoFullscreenPortrait() {
        //竖屏全屏播放视频
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_moments_list;
    }

    private void setTopicView(List<MomentTopic> result) {
        // Old labels are removed first so a repeat call does not duplicate them; an empty result
        // hides the whole hot-topic block.
        flexLayout_hot.removeAllViews();
        if (AppUtil.isEmpty(result)) {
            linear_hot_topic.setVisibility(View.GONE);
        } else {
            //设置文字view
            int paddingLeftRight = HuiToolCtx.getInstance().getPxs(14);
            int textColor = ActivityCompat.getColor(this, R.color.color333);

            // Each label is half the screen width, single-line and cut with an ellipsis; all
            // labels share one params object with a 40 px top margin.
            int w = HuiToolCtx.getInstance().getScreenWidth() / 2;
            FlexboxLayout.LayoutParams textlayout = new FlexboxLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            textlayout.setMargins(0, 40, 0, 0);
            for (int i = 0; i < result.size(); i++) {
                MomentTopic mt = result.get(i);
                TextView textView = new TextView(this);
                textView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine();
                textView.setTextColor(textColor);
                textView.setLayoutParams(textlayout);

                // Labels are numbered from 1, so the third topic reads "3 #title#".
                textView.setText((i + 1) + " #" + mt.title + "#");
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens another instance of this activity in topic mode for the tapped
                        // topic.
                        startActivity(MomentsListActivity.class, mt);
                    }
                });
                //装入容器
                flexLayout_hot.addView(textView);
            }
            linear_hot_topic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initToolbar(Toolbar toolbar) {
        super.initToolbar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {
        // While a video is fullscreen, back leaves fullscreen instead of closing the screen.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Players are released whenever the screen is paused.
        Jzvd.releaseAllVideos();
    }


    private void momentCommentReview(int position, MomentComment comments, String cont) {
        // The moment id comes from the row at the dialog's position; the parent comment id is null
        // for a top-level comment.
        httpPost(HttpRequest.momentsComment(String.valueOf(adapter.getItem(position).id),
                comments == null ? null : ("" + comments.id), cont), new HttpCallback<Moments>(false) {
            @Override
            public void onResponse(RespEntity<Moments> httpEntity) {
                // The returned moment is located by id rather than the saved position, since the
                // list may have been reloaded meanwhile; an unknown id is ignored. Adapter rows
                // count the header, so with one header, data index 3 is notified as row 4, with a
                // payload that limits the rebind to comments.
                int i = adapter.indexOfId(httpEntity.getResult().id);
                if (i < 0) return;
                adapter.getData().set(i, httpEntity.getResult());
                //局部刷新
                adapter.notifyItemChanged(i + adapter.getHeaderLayoutCount(), MomentsAdapter2.PAYLOADS_COMMENTS);
            }
        });
    }

    private void deleteMoments(final int position, final Moments m) {
        // The moment is removed only after the server confirms the delete, from where it is then.
        HuiComments.showAlertDialog(this, "提示", "确定要删除这条动态吗?", "确定", "取消", new DialogCallback() {
            @Override
            public void callback() {
                // Sent only after the user confirms the dialog.
                httpPost(HttpRequest.momentDelete(String.valueOf(m.id)), new HttpCallback(false) {
                    @Override
                    public void onResponse(RespEntity httpEntity) {
                        int i = adapter.indexOfId(m.id);
                        if (i >= 0) adapter.remove(i);
                    }
                });
            }
        });
    }


    private void popMoments(int position, Moments m) {
        httpPost(HttpRequest.momentsPop(String.valueOf(m.id)), new HttpCallback<Moments>(false) {
            @Override
            public void onResponse(RespEntity<Moments> httpEntity) {
                // Likes use the same find-by-id replacement, with the like payload for a partial
                // rebind.
                int i = adapter.indexOfId(m.id);
                if (i < 0) return;
                adapter.getData().set(i, httpEntity.getResult());
                //局部刷新
                adapter.notifyItemChanged(i + adapter.getHeaderLayoutCount(), MomentsAdapter2.PAYLOADS_POP);
            }
        });
    }


}
