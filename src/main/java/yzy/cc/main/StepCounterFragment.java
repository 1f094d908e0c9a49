/*
 * Shows step statistics and activity lists. Each resume or pull-to-refresh requests step data and
 * rebuilds three summary cells, the daily step records and the activity cards, and also shows the
 * current step count held by MainActivity. The summary cells are built in code, the record and
 * activity rows are inflated from item layouts, and each activity card opens a leaderboard page
 * with the activity id. mStepData keeps the latest response for the "more records" link, and
 * isFirstLoad decides what is handed to the request callback's constructor.
 */
package yzy.cc.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;

import java.util.HashMap;
import java.util.Map;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.RootFragment;
import yzy.cc.bean.ActiveInfo;
import yzy.cc.bean.StepFragmentData;
import yzy.cc.main.home.WebActivity;
import yzy.cc.util.AppUtil;
import yzy.cc.util.DatePatter;

public class StepCounterFragment extends RootFragment {

    private final static String BUG = "HomeFragment";

    private TextView tv_current_stepcount,tv_stepkm;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout step_container;
    private LinearLayout linear_active_parent,linear_step_parent;
    private LinearLayout linear_active,linear_step,linear_steprecord_more;
    /**
     * Latest successful response; the more-records link does nothing while it is null.
     */
    private StepFragmentData mStepData;
    /**
     * Stays true until the first successful load. A failed first load leaves it true, so the retry
     * passes true again.
     */
    private boolean isFirstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requests the step data and rebuilds the page from it, using the views bound in onViewInit.
     * It is called from onResume and from pull-to-refresh.
     */
    private void getData(){
        MainActivity mainActivity = (MainActivity) getActivity();
        // isFirstLoad goes to the HttpCallback constructor, so only requests made before the first
        // success pass true.
        mainActivity.httpPost(HttpRequest.getStepInfo(), new HttpCallback<StepFragmentData>(isFirstLoad) {

            @Override
            public void onResponse(RespEntity<StepFragmentData> entity) {
                StepFragmentData data = entity.getResult();
                // The distance line is a fixed text with data.kilometre inserted as given.
                tv_stepkm.setText("总记录累计 约为"+data.kilometre+"公里");
                // The container is cleared first so repeated loads do not stack cells. Cells are
                // added in the order total, maximum, average.
                step_container.removeAllViews();
                step_container.addView(getStepLayout(data.label_count_step,
                        data.count_step));
                step_container.addView(getStepLayout(data.label_max_step,
                        data.max_step));
                step_container.addView(getStepLayout(data.label_avg_step,
                        data.avg_step));
                // The record and activity lists are replaced only when AppUtil.isEmpty is false
                // for them. An empty list leaves the earlier rows and the parent's visibility
                // unchanged.
                if (!AppUtil.isEmpty(data.total_to_day_info_list)) {
                    linear_step.removeAllViews();
                    for (StepFragmentData.StepLog log : data.total_to_day_info_list) {
                        linear_step.addView(getStepRecordView(log));
                    }
                    linear_step_parent.setVisibility(View.VISIBLE);
                }
                if (!AppUtil.isEmpty(data.valid_community_activity)) {
                    linear_active.removeAllViews();
                    for (ActiveInfo info : data.valid_community_activity) {
                        linear_active.addView(getActiveRecordView(info));
                    }
                    linear_active_parent.setVisibility(View.VISIBLE);
                }
                // Stored only after all views are built, which enables the more-records link.
                mStepData = data;
                isFirstLoad = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
                // A failure only stops the spinner; mStepData and isFirstLoad keep their old
                // values.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_counter;
    }

    @Override
    public void onFragmentCreated(Bundle savedInstanceState) {

    }

    @Override
    public void onViewInit(View view, @Nullable Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        tv_current_stepcount = view.findViewById(R.id.tv_current_stepcount);
        tv_stepkm = view.findViewById(R.id.tv_stepkm);
        step_container = view.findViewById(R.id.step_container);
        linear_active_parent = view.findViewById(R.id.linear_active_parent);
        linear_step_parent = view.findViewById(R.id.linear_step_parent);
        linear_active = view.findViewById(R.id.linear_active);
        linear_step = view.findViewById(R.id.linear_step);
        linear_steprecord_more = view.findViewById(R.id.linear_steprecord_more);
        linear_steprecord_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // data not loaded yet
                if (mStepData == null) return;
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.startActivity(WebActivity.class, mainActivity
                        .buildWebUrl(mStepData.my_record_more_url,null),"我的记录");
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    /**
     * Builds one summary cell: the value on top in white at 20sp, the label below at 12sp with a
     * 10-pixel top margin. A width of 0 with weight 1 makes the three cells share the container's
     * width equally along a horizontal row.
     */
    private LinearLayout getStepLayout(String label,String value){
        FragmentActivity activity = getActivity();
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams
                (0, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.weight = 1;
        linearLayout.setLayoutParams(linearParams);
        TextView countTv = new TextView(activity);
        countTv.setTextColor(Color.WHITE);
        countTv.setText(value);
        countTv.setTextSize(20F);
        countTv.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = 10;
        TextView labelTv = new TextView(activity);
        labelTv.setTextColor(Color.WHITE);
        labelTv.setText(label);
        labelTv.setLayoutParams(labelParams);
        labelTv.setTextSize(12F);
        linearLayout.addView(countTv);
        linearLayout.addView(labelTv);
        return linearLayout;
    }

    /**
     * Inflates one activity card from item_activity_record and fills it from info. The card opens
     * that activity's leaderboard when tapped.
     */
    private View getActiveRecordView(final ActiveInfo info){
        View view = View.inflate(getActivity(), R.layout.item_activity_record, null);
        ImageView iv_logo = view.findViewById(R.id.iv_step_logo);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_date_label = view.findViewById(R.id.tv_date_label);
        TextView tv_date = view.findViewById(R.id.tv_date);
        TextView tv_person_num_label = view.findViewById(R.id.tv_person_num_label);
        TextView tv_person_num = view.findViewById(R.id.tv_person_num);
        TextView tv_group_num_label = view.findViewById(R.id.tv_group_num_label);
        TextView tv_group_num = view.findViewById(R.id.tv_group_num);
        TextView tv_step_order = view.findViewById(R.id.tv_step_order);
        // A type_unit of 1 gets the team icon; any other value gets the other icon.
        if (info.type_unit == 1) {
            iv_logo.setImageResource(R.drawable.icon_active_team);
        }else {
            iv_logo.setImageResource(R.drawable.icon_active_signe);
        }
        // step_public_order must be non-null. Text containing 无 is shown in grey, and any other
        // text in primary yellow.
        if (info.step_public_order.contains("无")) {
            tv_step_order.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.color999));
        }else {
            tv_step_order.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.primary_yellow));
        }
        tv_step_order.setText(info.step_public_order);
        tv_title.setText(info.title);
        tv_date_label.setText(info.label_act_time);
        // Start and end are passed through DatePatter.subYMDHM, their hyphens are replaced by
        // slashes, and the two are joined with " - ".
        tv_date.setText(DatePatter.subYMDHM(info.act_start).replaceAll("\\-","/")
                +" - "+DatePatter.subYMDHM(info.act_end).replaceAll("\\-","/"));
        tv_person_num_label.setText(info.label_person_num);
        tv_person_num.setText(info.label_person_num_value);
        tv_group_num_label.setText(info.label_tuan_num);
        tv_group_num.setText(info.label_tuan_num_value);
        // The tap builds the leaderboard URL with act_id set to info.id as a string.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("act_id", info.id + "");
                mainActivity.startActivity(WebActivity.class,mainActivity.buildWebUrl(info.leaderboard_url,paramsMap));
            }
        });
        return view;
    }

    /**
     * Inflates one daily record row and copies the time, step and distance labels from log without
     * changes.
     */
    private View getStepRecordView(StepFragmentData.StepLog log){
        View view = View.inflate(getActivity(),R.layout.item_step_record,null);
        TextView tv_record_lable = view.findViewById(R.id.tv_record_label);
        TextView tv_record_step = view.findViewById(R.id.tv_record_step);
        TextView tv_record_stepkm = view.findViewById(R.id.tv_record_stepkm);
        tv_record_lable.setText(log.step_time);
        tv_record_step.setText(log.label_step_1);
        tv_record_stepkm.setText(log.label_step_1_Kilometre);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so the lists reflect changes made on other screens.
        getData();
        MainActivity mainActivity = (MainActivity) getActivity();
        // act_current_step is read once per resume, so the number stays fixed until the next
        // resume.
        tv_current_stepcount.setText(String.valueOf(mainActivity.act_current_step));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
