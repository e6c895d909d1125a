/*
 * Shows the current user's coin records in a list that can be pulled from either end, loading one
 * page per signed request. A pull down resets to page 1 and replaces the adapter's records, and a
 * pull up asks for the next page and appends it. loadData builds the parameters on the calling
 * thread, then posts and parses on a background thread, and hands the parsed Coin list to the
 * adapter on the main thread. The loaded flag is shared by the pull callbacks and every reply
 * branch, so a pull that comes in while a request is pending only ends the refresh animation.
 * onCreateView must create the adapter and the requester before the first loadData call.
 */
package com.weldero.msater.fragment.coin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.coinexchange.adapter.CoinDetailAdapter;
import com.weldero.msater.bean.liwu.Coin;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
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

public class ExchangeDetailFragment extends Fragment {

    private View rootView;
    private PullToRefreshListView pullListView;
    private ListView listView;
    private CoinDetailAdapter adapter;
    private List<Coin> items;

    /**
     * The 1-based page that was last requested. A pull down sets it to 1 and a pull up adds one. A
     * failed reply for any page above 1 takes it back by one, so it never drops below 1.
     */
    private int pageNumber = 1;
    private ApiClient requester;
    private Map<String, String> requestParams;
    /**
     * True when no load is pending. onCreateView sets it true, loadData sets it false, and each
     * reply branch sets it true again.
     */
    private boolean loaded;

    private void initView() {

        pullListView = (PullToRefreshListView) rootView.findViewById(R.id.coin_exchange_detail_listview);
        // BOTH makes the list fire both the pull-down and the pull-up callbacks of the listener
        // set in initListener.
        pullListView.setMode(PullToRefreshListView.Mode.BOTH);
        listView = pullListView.getRefreshableView();
        listView.setDivider(null);

    }

    private void initListener() {

        pullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // While a request is pending, the pull is ended at once, so it neither starts a
                // second request nor changes pageNumber.
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        // Page 1 makes the success branch call setRecords, so the list is rebuilt
                        // from the start.
                        pageNumber = 1;
                        loadData();
                    } else {
                        stopRefresh();
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    }
                } else {
                    stopRefresh();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        // For example, going from page 2 to 3. If page 3 fails, the reply handler
                        // takes pageNumber back to 2.
                        pageNumber++;
                        loadData();
                    } else {
                        stopRefresh();
                        ToastUtils.show(getActivity(), "请检查网络连接");
                    }
                } else {
                    stopRefresh();
                }
            }
        });

    }

    /**
     * Loads the current pageNumber on a background thread. Every reply, including an unparseable
     * one, sets loaded back to true. A next page that brings no records is requested again on the
     * next pull.
     */
    private void loadData() {

        loaded = false;
        // The page is sent as a decimal string, and the user id comes from the logged-in user held
        // by BaseApplication.
        requestParams = new HashMap<>();
        requestParams.put("page", pageNumber + "");
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {

                long timestamp = System.currentTimeMillis();
                // The signed string and the query parameter must use the same timestamp value, for
                // example "getcoinlist" + 1234 + "SIGN_SALT" with "&timestamp=1234".
                String url = Api.getCoinListUrl + SignUtils.sign("getcoinlist" + timestamp + "SIGN_SALT") + "&timestamp=" + timestamp;
                String result = requester.postForm(requestParams, "UTF-8", url);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        // items is replaced rather than cleared, so a page that arrives later
                        // never changes a list that was already handed to the adapter.
                        items = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject childJson = jsonArray.getJSONObject(i);
                            Coin instance = new Coin();
                            instance.setId(childJson.getString("id"));
                            instance.setUserId(childJson.getString("user_id"));
                            instance.setChannel(childJson.getString("channel"));
                            instance.setAmount(childJson.getString("amount"));
                            instance.setCreatetime(childJson.getString("createtime"));
                            instance.setType(childJson.getString("type"));
                            items.add(instance);
                        }
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRefresh();
                                pullListView.d();
                                loaded = true;
                                // Page 1 replaces all records. A later page is added after the
                                // ones already shown, for example page 3 after pages 1 and 2.
                                if (pageNumber == 1) {
                                    adapter.setRecords(items);
                                } else {
                                    adapter.addRecords(items);
                                }
                            }
                        });
                    } else if (jsonObject.getString("code").equals("400")) {
                        ToastUtils.show(getActivity(), "没有更多数据了");
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        stopRefresh();
                        loaded = true;
                    } else {
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        stopRefresh();
                        loaded = true;
                    }
                } catch (JSONException e) {
                    // The raw reply text is added to the toast after the failure message.
                    ToastUtils.show(getActivity(), "解析数据失败" + result);
                    if (pageNumber > 1) {
                        pageNumber--;
                    }
                    stopRefresh();
                    loaded = true;
                }

            }
        });

    }

    /**
     * The work is posted to the main thread, so both the background reply handlers and the pull
     * callbacks can call this.
     */
    private void stopRefresh() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pullListView.onRefreshComplete();
                pullListView.d();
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
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_detail, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initView();
        initListener();

        //初始化列表
        items = new ArrayList<>();
        adapter = new CoinDetailAdapter(items);
        listView.setAdapter(adapter);

        // The requester has to exist before loadData runs, because the background task uses it to
        // post the form.
        requester = new ApiClient();
        // Starting as true lets the first pull through, and when there is no network that pull is
        // the first load.
        loaded = true;

        // With no network, no request is made, and the list stays empty until a pull succeeds.
        if (BaseApplication.networkConnected) {
            pullListView.d();
            loadData();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Baidu Mobile Stats page tracking needs onResume and onPause called in pairs for this
        // fragment.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
