/*
 * Turns step-counter sensor readings into today's step count, shows it in a list header, reports
 * it to the server, and builds a sectioned home list from server data. Today's steps are the
 * sensor's cumulative total minus a cached "phone zero step" baseline. That baseline is calibrated
 * from a WeChat step count delivered through an activity watch, or from the server's total_step.
 * onResume recomputes steps and fetches home data; each response restarts location updates, and
 * each location fix resubmits steps, while sensor events submit only after enough new steps.
 * Pull-to-refresh reloads the data and re-runs the question and lucky-draw dialog checks.
 */
package yzy.cc.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.ActivityWatch;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolCtx;
import com.l1512.frame.utils.HuiToolUtils;
import com.l1512.frame.views.ViewPagerBanner;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.RootFragment;
import yzy.cc.bean.HomeData;
import yzy.cc.bean.HomeSection;
import yzy.cc.main.adapter.HomeItemQuickAdapter;
import yzy.cc.main.home.MomentsListActivity;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.receiver.SensorEventReceiver;
import yzy.cc.main.stepcounter.StepCounterActivity;
import yzy.cc.main.wxapi.WXEntryActivity;
import yzy.cc.util.AppUtil;
import yzy.cc.util.BaiduLocationService;
import yzy.cc.util.DatePatter;
import yzy.cc.util.StepCacheHelper;
import yzy.cc.view.DialogFactory;

/**
 * Every handler here casts getActivity() to MainActivity, so the fragment must be hosted by that
 * activity; view fields are bound in onViewInit and data fields are filled by getData.
 */
public class HomeFragment extends RootFragment {

    /**
     * Log tag used for the per-event sensor debug line.
     */
    private static final String BUG = HomeFragment.class.getSimpleName();

    /**
     * Last successful home response, assigned only at the end of getData's onResponse; it stays
     * null until then, so the header click listener does nothing and throttled uploads are
     * skipped.
     */
    private HomeData mHomeData;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HomeItemQuickAdapter adapter;
    /**
     * Raw TYPE_STEP_COUNTER value, which Android reports as a cumulative count since boot; 0 means
     * no reading has arrived yet, and setTodayStep and both calibrations skip work in that case.
     */
    private int currentStep = 0; //当前传感器的总步数
    /**
     * Steps for today, derived as currentStep minus the cached zero step when WeChat sync is on,
     * otherwise 0; it is sent to the server and shown in the header.
     */
    private int todayStep;
    /**
     * Passed to the HttpCallback of getData, so only requests made before the first successful
     * load use true; it is cleared at the end of onResponse.
     */
    private boolean isFirstLoad = true;
    /**
     * Latch so the server-based zero-step calibration in getData runs at most once for this
     * fragment instance.
     */
    private boolean reInitZeroStepByCurrentProgress = false;
    /**
     * WeChat step count waiting for a sensor reading before it can set the zero step; -1 means
     * nothing is pending.
     */
    private int reInitZeroStepShouldByWxStep = -1;
    /**
     * Set by the first sensor event and never reset; submitStep sends nothing while it is false.
     */
    private boolean hasSensorChanged = false;
    private SensorEventReceiver sensorEventReceiver;
    private TextView tv_start_wxmini;
    private TextView tv_valid_today_step;
    private TextView tv_label_step_info;
    private LinearLayout liner_step_container;
    private FlexboxLayout flexlayout_module;
    private TextView tv_step_start;
    /**
     * todayStep at the last successful upload. Sensor-triggered uploads wait until todayStep -
     * lastSubStep reaches timer_minute: with lastSubStep 1000 and timer_minute 200, 1150 steps is
     * skipped and 1200 is sent.
     */
    private int lastSubStep;

    private BaiduLocationService locationService;

    /**
     * Latest location fix, attached to step uploads by getStepMap; a diagnostic callback clears
     * it, so later uploads carry no location fields until the next fix.
     */
    private BDLocation mLocation;

    public HomeFragment() {
    }

    /**
     * Shared by tv_step_start and relative_step, both attached in onViewInit.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHomeData == null) {
                return;
            }

            MainActivity activity = (MainActivity) getActivity();
            // The step area opens the leaderboard page only when the server sent a non-empty
            // leaderboard URL; otherwise the click does nothing.
            if (v.getId() == R.id.relative_step && !TextUtils.isEmpty(mHomeData.leaderboard_url)) {
                activity.startActivity(WebActivity.class, activity.buildWebUrl(mHomeData.leaderboard_url, null), mHomeData.leaderboard_title);
            } else if (v.getId() == R.id.tv_step_start) {
                activity.startActivity(StepCounterActivity.class);
            }
        }
    };

    /**
     * 根据微信步数重新计算手机零步
     */
    public void doReInitZeroStepShouldByWxstep() {
        // Applies a WeChat count that arrived before any sensor reading. With a pending 3000 and
        // currentStep 12500, the zero step becomes 9500, so today's steps read 12500 - 9500 =
        // 3000. Resetting to -1 makes it run once.
        if (reInitZeroStepShouldByWxStep > -1 && currentStep > 0) {
            StepCacheHelper.setPhoneZeroStep(getActivity(), currentStep - reInitZeroStepShouldByWxStep);
            reInitZeroStepShouldByWxStep = -1;
        }
    }

