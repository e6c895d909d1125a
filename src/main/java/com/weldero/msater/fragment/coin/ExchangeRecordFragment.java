/*
 * Shows the current user's gift exchange records as a paged list inside a pull-to-refresh scroll
 * view, and opens a detail screen when a row is tapped. Pulling down resets page to 1 and reloads,
 * and pulling up raises page and fetches the next one. loadRecords posts a signed form request on
 * a background thread and parses the JSON reply into LiWu objects. It then hands them to the
 * adapter on the main thread, replacing the list for page 1 and appending otherwise. The loaded
 * flag, page and records are shared between the listener callbacks, the background runnable and
 * its main-thread callbacks.
 */
package com.weldero.msater.fragment.coin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.liwu.LiWu;
import com.weldero.msater.coinexchange.adapter.CoinRecordAdapter;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.scroll.ScrollListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRecordFragment extends Fragment {

    private View rootView;

    private PullToRefreshScrollView refreshLayout;
    private ScrollView scrollView;
    private ScrollListView listView;
    private TextView tipView;

    private CoinRecordAdapter adapter;

    private ApiClient requester;

    /**
     * Page to request next. It is reset to 1 on pull-down, raised on pull-up, and lowered again
     * when a later page fails, so the same page is asked for on the next pull.
     */
    private int page = 1;
    /**
     * Gates pulls. It is false while a request is in flight, so any pull in that window only ends
     * the refresh indicator. It is set back to true on a "200" reply, a "400" reply, any other
     * reply code or a parse failure.
     */
    private boolean loaded;

    /**
     * Latest parsed page, rebuilt for each "200" reply and read on the main thread to feed the
     * adapter.
     */
    private List<LiWu> records;

    /**
     * Form fields for the current request, rebuilt on each loadRecords call before the background
     * task reads them.
     */
    private Map<String,String> params;

    //---------------------------------------------------------------------------------

    private void initViews() {
        refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.coin_exchange_record_scrollview);
        // BOTH enables pull-down refresh and pull-up paging; a "400" reply later narrows this to
        // pull-from-start only.
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView = refreshLayout.getRefreshableView();
        listView = (ScrollListView) rootView.findViewById(R.id.coin_exchange_record_listview);
        tipView = (TextView) rootView.findViewById(R.id.coin_exchange_record_tip);
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Restores pull-up after a "400" reply switched the mode to
                                // pull-from-start, so a fresh list can be paged again.
                                refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        });
                        // Page 1 makes the success path replace the adapter contents instead of
                        // appending to them.
                        page = 1;
                        loadRecords();
                    } else {
                        stopRefreshing();
                        ToastUtil.show(getActivity(),"请检查网络连接");
                    }
                } else  {
                    stopRefreshing();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        // Page is raised before the request. If the reply has an unknown code or
                        // bad JSON, loadRecords lowers it back: page 3 failing returns to 2, so
                        // the next pull-up asks for 3 again.
                        page++;
                        loadRecords();
                    } else {
                        stopRefreshing();
                        ToastUtil.show(getActivity(),"请检查网络连接");
                    }
                } else  {
                    stopRefreshing();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                intent.putExtra("id",523456);

                Bundle bundle = new Bundle();
                // The tapped LiWu is passed whole as a Serializable under "liwu"; position indexes
                // the adapter's current list.
                bundle.putSerializable("liwu",((LiWu)adapter.getItem(position)));

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void loadRecords() {
        // Cleared before the request so pulls during the round trip only stop the indicator; each
        // outcome below sets it back to true.
        loaded = false;

        params = new HashMap<>();
        params.put("page",""+page);
        // currentUser must be non-null here, because its user id is read without a check.
        params.put("user_id", BaseApplication.currentUser.getUserId());
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // Runs synchronously on the background thread. The URL carries a signature over
                // the action name, the current millisecond timestamp and a fixed suffix, and the
                // same timestamp is appended as a query parameter.
                String result = requester.postForm(params,"UTF-8",Api.getGiftListUrl+ SignUtils.sign("getgiftlist"+timestamp+"<SIGN_SALT>")+ "&timestamp="+timestamp);
                try {
                    JSONObject json = new JSONObject(result);

                    // "200" carries data and "400" means the end of the list. Any other code ends
                    // the refresh, and the next pull asks for the same page again.
                    if (json.getString("code").equals("200")) {

                        // A new list for each reply, so the adapter receives only this page's
                        // records.
                        records = new ArrayList<>();
                        JSONArray array = json.getJSONArray("data");
                        for (int i=0; i<array.length();i++) {
                            JSONObject record = array.getJSONObject(i);

                            LiWu coinRecord = new LiWu();
                            coinRecord.setCreatetime(record.getString("createtime"));
                            // Every field except createtime comes from the nested liwuinfo object;
                            // a missing key throws JSONException, which the catch below handles.
                            coinRecord.setId(record.getJSONObject("liwuinfo").getString("id"));
                            coinRecord.setTitle(record.getJSONObject("liwuinfo").getString("sn"));
                            coinRecord.setContent(record.getJSONObject("liwuinfo").getString("intro"));
                            // Spaces in the image path are encoded for use in a URL, e.g. "a
                            // b.jpg" becomes "a%20b.jpg".
                            coinRecord.setImg(record.getJSONObject("liwuinfo").getString("img").replace(" ","%20"));
                            coinRecord.setPrice(record.getJSONObject("liwuinfo").getString("price"));
                            coinRecord.setUrl(record.getJSONObject("liwuinfo").getString("desc"));
                            records.add(coinRecord);
                        }

                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                tipView.setVisibility(View.GONE);
                                refreshLayout.onRefreshComplete();
                                // Set in the same main-thread task as the adapter update, so a
                                // pull callback, which also runs on the main thread, cannot start
                                // between them.
                                loaded = true;
                                // Page 1 replaces the list; a later page appends, e.g. page 2 adds
                                // its rows below page 1's.
                                if (page != 1) {
                                    adapter.addRecords(records);
                                } else {
                                    adapter.setRecords(records);
                                }
                            }
                        });
                    } else if (json.getString("code").equals("400")) {
                        ToastUtil.show(getActivity(),"没有更多数据了");
                        stopRefreshing();
                        loaded = true;
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Turns off pull-up once the end is reached; pull-down still works
                                // and sets the mode back to BOTH.
                                refreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                tipView.setVisibility(View.VISIBLE);
                                // Shows the end-of-list tip and scrolls to the bottom so the tip
                                // is in view.
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    } else {
                        // Page is never lowered below 1.
                        if (page > 1) {
                            page--;
                        }
                        stopRefreshing();
                        loaded = true;
                    }

                } catch (JSONException e) {
                    // The raw reply text is appended to the toast message.
                    ToastUtil.show(getActivity(),"解析数据失败"+result);
                    if (page > 1) {
                        page--;
                    }
                    stopRefreshing();
                    loaded = true;
                }
            }
        });
    }

    /**
     * Posts onRefreshComplete to the main thread, so it can be called both from the background
     * task and from listeners.
     */
    private void stopRefreshing() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.onRefreshComplete();
            }
        });
    }

    //---------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_record,container,false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        initListeners();

        // Starts empty; loadRecords later fills it through setRecords and addRecords.
        adapter = new CoinRecordAdapter(new ArrayList<LiWu>());
        listView.setAdapter(adapter);

        requester = new ApiClient();

        // Lets pulls work even when no initial load runs because the device is offline;
        // loadRecords clears it again whenever it runs.
        loaded = true;

        // Offline, nothing is requested and the list stays empty until a pull succeeds.
        if (BaseApplication.networkConnected){
            loadRecords();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
