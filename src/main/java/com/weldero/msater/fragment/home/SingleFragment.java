/*
 * Shows a pull-to-refresh list of orders, fetched with a signed form POST and filtered by skill
 * category, region and sort type, and lets the user grab an order after a chain of account and
 * order checks. onCreateView reads the saved filters from SharedPreferences, starts a single AMap
 * location fix, registers two broadcast receivers and loads the current page on a background
 * thread. Pull-down reloads page 1 and pull-up asks for the next page. The volatile idle flag,
 * claimed through acquireIdle or cleared directly by loadProducts, keeps list requests from
 * overlapping, and pushIdle does the same for the tip-bar messages. Filter choices come back
 * through onActivityResult with request code 401, are saved per user or under generic keys, and
 * trigger a reload.
 */
package com.weldero.msater.fragment.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.ProductListAdapter;
import com.weldero.msater.activity.ImagePhotoActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.dialog.SwitchCityDialog;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.view.home.TipView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页——单个抢单列表界面
 */
public class SingleFragment extends Fragment implements View.OnClickListener, ProductListAdapter.OnProductActionListener {
    /**
     * Preference key suffixes. Logged-in users store them prefixed with their phone number, so the
     * key is the phone number followed by "SKILLS", "AREA" or "TIDI".
     */
    private final String skillsKey = "SKILLS";
    private final String areaKey = "AREA";
    /**
     * The sort type is stored under "TIDI", and the same name is used as the intent extra in
     * onClick and onActivityResult.
     */
    private final String sortTypeKey = "TIDI";
    private TipView tipView;
    private TextView chooseView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private AutoLinearLayout emptyLayout;
    private ImageView animationImage;
    private AnimationDrawable animation;
    /**
     * Holds only the page most recently parsed by loadProducts. The adapter is given it as a
     * replacement on page 1 and as an addition on later pages.
     */
    private List<Product> products;
    private SingleReceiver receiver;
    private SingleLocationReceiver locationReceiver;
    private View rootView;
    private ProductListAdapter adapter;
    /**
     * Rebuilt from scratch on every loadProducts call, so a filter that was cleared does not
     * linger from the previous request.
     */
    private Map<String, String> params;
    private String catId;   //所选的技能类型id
    private String area;    //所选区域编码（以#分隔）
    private String sortType;    //所选排序方式（"2"为按距离）
    /**
     * Pull-up raises this before requesting. loadProducts lowers it again when a page above 1
     * fails, so the next pull-up asks for the same page.
     */
    private int page = 1;   //当前页
    /**
     * Volatile because it is read on the main thread and written from background threads.
     */
    private volatile boolean idle = true;    //是否空闲（false表示当前正在请求或刷新数据）
    private ApiClient apiClient = new ApiClient();
    private SharedPreferences preferences;
    /**
     * Stays null until a fetch returns code "200". While it is null, pulls and onResume try to
     * fetch again; once it is set, onResume only re-applies it to the tip view.
     */
    private List<String> pushMessages; //推送消息内容列表
    /**
     * Cleared while fetchPushMessages runs and set again on both its success path and its
     * parse-failure path, so two fetches are not started at once.
     */
    private boolean pushIdle = true; //提示条消息是否空闲
    /**
     * A separate ApiClient instance from the one used for order requests.
     */
    private ApiClient pushClient = new ApiClient();
    /**
     * Replaced by the "send" extra of each SingleLocationReceiver broadcast. The location listener
     * reads it to choose which receiver gets the next fix.
     */
    private String sendAddress;//非空时定位结果发送给订单偏好设置