    /**
     * 上传步数
     */
    private void submitStep(boolean now) {
        MainActivity activity = (MainActivity) getActivity();
        // Nothing is uploaded until at least one sensor event has arrived and the cached WeChat
        // sync flag reads true.
        if (hasSensorChanged && StepCacheHelper.isWxStepSync(activity, false)) {
            // Only sensor-triggered calls are throttled; location callbacks pass now = true and
            // upload at once.
            if (!now) { //非实时
                // Without home data there is no threshold to compare against, so the upload waits
                // for the first response.
                if (mHomeData == null || (todayStep - lastSubStep < mHomeData.timer_minute)) {
                    return;
                }
            }
            HttpRequest.ParamsMap paramsMap = HttpRequest.processStep(DatePatter.formatYMDHMS(new Date()), todayStep);
            // Adds the raw sensor total, zero step, network, battery and location fields to the
            // date and today's-step parameters.
            paramsMap.putAll(getStepMap());
            // Tells the server whether the upload came from a location fix ("1") or a sensor
            // change ("0").
            paramsMap.put("from_way", now ? "1" : "0");
            activity.httpPost(paramsMap, new HttpCallback(false) {
                @Override
                public void onResponse(RespEntity entity) {
                    // Only a successful upload moves the throttle baseline; after a failure the
                    // next sensor event is still past the threshold and retries.
                    lastSubStep = todayStep;
                }

                @Override
                public void handlerFailed(CodeException e) {

                }
            });
        }
    }

    /**
     * 获取步数参数
     */
    private HttpRequest.ParamsMap getStepMap() {
        // Builds the device-state parameters shared by submitStep and getData; the sensor total
        // and the zero step are sent separately, so the server can rebuild today's count from
        // them.
        MainActivity activity = (MainActivity) getActivity();
        HttpRequest.ParamsMap paramsMap = new HttpRequest.ParamsMap();
        paramsMap.put("phone_total_step", currentStep);
        paramsMap.put("phone_0_step", StepCacheHelper.getPhoneZeroStep(activity));
        paramsMap.put("network_state", AppUtil.getNetworkType(activity));
        paramsMap.put("battery", AppUtil.getBattery(activity));
        paramsMap.put("is_charging", AppUtil.getBatteryCharging(activity));
        if (mLocation != null) {
            // The location type is sent for any stored fix, but coordinates only for GPS or
            // network fixes, so other fix types report no longitude or latitude.
            paramsMap.put("location_type", String.valueOf(mLocation.getLocType()));
            if (mLocation.getLocType() == BDLocation.TypeGpsLocation || mLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                paramsMap.put("longitude", String.valueOf(mLocation.getLongitude()));
                paramsMap.put("latitude", String.valueOf(mLocation.getLatitude()));
            }
        }

        return paramsMap;
    }

    /**
     * Builds options for the location service; gap is the request interval in milliseconds, which
     * getData derives from timer_loop minutes, so 5 becomes 300000.
     */
    public LocationClientOption getLocationClientOption(int gap) {
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系

        option.setScanSpan(gap);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
        option.setNeedDeviceDirect(false);//可选，设置是否需要设备方向结果
        option.setLocationNotify(false);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。

        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
        option.setIsNeedLocationPoiList(true);//可选，设置是否需要POI列表
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setOpenGps(true);
        option.setIsNeedAltitude(false);//可选，默认false，设置定位时是否需要海拔信息，默认不需要，除基础定位版本

        return option;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor listener and the WeChat watch are set up here, before the views exist, so
        // readings are collected for the whole fragment lifetime.
        final MainActivity activity = (MainActivity) getActivity();

        //传感器计步
        sensorEventReceiver = new SensorEventReceiver(getActivity());
        // Registered here and released in onDestroy.
        sensorEventReceiver.registerStep();
        sensorEventReceiver.setSensorEventCallback(new SensorEventReceiver.SensorEventCallback() {
            @Override
            public void onSensorCallback(SensorEvent event) {
                // Any event marks the sensor as changed, but only a TYPE_STEP_COUNTER event
                // replaces currentStep; every event still triggers a recompute.
                HomeFragment.this.hasSensorChanged = true;
                int type = event.sensor.getType();
                // The counter value arrives as a float in values[0] and is truncated to whole
                // steps.
                int value = (int) event.values[0];
                Log.d(BUG, "onSensorChanged step: " + value);
                if (type == Sensor.TYPE_STEP_COUNTER) {
                    // Replaces, not adds, because the step counter already reports a running
                    // total.
                    currentStep = value;
                }

                // Recomputes today's steps, refreshes the header and may upload.
                setTodayStep();
            }
        });

        // Receives the step count WeChat returns through WXEntryActivity, keyed by this class's
        // name; the payload is cast to int, so it must be an Integer.
        activity.watch(WXEntryActivity.class, HomeFragment.class.getName(), new ActivityWatch.WatchBack() {
            @Override
            public void receive(Object data) {
                // isSameDay(2) checks that today's date matches the one recorded by isSameDay(1)
                // when the mini program was launched; a result that comes back on another day, or
                // with no recorded launch, is rejected.
                if (!isSameDay(2)) { //微信运动同步是否有跨天
                    HuiComments.showText(getContext(), "微信同步出错，请重新同步");
                    return;
                }
                //设置手机零步
                int wxStep = (int) data;
                // Caches the WeChat count and sets the sync flag, which makes setTodayStep,
                // getData and the step cells use real values instead of 0 or "-".
                StepCacheHelper.wxStepCount(activity, wxStep);
                StepCacheHelper.isWxStepSync(activity, true);

                // With sensor total 20000 and WeChat 4500, the zero step becomes 15500, so local
                // today's count matches WeChat's 4500 from now on.
                if (currentStep > 0) { //校准手机零步
                    StepCacheHelper.setPhoneZeroStep(activity, currentStep - wxStep);
                    reInitZeroStepShouldByWxStep = -1;
                } else {
                    //如果当前传感器步数为0，则先记录微信进度，让传感器变化的时候再赋值
                    reInitZeroStepShouldByWxStep = wxStep;
                }
            }
        });

        // The lucky-draw check runs once when the fragment is created and again on each
        // pull-to-refresh.
        checkluckydrawDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WeChat step prompt is shown only while StepCacheHelper.isWxStepDialog returns false.
        if (!StepCacheHelper.isWxStepDialog(getActivity())) {
            showWxStepDialog();
        }
    }

