/*
 * Lists the logged-in user's past orders in a pull-to-refresh list that pages through server
 * results. Pull-down resets to page 1 and pull-up moves to the next page; both run their checks on
 * a background thread and then call loadOrders. loadOrders posts user_id and page. In the
 * response, the last two array entries carry the completed and cancelled counts instead of orders.
 * Page 1 replaces the list and later pages append to it. loadIdle blocks overlapping loads, and
 * the success, error-code and parse-error paths each end with finishRefresh so the refresh
 * indicator stops.
 */
package com.weldero.msater.fragment.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.adapter.HistoryOrderAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.order.HistoryOrder;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史订单列表Fragment
 */
public class HistoryOrderFragment extends Fragment {


    private View rootView;  //根视图

    private TextView totalCountText, cancelCountText;   //总订单数文本 取消订单数文本

    private PullToRefreshListView orderList;    //订单列表
    private ListView orderListView; //订单列表
    private HistoryOrderAdapter orderAdapter;   //历史订单适配器
    private List<HistoryOrder> orders;          //历史订单列表

    /**
     * 1-based; a failed later page is stepped back, so the next pull-up asks for the same page
     * again. For example, page 3 failing leaves 2, and the next pull-up requests 3.
     */
    private int page = 1;   //页码
    /**
     * False from the start of loadOrders until its response has been handled; pull gestures start
     * a load only while it is true.
     */
    private boolean loadIdle = true;  //能否加载

    /**
     * Strings taken from the last two entries of the response array and shown as they are.
     */
    private String completeCount, cancelCount;  //完成订单数和取消订单数

    private Map<String, String> requestParams;  //请求参数

    /**
     * 加载历史订单列表信息
     */
    private void loadOrders(){
        loadIdle = false;

        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("page", page+"");

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long currentTimestamp = System.currentTimeMillis();

                //接口地址后拼接签名和时间戳
                String response = Api.postForm(
                                requestParams,
                                "UTF-8",
                                Api.getOrderListUrl
                                + SignUtils.sign("getorderlist" + currentTimestamp + "YOUR_SIGN_SALT")
                                + "&timestamp=" + currentTimestamp);

                try{
                    JSONObject result = new JSONObject(response);
                    if (result.getString("code").equals("200")) {
                        // Only page 1 starts a new list; later pages append to the existing one.
                        if (page==1) orders = new ArrayList<>();
                        JSONObject data;
                        JSONArray dataArray = result.getJSONArray("data");
                        //最后两项分别是完成数和取消数
                        for (int i = 0; i < dataArray.length(); ++i){
                            data = dataArray.getJSONObject(i);
                            // With n entries, index n-2 carries count_complete and n-1 carries
                            // count_cannel. For example, n = 5 gives orders at 0–2 and the counts
                            // at 3 and 4.
                            if (i+2==dataArray.length()){
                                completeCount = data.getString("count_complete");
                                continue;
                            }else if (i+1==dataArray.length()){
                                cancelCount = data.getString("count_cannel");
                                continue;
                            }
                            HistoryOrder order = new HistoryOrder();
                            order.setId(data.getString("id"));
                            order.setOrderNo(data.getString("order_no"));
                            order.setCreatetime(data.getString("createtime"));
                            order.setStatus(data.getString("status"));
                            order.setTitle(data.getString("title"));
                            order.setTotalPrice(data.getString("total_price"));
                            order.setAddress(data.getString("address"));
                            order.setImage(data.getString("img_thumb"));
                            orders.add(order);
                        }

                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter always receives the whole accumulated list, not just
                                // the new page.
                                orderAdapter.setItems(orders);
                                totalCountText.setText(completeCount);
                                cancelCountText.setText(cancelCount);
                            }
                        });

                        // Exactly two entries means the page held only the two counts and no
                        // orders.
                        if (dataArray.length()==2) ToastUtils.showAsync(getActivity(), "暂无更多数据");
                    }else {
                        // Any code other than "200" counts as no more data and rolls the page
                        // back.
                        if (page > 1) page--;
                        ToastUtils.showAsync(getActivity(), "暂无更多数据");
                    }

                    // Runs after both the success and error-code branches, so the next pull can
                    // load again.
                    loadIdle = true;
                    finishRefresh();
                }catch (JSONException e){
                    // A parse failure also rolls the page back and frees loading.
                    if (page > 1) page--;
                    loadIdle = true;
                    finishRefresh();
                    ToastUtils.showAsync(getActivity(), "获取数据失败");
                }
            }
        });
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        totalCountText = rootView.findViewById(R.id.history_order_count_all);
        cancelCountText = rootView.findViewById(R.id.history_order_count_cancle);

        // BOTH enables pull-down refresh and pull-up paging.
        orderList = rootView.findViewById(R.id.history_order_refresh);
        orderList.setMode(PullToRefreshBase.Mode.BOTH);
        orderListView = orderList.getRefreshableView();
        orderListView.setDivider(null);
    }

    /**
     * 绑定刷新监听器
     */
    private void bindRefreshListener(){
        orderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseApplication.networkConnected) {
                            if (BaseApplication.loggedIn){
                                // Pull-down while a load is running only stops the indicator;
                                // otherwise it reloads from page 1.
                                if (loadIdle) { page = 1; loadOrders(); }
                                else finishRefresh();
                            }else {
                                finishRefresh();
                                ToastUtils.showAsync(getActivity(), "请先登入");
                                // A user who is not logged in is sent to LoginActivity instead of
                                // loading.
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        }else{
                            finishRefresh();
                            ToastUtils.showAsync(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseApplication.networkConnected) {
                            if (BaseApplication.loggedIn){
                                // The page advances only when no load is running, so two pull-ups
                                // cannot skip a page.
                                if (loadIdle) { page += 1; loadOrders(); }
                            }else {
                                finishRefresh();
                                ToastUtils.showAsync(getActivity(), "请先登入");
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        }else{
                            finishRefresh();
                            ToastUtils.showAsync(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }
        });
    }

    /**
     * 异步完成刷新
     */
    private void finishRefresh() {
        // Posted to the main thread because loadOrders and the pull handlers call this from
        // background threads.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                orderList.onRefreshComplete();
                orderList.d();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_order, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        bindRefreshListener();

        orders = new ArrayList<>();
        orderAdapter = new HistoryOrderAdapter(orders);
        orderListView.setAdapter(orderAdapter);

        if (BaseApplication.networkConnected) {
            // Shows the refresh indicator for the first load, which requests page 1 using the
            // current user's id.
            orderList.setRefreshing(true);
            loadOrders();
        }else {
            ToastUtils.show(getActivity(), "请检查网络连接");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 页面统计
     */
    @Override
    public void onPause() {
        super.onPause();
        // Page statistics calls, paired with StatService.onResume below.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