    /**
     *
     * 加载用户偏好设置
     * 顺序：1，若用户未登陆，则使用SKILLS、AREA、TIDI（所选技能、区域、排序方式）。
     *      2，若用户已登陆，则使用手机号+SKILLS、AREA、TIDI（所选技能、区域、排序方式）。
     *
     */
    private void loadPreferences() {
        /* 用户已登陆，加载用户参数 */
        if (BaseApplication.loggedIn) {
            // Logged-in keys combine the phone number with the suffix, so each user keeps separate
            // filter choices on the same device. A null result means no choice was saved.
            catId = preferences.getString(BaseApplication.currentUser.getPhoneNum() + skillsKey, null);
            area = preferences.getString(BaseApplication.currentUser.getPhoneNum() + areaKey, null);
            sortType = preferences.getString(BaseApplication.currentUser.getPhoneNum() + sortTypeKey, null);
        } else {
            /* 加载通用参数 */
            catId = preferences.getString(skillsKey, null);
            area = preferences.getString(areaKey, null);
            sortType = preferences.getString(sortTypeKey, null);
        }
        // A missing sort type falls back to "1", the non-distance order in onActivityResult. catId
        // and area may stay null; loadProducts then omits cat_id and falls back to the whole
        // current city for the region.
        if (sortType == null) {
            sortType = "1";
        }
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment.
     */
    public SingleFragment(){}

    /**
     * 切换城市询问框
     */
    private void switchCityIfNeeded(final String recentCity) {
        // The dialog appears only when the located city name differs from
        // BaseApplication.defaultCity by exact string comparison. The "市" suffix is stripped only
        // from the displayed text.
        if (!BaseApplication.defaultCity.equals(recentCity)) {
            SwitchCityDialog dialog = new SwitchCityDialog.Builder(getActivity())
                    .setTitle("切换城市")
                    .setMessage("蓝鲸定位到您在" + recentCity.replace("市", "") + "，是否切换")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setPositiveButton("切换到" + recentCity.replace("市", ""), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //1.替换城市名，2.发送广播更新标题
                            BaseApplication.defaultCity = recentCity;
                            // Broadcast of type "4" to the home activity's receiver. setPackage
                            // limits delivery to this app.
                            Intent intent = new Intent();
                            intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                            intent.setPackage(getActivity().getPackageName());
                            intent.putExtra("type", "4");
                            getActivity().sendBroadcast(intent);
                            /* 加载本地设置 */
                            loadPreferences();
                            /* 刷新该地区订单数据 */
                            if (idle) {
                                if (BaseApplication.networkConnected) {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                    // Shows the spinner right away. loadProducts hides it through
                                    // completeRefresh when it finishes.
                                    refreshListView.setRefreshing(true);
                                    ThreadUtil.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Resetting to page 1 makes the adapter replace the
                                            // list instead of appending the new city's orders.
                                            page = 1;
                                            loadProducts();
                                        }
                                    });
                                } else {
                                    ToastUtils.showError(getActivity(), "请检查网络连接");
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            // updateUserInfo sends the current user's id, so it runs only for a
                            // logged-in user.
                            if (BaseApplication.loggedIn)
                                updateUserInfo();

                            dialog.cancel();
                        }
                    }).create();
            // The user must answer with a button; touching outside does not dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 加载当前定位（城市、区域）下的页码
     */
    private void loadProducts() {
        // Blocking request; every caller runs it through ThreadUtil.runInBackground. It marks the
        // fragment busy, builds params from the filters and page, posts, and parses the products.
        // Adapter changes are posted to the main thread. The method ends by updating the empty
        // view, stopping the spinner and setting idle back to true on every path that does not
        // throw.
        idle = false;
        params = new HashMap<>();
        params.put("page", page + "");
        if (catId != null) {
            params.put("cat_id", catId);
        }
        // Has the form "county#county#...#city" from buildRegionParam, or null when the current
        // city is not in RegionData.
        String defaultArea = buildRegionParam();
        //所选区域数与当前城市的区县数不同时使用所选区域，否则使用当前城市的全部区域
        if(area != null){
            // Example: a city with three counties gives defaultArea "a#b#c#X", so dnum is 4. A
            // saved area of three codes (num 3 = dnum-1) sends defaultArea, which adds the city
            // code. A saved area of two codes is sent as it is. With no default, dnum is 0 and the
            // saved area is always sent.
            int num = area.split("#").length;
            int dnum = defaultArea == null ? 0 : defaultArea.split("#").length;
            if(num != dnum-1){
                params.put("province",area);
            }else{
                params.put("province", defaultArea);
            }
        }else{
            // With no saved area and a city missing from RegionData, no province parameter is sent
            // at all.
            if (defaultArea!=null) {
                params.put("province", defaultArea);
            }
        }

        // user_id is added only for a logged-in user; otherwise the request carries just the page
        // and region filters.
        if (BaseApplication.loggedIn) {
            params.put("user_id", BaseApplication.currentUser.getUserId());
        }
        // The signature covers the method name, this timestamp and a key. The same timestamp is
        // appended as a query parameter next to it.
        long timestamp = System.currentTimeMillis();
        String result = apiClient.postForm(params, "UTF-8",
                Api.getProdInfo2Url + SignUtils.sign("getprodinfo2" + timestamp + "YOUR_SIGN_KEY") + "&timestamp=" + timestamp);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String code = jsonObject.getString("code");
            // "200" carries a data array; "400" is treated as no orders for this page; any other
            // code only shows the server's message.
            if (code.equals("200")) {
                // A new list on each call, so the adapter receives just this page's items.
                products = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A required field missing from one entry throws into the catch below. That
                    // entry is skipped by continue while the rest of the page still loads.
                    try {
                        Product product = new Product();
                        JSONObject object = jsonArray.getJSONObject(i);
                        product.setCatId(object.getString("cat_id"));
                        product.setId(object.getString("id"));
                        product.setOrderNo(object.getString("order_no"));
                    // A missing order_typeC becomes the string "null", which in onGrabClick
                    // matches neither "企业订单" nor "个人订单".
                    try {
                        product.setOrderType(object.getString("order_typeC"));
                    } catch (JSONException e) {
                        product.setOrderType("null");
                    }
                    // A missing has_skill defaults to "1", which onGrabClick treats as the user
                    // having the skill.
                    try {
                        product.setHasSkill(object.getString("has_skill"));
                    } catch (JSONException e) {
                        product.setHasSkill("1");
                    }

                    // When skill_title is absent, the order title is used instead. If both are
                    // absent, the entry is skipped by the outer catch.
                    try {
                        product.setSkillTitle(object.getString("skill_title"));
                    } catch (JSONException e) {
                        product.setSkillTitle(object.getString("title"));
                    }
                        product.setArrvStatus(object.getString("arrv_status"));
                        product.setCreatetime(object.getString("createtime"));
                        product.setStatus(object.getString("status"));
                        product.setEndtime(object.getString("endtime"));
                        product.setPrice1(object.getString("price1"));
                        product.setArrvTime(object.getString("arrv_time"));
                        product.setCause(object.getString("cause"));
                        product.setFile(object.getString("img_thumb"));
                        product.setTitle(object.getString("title"));
                        product.setCounty(object.getString("area"));
                        product.setAddress(object.getString("address"));
                        product.setSignBuliding(object.getString("sign_building"));
                        product.setVagueAdd(object.getString("vague_add"));
                        product.setPhone(object.getString("user_phone"));
                        product.setKehuName(object.getString("address_name"));
                        // The image list arrives as one "#"-separated string. An empty string
                        // gives an array with a single empty element.
                        String[] imgPath = object.getString("orderimg").split("#");
                        product.setOrderimg(imgPath);
                        // onGrabClick compares this count with "3" to decide that grabbing has
                        // ended.
                        product.setAlreadynum(object.getString("alreadynum")); //已经接单数
                        // sorder is read only for status "2", so its absence skips an entry only
                        // when the order has that status.
                        if (product.getStatus().equals("2")) {
                            product.setSorderTime(object.getString("sorder"));
                        }
                        products.add(product);
                    }catch (Exception e){
                        continue;
                    }
                }
                // Posted to the main thread because the adapter backs the ListView. page is read
                // when the runnable runs: 1 replaces the list, and anything higher appends.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (page == 1) {
                            adapter.setProducts(products);
                        } else {
                            adapter.addProducts(products);
                        }
                    }
                });
            } else if (code.equals("400")) {
                // Example: pull-up moves page from 1 to 2 and the server answers "400". page drops
                // back to 1 and nothing is appended, so the next pull-up asks for page 2 again.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        products = new ArrayList<>();
                        if (page == 1) {
                            adapter.setProducts(products);
                        } else {
                            page -= 1;
                            adapter.addProducts(products);
                        }
                    }
                });
                ToastUtils.show(getActivity(), jsonObject.getString("message"));
            } else {
                // Any other code leaves the list untouched and rolls back a page above 1, the same
                // way as the "400" case.
                if (page > 1) {
                    page -= 1;
                }
                ToastUtils.show(getActivity(), jsonObject.getString("message"));
            }

            completeRefresh();
            idle = true;
        } catch (JSONException je) {
            // A response that is not valid JSON, or lacks code or data, is handled like a server
            // error: the page is rolled back and a toast is shown.
            if (page > 1) {
                page -= 1;
            }
            ToastUtils.show(getActivity(), "订单信息解析失败");
            completeRefresh();
            idle = true;
        }

        // Runs after both the success and the failure paths. It shows the empty layout whenever
        // the adapter holds no rows.
        updateEmptyState();
        completeRefresh();
        idle = true;
    }

    /**
     * 根据当前定位的城市，构造"province"参数（各区县编码与城市编码，以#分隔）
     */
    private String buildRegionParam() {
        // Searches province by province, then city by city, for a name equal to
        // BaseApplication.defaultCity. It joins that city's county ids with "#" and appends the
        // city's own id. Example: counties "A" and "B" in city "C" give "A#B#C".
        for (int i = 0;i < RegionData.getRegions().size();i++) {
            for (int j = 0;j < RegionData.getRegions().get(i).getCityList().size();j++) {
                if (BaseApplication.defaultCity.equals(RegionData.getRegions().get(i).getCityList().get(j).getName())) {
                    String areaCode = null;
                    for (int k = 0;k < RegionData.getRegions().get(i).getCityList().get(j).getCountyList().size();k++) {
                        if (areaCode == null)
                            areaCode = RegionData.getRegions().get(i).getCityList().get(j).getCountyList().get(k).getId();
                        else
                            areaCode += ("#" + RegionData.getRegions().get(i).getCityList().get(j).getCountyList().get(k).getId());
                    }
                    return areaCode + "#" + RegionData.getRegions().get(i).getCityList().get(j).getId();
                }
            }
        }
        // No match for defaultCity. loadProducts then counts zero default areas and sends the
        // saved area, if there is one.
        return null;
    }

    /**
     * Posts to the main thread because loadProducts calls it from a background thread.
     */
    private void updateEmptyState() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Must run after rootView is inflated and before bindListeners and the adapter setup in
     * onCreateView, which use the views found here.
     */
    private void initViews() {
        tipView = (TipView) rootView.findViewById(R.id.single_tipview);
        chooseView = (TextView) rootView.findViewById(R.id.single_choose);
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.single_refresh);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        completeRefresh();
        listView = refreshListView.getRefreshableView();
        listView.setDivider(null);
        emptyLayout = (AutoLinearLayout) rootView.findViewById(R.id.single_animation);
        animationImage = (ImageView) rootView.findViewById(R.id.single_animation_image);
        // The cast requires the layout to give this image an AnimationDrawable as its background.
        animation = (AnimationDrawable) animationImage.getBackground();
        // Started through post so that it runs after the view is attached, rather than during
        // onCreateView.
        animationImage.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }

    private void bindListeners() {
        chooseView.setOnClickListener(this);
        // OnRefreshListener2 gives separate callbacks for pull-down and pull-up.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A quick check on the main thread. The background task then claims the flag
                // through acquireIdle, and if another request won in between, it only closes the
                // spinner.
                if (idle) {
                    ThreadUtil.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseApplication.networkConnected) {
                                if (acquireIdle()) {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            emptyLayout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    // page is reset only after the flag is claimed. loadProducts
                                    // sets idle back to true when it returns.
                                    page = 1;
                                    loadProducts();
                                } else {
                                    completeRefresh();
                                }

                                // Tip messages that were never loaded are fetched in the same
                                // background task. This happens after loadProducts returns, since
                                // that call blocks.
                                if (pushMessages == null && pushIdle) {
                                    fetchPushMessages();
                                }
                            } else {
                                completeRefresh();
                                // Without a network connection, the spinner is closed and the user
                                // is told to check the connection.
                                ToastUtils.show(getActivity(), "请检查网络连接");
                            }
                        }
                    });
                } else {
                    // A request is already running, so the gesture's spinner is closed rather than
                    // left spinning.
                    completeRefresh();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (idle) {
                    ThreadUtil.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseApplication.networkConnected) {
                                if (acquireIdle()) {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            emptyLayout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    // Raised before the request. loadProducts rolls it back when
                                    // the server returns "400", another error code or unparsable
                                    // data.
                                    page += 1;
                                    loadProducts();
                                } else {
                                    completeRefresh();
                                }

                                if (pushMessages == null && pushIdle) {
                                    fetchPushMessages();
                                }
                            } else {
                                completeRefresh();
                                ToastUtils.show(getActivity(), "请检查网络连接");
                            }
                        }
                    });
                } else {
                    completeRefresh();
                }
            }
        });
    }

    /**
     * 高德定位参数
     */
    public AMapLocationClient locationClient = null;
    /**
     * Receives the single fix requested by startLocation. It stops and destroys the client first,
     * so every later startLocation builds a new one. It stores the coordinates globally, then
     * either forwards the city to the order-preference receiver or notifies the home activity and
     * offers a city switch.
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Intent intent;
            locationClient.stopLocation();
            locationClient.onDestroy();
            //定位结束
            BaseApplication.locationReady = false;
            if (null != location) {
                // An error code of 0 is AMap's success case. The coordinates kept here are what
                // the distance-sort check in onActivityResult tests.
                if (0 == location.getErrorCode()) {//通过回调信息获取定位信息
                    BaseApplication.latitude = location.getLatitude();
                    BaseApplication.longitude = location.getLongitude();
                    // When sendAddress is set, only the located city is sent to the
                    // order-preference receiver, and the home-screen steps below are skipped.
                    if (sendAddress!=null){//订单优选
                        Intent intent1 = new Intent();
                        intent1.setAction("com.weldero.msater.receiver.OrderPreferenceLocationReceiver");
                        intent1.setPackage(getActivity().getPackageName());
                        intent1.putExtra("address", location.getCity());
                        getActivity().sendBroadcast(intent1);

                    }else{
                        // A type "2" broadcast to the home activity's receiver. Failed and empty
                        // results below send the same broadcast after a toast.
                        intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                        intent.setPackage(getActivity().getPackageName());
                        intent.putExtra("type","2");
                        getActivity().sendBroadcast(intent);
                        //判断是否切换城市
                        switchCityIfNeeded(location.getCity());
                        //刷新列表
                        adapter.notifyDataSetChanged();
                    }

                } else {//获取失败
                    // The fix failed with an error code: the user is told to check permissions,
                    // and the home activity still gets the type "2" broadcast.
                    ToastUtils.showError(getActivity(), "定位失败，请检查权限重新定位");
                    intent = new Intent();
                    intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("type","2");
                    getActivity().sendBroadcast(intent);
                }
            } else {//未获取到定位信息
                ToastUtils.showError(getActivity(), "定位失败，请检查权限重新定位");
                intent = new Intent();
                intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("type","2");
                getActivity().sendBroadcast(intent);
            }
        }
    };
    public AMapLocationClientOption locationOption = null;

    /**
     * 开启定位
     */
    private void startLocation() {
        // Uses the application context, and builds a fresh client on each call because the
        // listener destroys the previous one.
        locationClient = new AMapLocationClient(BaseApplication.appContext);
        locationClient.setLocationListener(locationListener);
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置为高精度定位模式
        // Single-shot mode, so the listener is called once per startLocation.
        locationOption.setOnceLocation(true);//单次定位
        locationOption.setOnceLocationLatest(true);//第一次定位，设置是最新的位置
        // 20000 ms, which is a 20-second network timeout for the location request.
        locationOption.setHttpTimeOut(20000L);//设置网络请求超时时间
        locationOption.setLocationCacheEnable(false); //不使用缓存定位，每次定位都重新获取
        locationClient.setLocationOption(locationOption);
        // Set before starting, and cleared in the listener when the result comes back.
        BaseApplication.locationReady = true;
        locationClient.startLocation();
    }
    /**
     * 上传用户当前定位城市
     */
    private void updateUserInfo() {
        // Fire-and-forget upload of the current city's code with the user's id. It uses its own
        // ApiClient and ignores the response.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", BaseApplication.currentUser.getUserId());
                params.put("city", RegionData.findCurrentCityCode(RegionData.getRegions()));
                ApiClient apiClient = new ApiClient();
                long timestamp = System.currentTimeMillis();
                apiClient.postForm(params, "UTF-8", Api.updUserInfoUrl +
                        SignUtils.sign("upduserinfo" + timestamp + "YOUR_SIGN_KEY") + "&timestamp=" + timestamp);
            }
        });
    }

    /**
     * Synchronized test-and-set: of two concurrent callers, only one gets true. The winner must
     * end up in loadProducts, which sets idle back to true, or release the flag itself, as
     * SingleReceiver does when offline.
     */
    private synchronized boolean acquireIdle() {
        if (!idle) {
            return false;
        }
        idle = false;
        return true;
    }

    /**
     * 结束下拉刷新上拉加载
     */
    private void completeRefresh() {
        // Posted to the main thread because loadProducts and the pull handlers call it from
        // background threads.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshListView.onRefreshComplete();
                refreshListView.d();
            }
        });
    }

    /**
     * 拉取推送消息
     */
    private void fetchPushMessages() {
        // Blocking fetch, always started from a background thread. Only code "200" fills
        // pushMessages and shows it in the tip view. Other codes leave the list null, so the next
        // pull or resume tries again.
        pushIdle = false;
        long t = System.currentTimeMillis();
        String result = pushClient.postForm(new HashMap<String, String>(), "UTF-8",
                      Api.getPushMessageUrl + SignUtils
                              .sign("getpushmessage" + t + "YOUR_SIGN_KEY") + "&timestamp=" + t);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String code = jsonObject.getString("code");
            if (code.equals("200")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Each entry's "content" string becomes one tip-bar message.
                pushMessages = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject msg = jsonArray.getJSONObject(i);
                    pushMessages.add(msg.getString("content"));
                }
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tipView.setTipList(pushMessages);
                    }
                });
            }
            // Released on both the normal path and the JSON-failure path.
            pushIdle = true;
        } catch (JSONException e) {
            pushIdle = true;
        }
    }
    /**
     * 抢单
     */
    @Override
    public void onGrabClick(int position) {
        SurePayDialog dialog;
        // Checks run in this order: network, login, ended status, then account type. A personal
        // account (isCompany "0") is refused for company orders, for missing skills and at three
        // grabs. A company account is refused only for personal orders when has_skill is "0", and
        // otherwise only at three grabs. Only status "1" opens ContainerActivityO. Any other
        // status returns without a dialog.
        if(BaseApplication.networkConnected) {
            if (BaseApplication.loggedIn) {
                /* 已结束的订单 */
                if (adapter.getProducts().get(position).getStatus().equals("2") || adapter.getProducts().get(position).getStatus().equals("0")) {
                    dialog = new SurePayDialog.Builder(getContext())
                            .setTitle("抱歉，这是已结束的订单")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create();
                } else {
                    // isCompany "0" marks a personal account.
                    if (BaseApplication.currentUser.getIsCompany().equals("0")) {
                        if (adapter.getProducts().get(position).getOrderType().equals("企业订单")) {
                            dialog = new SurePayDialog.Builder(getContext())
                                    .setTitle("抱歉，这是企业订单，个人没有抢单权限，请升级为企业用户参与抢单")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).create();
                        } else {
                            // A personal account needs has_skill to be exactly "1". Entries
                            // without the field were given "1" in loadProducts.
                            if (!adapter.getProducts().get(position).getHasSkill().equals("1")) {
                                dialog = new SurePayDialog.Builder(getContext())
                                        .setTitle("抱歉，您没有该项技能")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create();
                            } else {
                                // An alreadynum of "3" is treated as the grab limit being reached.
                                if (adapter.getProducts().get(position).getAlreadynum().equals("3")) {
                                    dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("抱歉，抢单结束")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).create();
                                } else {
                                    if (adapter.getProducts().get(position).getStatus().equals("1")) {
                                        Intent intent = new Intent(getActivity(), ContainerActivityO.class);
                                        // ContainerActivityO gets the extra id 123456 and the
                                        // product as a Serializable. The cast requires Product to
                                        // implement Serializable.
                                        intent.putExtra("id", 123456);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("product", (Serializable) adapter.getProducts().get(position));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        // For a company account, has_skill "0" blocks only personal orders. A
                        // company order with has_skill "0" still goes on to the grab-count check.
                        if (adapter.getProducts().get(position).getHasSkill().equals("0")) {
                            if (adapter.getProducts().get(position).getOrderType().equals("个人订单")) {
                                dialog = new SurePayDialog.Builder(getContext())
                                        .setTitle("抱歉，这是个人订单，企业没有抢单权限")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create();
                            } else {
                                if (adapter.getProducts().get(position).getAlreadynum().equals("3")) {
                                    dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("抱歉，抢单结束")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).create();
                                } else {
                                    if (adapter.getProducts().get(position).getStatus().equals("1")) {
                                        Intent intent = new Intent(getActivity(), ContainerActivityO.class);
                                        intent.putExtra("id", 123456);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("product", (Serializable) adapter.getProducts().get(position));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                            }
                        } else {
                            // A company account with any has_skill value other than "0" goes
                            // straight to the grab-count and status checks.
                            if (adapter.getProducts().get(position).getAlreadynum().equals("3")) {
                                dialog = new SurePayDialog.Builder(getContext())
                                        .setTitle("抱歉，抢单结束")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create();
                            } else {
                                if (adapter.getProducts().get(position).getStatus().equals("1")) {
                                    Intent intent = new Intent(getActivity(), ContainerActivityO.class);
                                    intent.putExtra("id", 123456);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("product", (Serializable) adapter.getProducts().get(position));
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the refusal dialogs was built, because every opening or
                // silent path returns earlier.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                // A user who is not logged in gets a toast and is sent to the login screen.
                ToastUtils.showError(getActivity(), "请先登入");
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        }else{
            ToastUtils.showError(getActivity(),"请检查网络连接");
        }

    }

    /**
     * 点击查看图片
     */
    @Override
    public void onImageClick(int position,String[] paths) {
        // The tapped image's position goes in the "id" extra next to the full path array.
        Intent intent = new Intent(getActivity(), ImagePhotoActivity.class);
        intent.putExtra("id", position);
        intent.putExtra("path", paths);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 401 matches the request started in onClick, and only a RESULT_OK reply is handled. The
        // returned extras replace the current filters before they are saved.
        if (requestCode == 401 && resultCode == Activity.RESULT_OK) {
            SharedPreferences.Editor editor = preferences.edit();
            catId = data.getStringExtra("skills");
            area = data.getStringExtra("area");
            sortType = data.getStringExtra("tidi");
            /* 键值：已登录：手机号+"SKILLS"、"AREA"、"TIDI"，并清空通用设置
             *       未登录："SKILLS"、"AREA"、"TIDI"
             */
            if (BaseApplication.loggedIn) {
                // When logged in, the generic keys are written as null, which SharedPreferences
                // treats as removal. A later logged-out load then finds no values, and sortType falls
                // back to "1".
                editor.putString(skillsKey, null);
                editor.putString(areaKey, null);
                editor.putString(sortTypeKey, null);
                // Logged-in choices go under phone-number-prefixed keys, matching what
                // loadPreferences reads for the same user.
                editor.putString(BaseApplication.currentUser.getPhoneNum() + skillsKey, catId);
                editor.putString(BaseApplication.currentUser.getPhoneNum() + areaKey, area);
                editor.putString(BaseApplication.currentUser.getPhoneNum() + sortTypeKey, sortType);
            } else {
                editor.putString(skillsKey, catId);
                editor.putString(areaKey, area);
                editor.putString(sortTypeKey, sortType);
            }
            // commit writes synchronously, so the saved values are in place before the reload
            // below and before any later loadPreferences.
            editor.commit();

            // sortType "1" sorts directly. Any other value sorts by distance ("2"), which needs a
            // location fix. A latitude of 0 is treated as having no fix.
            if (sortType.equals("1")) {
                // Reorders the rows already in the adapter right away; the reload below then
                // fetches fresh data.
                adapter.sortBy("1");
            } else {
                if (BaseApplication.latitude == 0) {
                    ToastUtils.showError(getActivity(), "定位失败，无法筛选距离");
                } else
                    adapter.sortBy("2");
            }

            // Reloads page 1 only when no request is in flight, in the same way as a confirmed
            // city switch.
            if (idle) {
                if (BaseApplication.networkConnected) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    refreshListView.setRefreshing(true);
                    ThreadUtil.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            page = 1;
                            loadProducts();
                        }
                    });
                } else {
                    ToastUtils.showError(getActivity(), "请检查网络连接");
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the filter screen in ContainerActivityO with the current choices. Request code 401
        // routes its result back to onActivityResult.
        switch (v.getId()) {
            case R.id.single_choose:
                Intent intent = new Intent(getActivity(), ContainerActivityO.class);
                intent.putExtra("id",R.id.single_choose);
                intent.putExtra("skills", catId);
                intent.putExtra("area", area);
                intent.putExtra("tidi", sortType);
                startActivityForResult(intent, 401);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set-up order matters: views are found before listeners are bound, and preferences are
        // loaded before the first loadProducts call. The location fix starts before the list
        // request.
        rootView = inflater.inflate(R.layout.fragment_single, container, false);
        // Makes AutoLayout scale views against the device's screen size.
        AutoLayoutConifg.getInstance().useDeviceSize();
        preferences = getActivity().getSharedPreferences("Msater", Context.MODE_PRIVATE);
         /* 获取屏幕尺寸 */
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels is handed to the adapter.
        final int width = dm.widthPixels;
        initViews();
        bindListeners();
        loadPreferences();
        startLocation();
        idle = true;
        // Both receivers are registered only while receiver is null, so re-creating the view does
        // not register them twice. onDestroy unregisters them.
        if (receiver == null) {
            receiver = new SingleReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.SingleReceiver");
            getActivity().registerReceiver(receiver, intentFilter);
            locationReceiver = new SingleLocationReceiver();
            IntentFilter locationFilter = new IntentFilter();
            locationFilter.addAction("com.weldero.msater.receiver.SingleLocationReceiver");
            getActivity().registerReceiver(locationReceiver,locationFilter);
        }
        // The adapter starts with an empty list; the first load then fills it on the main thread.
        products = new ArrayList<>();
        adapter = new ProductListAdapter(products, width, this);
        listView.setAdapter(adapter);

        if (BaseApplication.networkConnected) {
            // idle was just set to true, so this branch always runs. The load uses the current
            // page, which is 1 for a new instance.
            if (idle) {
                refreshListView.setRefreshing(true);
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        loadProducts();
                    }
                });
            }

            // When BaseApplication.cityList is null, Api.loadCategories runs in the background.
            if (BaseApplication.cityList == null) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Api.loadCategories();
                    }
                });
            }
        } else {
            ToastUtils.showError(getActivity(), "请检查网络连接");
            emptyLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases what onCreateView and the listeners set up: both receivers, the adapter's
        // timers, the empty-view animation and any location client.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
        if (locationReceiver!=null)
            getActivity().unregisterReceiver(locationReceiver);
        if (adapter != null)
            adapter.cancelTimers();
        if (animation != null)
            animation.stop();
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * 接收重新加载偏好并刷新订单列表的广播
     */
    public class SingleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Filters are reloaded even when the fragment is busy. In that case only the list
                // reload is skipped.
                loadPreferences();
                if (acquireIdle()) {
                    if (BaseApplication.networkConnected) {
                        emptyLayout.setVisibility(View.INVISIBLE);
                        refreshListView.setRefreshing(true);
                        ThreadUtil.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                page = 1;
                                loadProducts();
                            }
                        });
                    } else {
                        ToastUtils.showError(getActivity(), "请检查网络连接");
                        emptyLayout.setVisibility(View.VISIBLE);
                        // No load follows in this branch, so the flag claimed by acquireIdle is
                        // released here.
                        idle = true;
                    }
                }

        }

    }
    public class SingleLocationReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces sendAddress and starts a new single fix. locationListener
            // uses sendAddress to route the result.
            sendAddress = intent.getStringExtra("send");
            startLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // StatService page tracking, paired with the call in onResume.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Messages fetched earlier are re-applied to the tip view. Otherwise, when online and no
        // fetch is running, they are fetched in the background.
        if (pushMessages != null) {
            tipView.setTipList(pushMessages);
        } else {
            if (BaseApplication.networkConnected) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (pushIdle)
                            fetchPushMessages();
                    }
                });
            }
        }
    }

}