    /**
     * Certificate dialog for question-check type 5; confirm opens url in WebActivity, and both
     * buttons dismiss the dialog.
     */
    private void showCertificateDialog(String title, String content, final String url) {
        final MainActivity activity = (MainActivity) getActivity();
        DialogFactory factory = new DialogFactory();
        factory.create(getActivity(), R.layout.dialog_home_active_certificate);
        factory.setListenerIds(R.id.btn_cancel, R.id.btn_confirm);
        View view = factory.getContentView();

        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_title.setText(title);
        tv_content.setText(content);


        factory.setViewClickListener(new DialogFactory.ViewClickListener() {

            @Override
            public void onClick(AlertDialog ALdialog, View v) {
                if (v.getId() == R.id.btn_confirm) {
                    activity.startActivity(WebActivity.class, activity.buildWebUrl(url, null));
                }
                ALdialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes first with the cached sensor value, so the header and the step value sent by
        // getData are current before the network call.
        setTodayStep();
        getData();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_home;
    }

    @Override
    public void onFragmentCreated(Bundle savedInstanceState) {

    }

    @Override
    public void onViewInit(View rootView, Bundle savedInstanceState) {
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Header inflated without a parent and later added to the adapter; it holds the step
        // panel, menu grid and banner.
        headerView = View.inflate(getActivity(), R.layout.header_home_view, null);
        tv_start_wxmini = headerView.findViewById(R.id.tv_start_wxmini);
        tv_valid_today_step = headerView.findViewById(R.id.tv_valid_today_step);
        tv_label_step_info = headerView.findViewById(R.id.tv_label_step_info);
        tv_step_start = headerView.findViewById(R.id.tv_step_start);
        liner_step_container = headerView.findViewById(R.id.liner_step_container);
        flexlayout_module = headerView.findViewById(R.id.flexlayout_module);
        relative_step = headerView.findViewById(R.id.relative_step);
        linear_active_step = headerView.findViewById(R.id.linear_active_step);
        linear_noActive_step = headerView.findViewById(R.id.linear_noActive_step);
        active_name = headerView.findViewById(R.id.active_name);
        tv_active_type_unit = headerView.findViewById(R.id.tv_active_type_unit);
        btn_more_active = headerView.findViewById(R.id.btn_more_active);

        vp_banner = headerView.findViewById(R.id.vp_banner);

        // Banner height is half the screen width, with 8 dp side margins and an 80 dp top margin
        // converted through getPxs.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HuiToolCtx.getInstance().getScreenWidth() / 2);
        params.leftMargin = HuiToolCtx.getInstance().getPxs(8f);
        params.rightMargin = HuiToolCtx.getInstance().getPxs(8f);
        params.topMargin = HuiToolCtx.getInstance().getPxs(80f);
        vp_banner.setLayoutParams(params);
        // Banner image names are resolved against this base URL.
        vp_banner.setBaseUrl("https://media.example/f/d/");
        vp_banner.configImageCorner(HuiToolCtx.getInstance().getPxs(4f));
        tv_step_start.setOnClickListener(clickListener);
        relative_step.setOnClickListener(clickListener);
        // Two-column grid; the span lookup below decides which rows take one or both columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new HomeItemQuickAdapter(R.layout.item_home_section, null, getActivity());
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
                HomeSection homeSection = adapter.getData().get(i);
                //话题两列显示，其余占满一行
                if (homeSection.itemType == HomeSection.TYPE_TOPIC && !homeSection.isHeader) {
                    return 1;
                }
                return 2;
            }
        });
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);

