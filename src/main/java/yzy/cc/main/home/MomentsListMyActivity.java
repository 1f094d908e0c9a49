/*
 * Shows the signed-in user's own moments in a paged, pull-to-refresh list where each moment can be
 * commented on, replied to, popped or deleted. Pages come from getData, which replaces the list
 * for page 1 and appends for later pages. Comment, pop and delete each post a request and, on
 * success, find the moment again by its id before changing that row. The list reloads from page 1
 * on a pull, on a message from MomentsSendActivity and once at creation. Video players are kept in
 * portrait and are released when the screen pauses.
 */
package yzy.cc.main.home;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jzvd.Jzvd;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.l1512.frame.enter.lib.ActivityWatch;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.utils.HuiComments;

import java.util.List;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.MomentComment;
import yzy.cc.bean.Moments;
import yzy.cc.main.R;
import yzy.cc.main.adapter.MomentsAdapter2;
import yzy.cc.util.AppUtil;
import yzy.cc.view.AppWindow;

public class MomentsListMyActivity extends SectActivity {
    private static final String BUG = "MomentsListActivity";
    MomentsAdapter2 adapter;
    AppWindow commentWindow;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    /**
     * Passed to each list request's HttpCallback; it starts true for the first load, and pulling
     * or paging sets it false before their requests.
     */
    boolean loadingFlag = true;
    private EditText et_comments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(Color.rgb(0x2f, 0xdf, 0xbd));
        recyclerView = findViewById(R.id.recyclerView);
        initAdapter();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingFlag = false;
                getData(1);
            }
        });
        // Row clicks are routed by the clicked view's id: the comment count opens a new top-level
        // comment (no parent), the up count pops the moment, and delete asks for confirmation
        // first.
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final int id = view.getId();
                final Moments model = MomentsListMyActivity.this.adapter.getItem(position);
                if (id == R.id.tv_comment_count) {
                    showCommentsDialog(position, null);
                } else if (id == R.id.tv_up_count) {
                    popMoments(position, model);
                } else if (id == R.id.tv_delete) {
                    deleteMoments(position, model);
                }
            }
        });

        // Registers for messages from MomentsSendActivity under this class's name; any message
        // reloads page 1 so a newly sent moment shows up.
        watch(MomentsSendActivity.class, getClass().getName(), new ActivityWatch.WatchBack() {
            @Override
            public void receive(Object target) {
                getData(1);
            }
        });

        initData();
    }

    private void initAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MomentsAdapter2(this);
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadingFlag = false;
                // Next page is the number of pages already loaded, rounded up, plus one: 10 items
                // gives 19/10+1 = 2, and 15 items gives 24/10+1 = 3.
                int page = (adapter.getData().size() + 9) / 10 + 1;
                getData(page);

            }
        }, recyclerView);
        // Tapping a comment inside a row opens the same input dialog, with that comment as the one
        // being replied to.
        adapter.setMomentsCallback(new MomentsAdapter2.MomentsCallback() {
            @Override
            public void onReplyComment(View view, MomentComment bean, int position) {
                showCommentsDialog(position, bean);
            }
        });
    }

    /**
     * A new window and views are built on each call, so et_comments and commentWindow always point
     * at the latest dialog; a null comment means a comment on the moment itself.
     */
    private void showCommentsDialog(final int index, final MomentComment comment) {
        View commentDialog = getLayoutInflater().inflate(R.layout.dialog_moments_input, null);
        commentWindow = new AppWindow(this, R.style.SoftInputDialog, commentDialog);
        et_comments = commentDialog
                .findViewById(R.id.et_comments);
        TextView btn_send_comments = commentDialog
                .findViewById(R.id.btn_send_comments);
        et_comments.requestFocus();
        btn_send_comments.setOnClickListener(v -> {
            String content = et_comments.getText().toString();
            // Empty input sends nothing and leaves the dialog open.
            if (TextUtils.isEmpty(content)) return;
            momentCommentReview(index, comment, content);
            et_comments.setText("");
            commentWindow.dismiss();

        });
        // The hint names the user being replied to; for a top-level comment it is cleared.
        et_comments.setHint(comment != null ? "@" + comment.username : null);
        commentWindow.show();
    }

    private void initData() {
        getData(1);

        setVideoFullscreenPortrait();
    }


    private void getData(final int page) {
        httpPost(HttpRequest.momentMyList(page), new HttpCallback<List<Moments>>(loadingFlag) {
            @Override
            public void onResponse(RespEntity<List<Moments>> entity) {
                List<Moments> data = entity.getResult();
                // Page 1 replaces the whole list and ends the pull spinner; later pages are
                // appended.
                if (page == 1) {
                    adapter.setNewData(data);
                    refreshLayout.setRefreshing(false);
                } else {
                    adapter.addData(data);
                }
                // An empty page marks the end of the list, and true hides the end footer;
                // otherwise the footer may ask for the next page again.
                if (AppUtil.isEmpty(data)) {
                    adapter.loadMoreEnd(true);
                } else {
                    adapter.loadMoreComplete();
                }
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
                refreshLayout.setRefreshing(false);
                // A failed later page lets the footer ask again.
                if (page > 1) adapter.loadMoreFail();
            }
        });
    }


    private void setVideoFullscreenPortrait() {
        // These are static Jzvd fields, so every player in the app is affected, not only this
        // screen's.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void initToolbar(Toolbar mToolbar) {
        super.initToolbar(mToolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // When the player consumes the back press, for example by leaving fullscreen, the screen
        // stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops and frees any playing video so nothing keeps playing while the screen is not in
        // front.
        Jzvd.releaseAllVideos();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_moments_list_my;
    }

    //提交评论
    private void momentCommentReview(final int index, MomentComment comment, String content) {
        // The moment id is read from the row at index when the comment is sent; the parent comment
        // id goes as null for a top-level comment.
        httpPost(HttpRequest.momentsComment(String.valueOf(adapter.getItem(index).id),
                comment == null ? null : comment.id + "", content), new HttpCallback<Moments>(false) {
            @Override
            public void onResponse(RespEntity<Moments> entity) {
                // The server returns the updated moment, which replaces the item with its id,
                // wherever that is by now.
                int i = adapter.indexOfId(entity.getResult().id);
                if (i < 0) return;
                adapter.getData().set(i, entity.getResult());
                // Adapter positions count header views, so the header count is added; the payload
                // lets the row update only its comment part.
                adapter.notifyItemChanged(i + adapter.getHeaderLayoutCount(), MomentsAdapter2.PAYLOADS_COMMENTS);
            }
        });
    }

    private void deleteMoments(final int index, final Moments m) {
        HuiComments.showAlertDialog(this, "提示", "确定要删除这条动态吗?", "确定", "取消", new DialogCallback() {
            @Override
            public void callback() {
                httpPost(HttpRequest.momentDelete(String.valueOf(m.id)), new HttpCallback(false) {

                    @Override
                    public void onResponse(RespEntity entity) {
                        // The row is removed only after the server responds, from where it is then.
                        int i = adapter.indexOfId(m.id);
                        if (i >= 0) adapter.remove(i);
                    }
                });
            }
        });
    }

    private void popMoments(final int index, Moments moments) {
        httpPost(HttpRequest.momentsPop(String.valueOf(moments.id)), new HttpCallback<Moments>(false) {
            @Override
            public void onResponse(RespEntity<Moments> entity) {
                int i = adapter.indexOfId(moments.id);
                if (i < 0) return;
                adapter.getData().set(i, entity.getResult());
                // Same replacement as for comments, with a payload that updates only the pop part
                // of the row.
                adapter.notifyItemChanged(i + adapter.getHeaderLayoutCount(), MomentsAdapter2.PAYLOADS_POP);
            }
        });
    }

}