        // Headers are routed by comparing their text with the titles built in getData, so the two
        // must stay in sync; the hot-activity header has no branch and a click on it does nothing.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                MainActivity activity = (MainActivity) getActivity();
                HomeSection t = (HomeSection) baseQuickAdapter.getData().get(i);
                if (t.isHeader) {
                    if (TextUtils.equals("领走者资讯", t.header)) {
                        activity.startActivity(WebActivity.class, activity.buildWebUrl(mHomeData.review_more_url, null), t.header);
                    } else if (TextUtils.equals("热门话题", t.header)) {
                        activity.startActivity(MomentsListActivity.class);
                    } else if (TextUtils.equals("往期赛事", t.header)) {
                        activity.startActivity(WebActivity.class, activity.buildWebUrl(mHomeData.history_event_more_url, null), t.header);
                    }
                } else {
                    // Placeholder cells only pad an odd topic row and carry no data, so they
                    // ignore clicks.
                    if (t.isPlaceholder) {
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    if (t.itemType == HomeSection.TYPE_ACTIVE) {
                        // An activity with both a mini-program id and path opens that mini program
                        // in WeChat; otherwise its web page opens with act_id appended.
                        if (!HuiToolUtils.isBlank(t.active.wx_flag_id) &&
                                !HuiToolUtils.isBlank(t.active.wx_flag_path)) {//跳转小程序
                            IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
                            if (!api.isWXAppInstalled()) {
                                Toast.makeText(activity, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            // Trimmed because the server strings may carry surrounding whitespace.
                            req.userName = t.active.wx_flag_id.trim(); // 填小程序原始id
                            req.path = t.active.wx_flag_path.trim();                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页

                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                            api.sendReq(req);

                        } else {
                            params.put("act_id", "" + t.active.id);
                            activity.startActivity(WebActivity.class, activity.buildWebUrl(t.active.url, params), t.active.title);
                        }
                    } else if (t.itemType == HomeSection.TYPE_LZZ_INFO) {
                        // Review items open their web page with the review id passed as detailId.
                        params.put("detailId", "" + t.review.id);
                        activity.startActivity(WebActivity.class, activity.buildWebUrl(t.review.url, params), t.review.title);
                    } else if (t.itemType == HomeSection.TYPE_TOPIC) {
                        // Topic items pass the topic to the moments list; the "热门话题" header opens
                        // it without a topic.
                        activity.startActivity(MomentsListActivity.class, t.topic);
                    }
                }
            }
        });

        vp_banner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                MainActivity activity = (MainActivity) getActivity();
                // The position indexes mHomeData.banners, the same list given to
                // vp_banner.setDatas in getData; banners with an empty url ignore clicks.
                HomeData.BannerMenu bannerMenu = mHomeData.banners.get(position);
                if (!TextUtils.isEmpty(bannerMenu.url)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("act_id", "" + bannerMenu.id);
                    activity.startActivity(WebActivity.class, activity.buildWebUrl(bannerMenu.url, params), "活动详情");
                }
            }
        });

        // Same flow as the WeChat button in showWxStepDialog: check permissions with
        // getPermissions(1, 0), and if that fails explain why and call getPermissions(1, 1) when
        // the user accepts.
        tv_start_wxmini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取运动权限
                if (((MainActivity) getActivity()).getPermissions(1, 0)) {
                    // Records today's date before launching, so the watch in onCreate can reject a
                    // step count that returns on a later day.
                    isSameDay(1);
                    startWXMiniProgram();
                } else {
                    HuiComments.showAlertDialog(getActivity(), "提示", "参与活动需要运动与健康和定位权限", "授权", "取消", new DialogCallback() {
                        @Override
                        public void callback() {
                            ((MainActivity) getActivity()).getPermissions(1, 1);
                        }
                    });
                }
            }
        });

        btn_more_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigationView.setSelectedItemId(R.id.navigation_counter);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads home data and re-runs the question and lucky-draw checks; the
                // spinner stops in getData's success or failure callback.
                getData();
                checkQuestion();
                checkluckydrawDialog();
            }
        });

    }

    /**
     * Rebuilds the step panel from each home response: the active panel appears only with a
     * leaderboard title, the unit label follows act_type_unit, and the more button appears only
     * when act_count exceeds 1.
     */
    private void setStepContainer(HomeData homeData) {
        if (TextUtils.isEmpty(homeData.leaderboard_title)) {
            linear_noActive_step.setVisibility(View.VISIBLE);
            linear_active_step.setVisibility(View.GONE);
        } else {
            linear_noActive_step.setVisibility(View.GONE);
            linear_active_step.setVisibility(View.VISIBLE);
        }
        active_name.setText(homeData.leaderboard_title);
        tv_active_type_unit.setText(homeData.act_type_unit == 0 ? "个" : "团");
        btn_more_active.setVisibility(homeData.act_count > 1 ? View.VISIBLE : View.GONE);
        // Cleared first because this runs on every response and would otherwise stack duplicate
        // cells.
        liner_step_container.removeAllViews();
        // Before WeChat sync the server values are replaced by "-"; in both branches a third
        // team-rank cell is added only when act_type_unit is 1.
        if (StepCacheHelper.isWxStepSync(getActivity(), false)) {
            liner_step_container.addView(getStepView(homeData.label_valid_step, homeData.valid_step));
            liner_step_container.addView(getStepView(homeData.label_person_order, homeData.step_person_order));
            if (homeData.act_type_unit == 1) {
                liner_step_container.addView(getStepView(homeData.label_tuan_order, homeData.step_tuan_order));
            }
        } else {
            liner_step_container.addView(getStepView(homeData.label_valid_step, "-"));
            liner_step_container.addView(getStepView(homeData.label_person_order, "-"));
            if (homeData.act_type_unit == 1) {
                liner_step_container.addView(getStepView(homeData.label_tuan_order, "-"));
            }
        }
        tv_label_step_info.setText(homeData.label_differ_step);

    }

    /**
     * 初始化手机零步
     */
    private void initPhoneZeroStep(HomeData homeData) {
        // Only a plain digit string is used, so empty, signed or decimal values skip calibration.
        // If the local count is below the server's total, the zero step is lowered to match:
        // sensor 20000 and zero 15000 give 5000, server 6000 sets zero to 14000, so local reads
        // 6000. A higher local count is kept.
        if (!TextUtils.isEmpty(homeData.total_step) && TextUtils.isDigitsOnly(homeData.total_step)) { //根据有效步数和当前真实步数，来校正手机零步
            int total_step = Integer.parseInt(homeData.total_step);
            int zeroStep = StepCacheHelper.getPhoneZeroStep(getActivity());

            if (currentStep - zeroStep < total_step) { //手机当日步数小于有效总步数，校正手机零步
                StepCacheHelper.setPhoneZeroStep(getActivity(), currentStep - total_step);
            }
        }
        // Recomputes in both cases so the header shows the calibrated value.
        setTodayStep();
    }

    /**
     * 设置当日步数
     */
    public void setTodayStep() {
        // Without a sensor reading the header text and the uploads are left unchanged.
        if (currentStep <= 0) {
            return;
        }
        // Applied before the zero step is read, so a pending WeChat calibration takes effect in
        // this calculation.
        doReInitZeroStepShouldByWxstep();
        MainActivity activity = (MainActivity) getActivity();
        boolean isWxStepSync = StepCacheHelper.isWxStepSync(activity, false);
        int zeroStep = StepCacheHelper.getPhoneZeroStep(activity);
        if (isWxStepSync) {
            // With sensor 18000 and zero step 15500 this gives 2500.
            todayStep = hasSensorChanged ? currentStep - zeroStep : 0;
        } else {
            todayStep = 0;
        }
        if (isWxStepSync) {
            tv_valid_today_step.setText(String.valueOf(todayStep));
        } else {
            tv_valid_today_step.setText("-");
        }
        // Exposed on the activity as act_current_step for other screens to read.
        activity.act_current_step = todayStep;
        // Throttled upload; it goes out only after timer_minute new steps since the last success.
        submitStep(false);
    }

    /**
     * Rebuilds the top menu grid from main_menu; an empty or missing list leaves the grid empty.
     */
    private void setFlexLayoutModule(List<HomeData.BannerMenu> banner_menu) {
        flexlayout_module.removeAllViews();
        if (AppUtil.isEmpty(banner_menu)) {
            return;
        }
        final MainActivity activity = (MainActivity) getActivity();
        // Each tile is a quarter of the screen width wide.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(HuiToolCtx.getInstance().getScreenWidth() / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < banner_menu.size(); i++) {
            final HomeData.BannerMenu bm = banner_menu.get(i);

            LinearLayout view = (LinearLayout) View.inflate(activity, R.layout.item_home_top_module, null);
            view.setLayoutParams(layoutParams);
            ImageView iv_menu = view.findViewById(R.id.iv_menu);
            TextView tv_title = view.findViewById(R.id.tv_title);
            HuiImage.getInstance().from(activity, "https://media.example/" + bm.img).loaderCrop(iv_menu);
            tv_title.setText(bm.title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //内容类型 1：html跳转
                    if (bm.content_type == 1) {
                        activity.startActivity(WebActivity.class, activity.buildWebUrl(bm.url, null));
                    } else if (TextUtils.equals("徒步动态", bm.name)) {
                        activity.startActivity(MomentsListActivity.class);
                    }
                }
            });
            flexlayout_module.addView(view);
        }

    }

    /**
     * One step cell: width 0 with weight 1 makes the cells share the row equally, with the 20sp
     * value above the 12sp white label; the margins are raw pixels.
     */
    private LinearLayout getStepView(String label, String value) {
        FragmentActivity context = getActivity();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.topMargin = 10;
        layoutParams.bottomMargin = 10;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView1 = new TextView(context);
        textView1.setText(value);
        textView1.setTextSize(20);
        textView1.setTextColor(ContextCompat.getColor(context, R.color.stepColor2));
        textView1.setLayoutParams(layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = 20;
        TextView textView2 = new TextView(context);
        textView2.setText(label);
        textView2.setTextColor(Color.WHITE);
        textView2.setTextSize(12);
        textView2.setLayoutParams(layoutParams2);

        linearLayout.addView(textView1);
        linearLayout.addView(textView2);
        return linearLayout;
    }

    /**
     * WeChat step prompt from onActivityCreated: close only dismisses, while the mini-program icon
     * dismisses and then runs the same permission and launch flow as the header button.
     */
    private void showWxStepDialog() {
        DialogFactory factory = new DialogFactory();
        factory.create(getActivity(), R.layout.dialog_home_wx_step);
        factory.setListenerIds(R.id.iv_close_dialog, R.id.iv_wx_miniProgram);
        factory.setViewClickListener(new DialogFactory.ViewClickListener() {

            @Override
            public void onClick(AlertDialog ALdialog, View v) {
                switch (v.getId()) {
                    case R.id.iv_close_dialog:
                        ALdialog.dismiss();
                        break;

                    case R.id.iv_wx_miniProgram:
                        ALdialog.dismiss();
                        //获取运动权限
                        if (((MainActivity) getActivity()).getPermissions(1, 0)) {
                            isSameDay(1);
                            startWXMiniProgram();
                        } else {
                            HuiComments.showAlertDialog(getActivity(), "提示", "参与活动需要运动与健康和定位权限", "授权", "取消", new DialogCallback() {
                                @Override
                                public void callback() {
                                    ((MainActivity) getActivity()).getPermissions(1, 1);
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    private TextView active_name;
    private LinearLayout linear_active_step;
    private LinearLayout linear_noActive_step;
    private LinearLayout relative_step;
    private TextView tv_active_type_unit;
    private TextView btn_more_active;
    private View headerView;
    private ViewPagerBanner vp_banner;

    /**
     * Each fix is stored and triggers an immediate upload, which still needs a sensor event and
     * the WeChat sync flag.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            mLocation = location;
            submitStep(true);
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
            super.onConnectHotSpotMessage(s, i);
        }

        @Override
        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
            super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
            // A diagnostic message drops the stored fix, so uploads stop carrying stale
            // coordinates.
            mLocation = null;
        }
    };

    /**
     * Requests home data with today's steps, or 0 before WeChat sync, plus the getStepMap fields;
     * the response drives calibration, location, menus, step panel, banner and the list.
     */
    private void getData() {
        final MainActivity activity = (MainActivity) getActivity();
        boolean isWxStepSync = StepCacheHelper.isWxStepSync(activity, false);
        int step = 0;
        if (isWxStepSync) {
            step = todayStep;
        }
        HttpRequest.ParamsMap paramsMap = HttpRequest.getHomeData(DatePatter.formatYMDHMS(new Date()), step);
        paramsMap.putAll(getStepMap());

        activity.httpPost(paramsMap, new HttpCallback<HomeData>(isFirstLoad) {
            @Override
            public void onResponse(RespEntity<HomeData> entity) {
                HomeData homeData = entity.getResult();
                if (isWxStepSync) {
                    // The server calibration runs at most once per fragment instance, and only
                    // after a sensor reading exists. isWxStepSync is the sync state captured when
                    // the request was built, not when the response arrives.
                    if (!reInitZeroStepByCurrentProgress && currentStep > 0) {
                        activity.showLog("reInitZeroStepByCurrentProgress-" + currentStep);
                        reInitZeroStepByCurrentProgress = true;
                        initPhoneZeroStep(homeData);
                    }
                }

                //初始化定位，间隔时间为后台返回时间
                initLocation(homeData.timer_loop * 60 * 1000);

                //功能模块
                setFlexLayoutModule(homeData.main_menu);

                //步数列表
                setStepContainer(homeData);

                // Sections are added in a fixed order: hot activities, history, topics, reviews.
                // Each gets a header only when its list is non-empty.
                List<HomeSection> data = new ArrayList<>();
                if (!AppUtil.isEmpty(homeData.hot_event)) {
                    data.add(new HomeSection(true, R.drawable.icon_home_hot, "徒步活动"));
                    for (HomeData.StepActive listBean : homeData.hot_event) {
                        HomeSection section = new HomeSection();
                        section.itemType = HomeSection.TYPE_ACTIVE;
                        section.active = listBean;
                        data.add(section);
                    }
                }
                if (!AppUtil.isEmpty(homeData.history_event)) {
                    data.add(new HomeSection(true, R.drawable.icon_history_, "往期赛事"));
                    //显示10条
                    if (homeData.history_event != null && homeData.history_event.size() > 0) {
                        if (homeData.history_event.size() > 10) {
                            // History is capped at 10 entries, all held by one full-width section
                            // item instead of one item per event.
                            homeData.history_event = homeData.history_event.subList(0, 10);
                        }
                        HomeSection section = new HomeSection();
                        section.itemType = HomeSection.TYPE_HISTORY;
                        section.historyevents = homeData.history_event;
                        data.add(section);
                    }
                }
                if (!AppUtil.isEmpty(homeData.moment_list)) {
                    data.add(new HomeSection(true, R.drawable.icon_home_topic_logo, "热门话题"));
                    for (int i = 0; i < homeData.moment_list.size(); i++) {
                        HomeSection section = new HomeSection();
                        section.itemType = HomeSection.TYPE_TOPIC;
                        section.topic = homeData.moment_list.get(i);
                        // Even-indexed topics get left padding and odd ones right padding,
                        // matching the left and right columns.
                        if (i % 2 == 0) {
                            section.paddingStart = 8;
                        } else {
                            section.paddingEnd = 8;
                        }
                        data.add(section);
                    }

                    // An odd topic count adds a placeholder cell to fill the last row: 3 topics
                    // become cells 0 and 1, then 2 and the placeholder.
                    if (homeData.moment_list.size() % 2 != 0) {//补一个占位数据
                        HomeSection section = new HomeSection();
                        section.itemType = HomeSection.TYPE_TOPIC;
                        section.paddingEnd = 8;
                        section.isPlaceholder = true;
                        data.add(section);
                    }
                }
                if (!AppUtil.isEmpty(homeData.review)) {
                    data.add(new HomeSection(true, R.drawable.icon_home_review, "领走者资讯"));
                    for (HomeData.StepReview listBean : homeData.review) {
                        HomeSection section = new HomeSection();
                        section.itemType = HomeSection.TYPE_LZZ_INFO;
                        section.review = listBean;
                        data.add(section);
                    }
                }

                // "img" names the field of each banner entry that holds the image path.
                vp_banner.setDatas(homeData.banners, "img");

                // Replaces the whole list; mHomeData is assigned after it, so click handlers read
                // the new response.
                adapter.getData().clear();
                adapter.addData(data);
                mHomeData = homeData;
                refreshLayout.setRefreshing(false);
                isFirstLoad = false;
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
                // On failure the old list and mHomeData stay, and only the refresh spinner stops.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The service and its listener are created once; later calls only replace the options and
     * start again.
     */
    private void initLocation(int gap) {
        if (locationService == null) {
            locationService = new BaiduLocationService(getActivity());
            locationService.registerListener(locationListener);
        }
        locationService.setLocationOption(getLocationClientOption(gap));
        locationService.start();
    }

    /**
     * Server-driven popup: Gson-style maps hold JSON numbers as doubles, so type is parsed via
     * Double. Type 1 shows the question dialog, 2 the star dialog, 5 the certificate dialog, and
     * other values show nothing.
     */
    private void checkQuestion() {
        ((MainActivity)getActivity()).httpPost(HttpRequest.questionCheckStar(), new HttpCallback<HashMap<String, Object>>(false) {
            @Override
            public void onResponse(RespEntity<HashMap<String, Object>> entity) {
                HashMap<String, Object> map = entity.getResult();

                double type = Double.parseDouble(map.get("type").toString());
                if (type == 1) { //答题弹窗
                    showAnswerDialog(map);
                } else if (type == 2) { //2必达弹窗
                    showStarDialog(map);
                } else if (type == 5) { //5证书弹窗
                    showCertificateDialog(map.get("str1").toString(), map.get("str4").toString(), map.get("url").toString());
                }
            }
        });
    }

    //2必达弹窗
    private void showStarDialog(HashMap<String, Object> map) {
        // Star dialog: a single confirm button dismisses it; the texts come from str1 and str2,
        // and the head and border images from user_img and star_img under the media base URL.
        DialogFactory factory = new DialogFactory();
        factory.create(getActivity(), R.layout.dialog_home_star);
        factory.setListenerIds(R.id.btn_confirm);
        factory.setViewClickListener(new DialogFactory.ViewClickListener() {
            @Override
            public void onClick(AlertDialog ALdialog, View v) {
                ALdialog.dismiss();
            }
        });

        View view = factory.getContentView();
        TextView tv_hint1 = view.findViewById(R.id.tv_hint1);
        TextView tv_hint2 = view.findViewById(R.id.tv_hint2);
        ImageView iv_head = view.findViewById(R.id.iv_head);
        ImageView iv_star_border = view.findViewById(R.id.iv_star_border);

        tv_hint1.setText(map.get("str1").toString());
        tv_hint2.setText(map.get("str2").toString());

        // The head image falls back to a default drawable when loading fails.
        HuiImage.getInstance().from(getActivity(), "https://media.example/f/d/" + map.get("user_img")).figError(R.drawable.icon_def_head2).loaderCircle(iv_head);
        HuiImage.getInstance().from(getActivity(), "https://media.example/f/d/" + map.get("star_img")).loaderCrop(iv_star_border);
    }

    //1答题弹窗
    private void showAnswerDialog(HashMap<String, Object> map) {
        // Question dialog: confirm opens url in WebActivity, and either button dismisses it.
        final MainActivity activity = (MainActivity) getActivity();
        DialogFactory factory = new DialogFactory();
        factory.create(activity, R.layout.dialog_home_answer);
        factory.setListenerIds(R.id.btn_cancel, R.id.btn_confirm);
        factory.setViewClickListener(new DialogFactory.ViewClickListener() {
            @Override
            public void onClick(AlertDialog ALdialog, View v) {

                ALdialog.dismiss();
                if (v.getId() == R.id.btn_confirm) {
                    activity.startActivity(WebActivity.class, activity.buildWebUrl(map.get("url").toString(), null));
                }
            }
        });

        View view = factory.getContentView();
        TextView tv_active = view.findViewById(R.id.tv_active);
        TextView tv_hint = view.findViewById(R.id.tv_hint);
        TextView tv_hint2 = view.findViewById(R.id.tv_hint2);

        tv_active.setText(map.get("str1") == null ? null : map.get("str1").toString());

        String text1 = map.get("str2") == null ? null : map.get("str2").toString();
        String text2 = map.get("str3") == null ? null : map.get("str3").toString();

        // str2 and str3 are joined, and only the str3 part is red: "本期" + "第3题" colours indices 2
        // to 5. If either is missing the line is hidden.
        if (text1 != null && text2 != null) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text1 + text2);  //主标题
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), text1.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_hint.setText(spannableStringBuilder);
            tv_hint.setVisibility(View.VISIBLE);
        } else {
            tv_hint.setVisibility(View.GONE);
        }

        // str1 and str4 are set directly, and a missing value leaves the view empty.
        tv_hint2.setText(map.get("str4") == null ? null : map.get("str4").toString());
    }

    private void checkluckydrawDialog() {
        ((MainActivity) getActivity()).httpPost(HttpRequest.checkluckydrawDialog(), new HttpCallback<HashMap<String, Object>>(false) {
            @Override
            public void onResponse(RespEntity<HashMap<String, Object>> entity) {
                HashMap<String, Object> map = entity.getResult();

                // Only type 1 with a luckydialog map leads to a dialog; other types are ignored.
                double type = Double.parseDouble(map.get("type").toString());
                //type= 1  正常显示抽奖弹窗  type=other 其他情况不显示抽奖弹窗
                if (type == 1) { //抽奖弹窗
                    Map<String, Object> luckydialog = (Map<String, Object>) map.get("luckydialog");
                    if (luckydialog != null) {
                        String idstr = luckydialog.get("lucky_id") == null ? "" : luckydialog.get("lucky_id").toString();
                        String imgUrl = luckydialog.get("img") == null ? "" : luckydialog.get("img").toString();

                        try {
                            // The id is normalised through double to int, so "12.0" becomes "12";
                            // a missing id is "" and fails to parse, which skips the dialog.
                            int luckyId = (int) Double.parseDouble(idstr);
                            idstr = luckyId + "";
                            showluckydrawDialog(idstr, imgUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void showluckydrawDialog(final String id, String imgUrl) {
        // Both the id and the image are required; without either nothing is shown.
        if (HuiToolUtils.isBlank(imgUrl) || HuiToolUtils.isBlank(id)) {//服务器未返回，不显示
            return;
        }
        final MainActivity activity = (MainActivity) getActivity();
        DialogFactory factory = new DialogFactory();
        factory.create(activity, R.layout.dialog_home_check_luckview);
        factory.setListenerIds(R.id.luckview_iv_ok, R.id.luckview_btn_delete);
        View view = factory.getContentView();

        ImageView iv_bg = view.findViewById(R.id.luckview_iv_bg);
        HuiImage.getInstance().from(getActivity(), "https://media.example/f/d/" + imgUrl).loader(iv_bg);

        factory.setViewClickListener(new DialogFactory.ViewClickListener() {
            @Override
            public void onClick(AlertDialog ALdialog, View v) {

                ALdialog.dismiss();
                // Only the confirm image opens the draw page, with the id passed as the "id" query
                // parameter; the delete button just dismisses.
                if (v.getId() == R.id.luckview_iv_ok) {
                    if (HuiToolUtils.isBlank(id)) {
                        HuiComments.showText(getActivity(), "访问抽奖失败，请联系管理员");
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("id", id);
                    HuiComments.showLog(activity.buildWebUrl(HttpRequest.checklucky_url(), params));
                    activity.startActivity(WebActivity.class, activity.buildWebUrl(HttpRequest.checklucky_url(), params));
                }
            }
        });
    }

    /**
     * 打开微信小程序
     */
    private void startWXMiniProgram() {
        final MainActivity activity = (MainActivity) getActivity();
        // Stops here when step-recognition permission is missing; checkRecognitionPermission has
        // already shown the settings prompt.
        if (this.checkRecognitionPermission()) {
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user's access token is wrapped in a JSON object and appended as the value query
        // parameter of the mini-program path.
        Map<String, String> paramts = new HashMap<>();
        paramts.put("access_token", activity.getAccessToken());

        Gson gson = new Gson();
        String param = gson.toJson(paramts);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        req.path = "/pages/home/tubu-step/tubu-step?value=" + param;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * @return true 权限不足
     */
    private boolean checkRecognitionPermission() {
        final MainActivity activity = (MainActivity) getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                HuiComments.showAlertDialog(activity, "提示", "检测到系统没有计步权限，请去设置页面开启，或者卸载APP重新安装，当系统提示同意计步权限的时候请选择同意", "去设置", new DialogCallback() {
                    @Override
                    public void callback() { //跳转到应用设置界面
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the sensor registration from onCreate and, if initLocation ever ran, the
        // location listener.
        sensorEventReceiver.unRegister();
        if (locationService != null) {
            locationService.unregisterListener();
        }
    }

    /**
     * Date of the last mini-program launch as "yyyy-MM-dd"; it is empty until isSameDay(1) runs,
     * so any earlier check fails.
     */
    String sychro_is_sameday = "";

    /**
     * Type 1 records today's date and returns true; any other type compares today with the
     * recorded date. Only the calendar day counts: a launch at 23:59 with a result at 00:01 fails.
     */
    public boolean isSameDay(int type) {
        if (type == 1) { //记录同步日期
            sychro_is_sameday = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            return true;
        } else {
            if (TextUtils.equals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), sychro_is_sameday)) {
                return true;
            }
            return false;
        }
    }
}
