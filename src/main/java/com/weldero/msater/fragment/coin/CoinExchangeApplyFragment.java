/*
 * Shows the user's rank, score and coin balance above a paged list of redeemable gifts. The gifts
 * come from a signed form POST. loadGifts runs that request on a background thread and hands the
 * parsed LiWu items to the adapter on the main thread. The refresh callbacks, loadGifts and
 * onActivityResult share the loaded flag and the page counter. loaded is cleared while a request
 * is in flight so no second load starts, and page is stepped back when a page fails. Tapping a row
 * opens a detail screen (request 901) whose OK result leads to the exchange screen (request 902),
 * while the apply button goes straight to 902 when the user has enough pay points.
 */
package com.weldero.msater.fragment.coin;

import android.app.Activity;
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
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.liwu.LiWu;
import com.weldero.msater.coinexchange.adapter.CoinApplyAdapter;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.scroll.ScrollListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申领礼物 碎片
 */

public class CoinExchangeApplyFragment extends Fragment implements View.OnClickListener, CoinApplyAdapter.OnApplyClickListener {
    /**
     * Inflated layout; every findViewById in initViews looks up views under it, so it must be set
     * before initViews runs.
     */
    private View rootView;
    // 可以上下拉动的 ScrollView
    private PullToRefreshScrollView refreshView;
    /**
     * Inner ScrollView of the pull-to-refresh wrapper, used after the first page loads to jump
     * back to the top.
     */
    private ScrollView scrollView;
    // 顶部排名问号
    private AutoRelativeLayout questionLayout;
    // 底部了解更多
    private TextView detailText;
    // 用户排名
    private TextView rankingValue;
    // 用户积分
    private TextView scoringValue;
    // 用户百币
    private TextView coinValue;
    // 购买百币
    private AutoRelativeLayout purchaseLayout;
    // 兑换列表
    private ScrollListView giftListView;
    /**
     * Adapter created empty in onCreateView; loadGifts either replaces or appends its items
     * depending on the page.
     */
    private CoinApplyAdapter giftAdapter;
    // 是否加载完成
    private boolean loaded;
    // 当前页数
    private int page = 1;
    // 网络请求
    private ApiClient apiClient;
    // 请求参数
    private Map<String, String> params;
    /**
     * Holds only the most recently fetched page. It is written on the background thread and then
     * read by the main-thread runnable that passes it to the adapter.
     */
    private List<LiWu> giftList;

    /**
     * Only looks up and stores the views. Each lookup casts to the widget type the layout is
     * expected to hold.
     */
    private void initViews() {
        // 可以上下拉动的 ScrollView
        refreshView = (PullToRefreshScrollView) rootView.findViewById(R.id.coin_exchange_apply_refresh);
        // BOTH enables pull-down (reload the first page) and pull-up (load the next page).
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
        // Both fields must be assigned before bindListeners and loadGifts use them.
        scrollView = refreshView.getRefreshableView();
        // 顶部排名问号
        questionLayout = (AutoRelativeLayout) rootView.findViewById(R.id.coin_exchange_apply_ques);
        // 底部了解更多
        detailText = (TextView) rootView.findViewById(R.id.coin_exchange_apply_detail);
        // 用户排名
        rankingValue = (TextView) rootView.findViewById(R.id.coin_exchange_apply_ranking_value);
        // 用户积分
        scoringValue = (TextView) rootView.findViewById(R.id.coin_exchange_apply_scoring_value);
        // 用户百币
        coinValue = (TextView) rootView.findViewById(R.id.coin_exchange_apply_coin_value);
        // 购买百币
        purchaseLayout = (AutoRelativeLayout) rootView.findViewById(R.id.coin_exchange_purchase);
        // 兑换列表
        giftListView = (ScrollListView) rootView.findViewById(R.id.coin_exchange_apply_listview);
    }

    /**
     * Call after initViews; every listener here is attached to a field that initViews assigns.
     */
    private void bindListeners() {
        // 顶部排名问号
        questionLayout.setOnClickListener(this);
        // 底部了解更多
        detailText.setOnClickListener(this);
        // 购买百币
        purchaseLayout.setOnClickListener(this);
        // 可以上下拉动的 ScrollView
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            // Pulling down restarts paging at page 1, so a successful load replaces the list
            // rather than appending to it.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // While a request is in flight, loaded is false; the gesture then only ends the
                // spinner, so two loads never overlap.
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        // Resetting to 1 makes the success path call setItems and scroll to the
                        // top.
                        page = 1;
                        loadGifts();
                    } else {
                        stopRefreshing();
                        ToastUtils.showShort(getActivity(), "请检查网络连接");
                    }
                } else {
                    // Without this the pull indicator would stay stuck in its refreshing state.
                    stopRefreshing();
                }
            }

            // Pulling up requests the next page; if that page fails or is empty, loadGifts steps
            // page back so the next pull asks for the same page again.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (loaded) {
                    if (BaseApplication.networkConnected) {
                        // The page is advanced before the request. For example, page 2 becomes 3,
                        // and a 400 response turns it back to 2.
                        page++;
                        loadGifts();
                    } else {
                        stopRefreshing();
                        ToastUtils.showShort(getActivity(), "请检查网络连接");
                    }
                } else {
                    stopRefreshing();
                }
            }
        });
        // 去领取
        giftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens the detail screen for that gift; its OK result is handled under
                // request code 901 in onActivityResult.
                Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", 623456);
                Bundle b = new Bundle();
                // The LiWu travels as a Serializable extra, and the 901 handler forwards it
                // unchanged to the exchange screen.
                b.putSerializable("liwu", (LiWu) giftAdapter.getItem(position));
                intent.putExtras(b);
                startActivityForResult(intent, 901);
            }
        });
    }

    //结束刷新状态
    private void stopRefreshing() {
        // Posts to the main thread because the callers include the background runnable in
        // loadGifts, and the refresh view must be updated on the UI thread.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Fetches the page held in page and updates the list. Callers check loaded and connectivity
     * first.
     */
    private void loadGifts() {
        // Cleared first so refresh gestures are ignored until one of the response branches sets it
        // back to true.
        loaded = false;
        // A fresh map on each call, so only the current page number is sent.
        params = new HashMap<>();
        params.put("page", "" + page);
        // The network call and JSON parsing run off the main thread; only the adapter and scroll
        // updates are posted back.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The signature is computed from the action name and the current timestamp, and
                // the same timestamp is appended to the URL so both refer to one instant.
                String sign = SignUtils.sign("getgift" + timestamp + "YOUR_SIGN_SALT");
                String url = Api.getGiftUrl + sign + "&timestamp=" + timestamp;
                // Blocking POST using the shared client created in onCreateView.
                String responseJson = apiClient.postForm(params, "UTF-8", url);
                try {
                    JSONObject responseJsonObject = new JSONObject(responseJson);
                    String responseCode = responseJsonObject.getString("code");
                    // The code field is compared as a string: "200" carries data, "400" means no
                    // more pages, and any other value is treated as a failure without a message.
                    if (responseCode.equals("200")) {
                        // Each LiWu is built from two nested objects: LiwuList supplies id, title
                        // (sn), content, image and price, and ProdList supplies the url from desc.
                        giftList = new ArrayList<>();
                        JSONArray dataArray = responseJsonObject.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject giftObject = dataArray.getJSONObject(i);
                            LiWu liwu = new LiWu();
                            liwu.setId(giftObject.getJSONObject("LiwuList").getString("id"));
                            liwu.setTitle(giftObject.getJSONObject("LiwuList").getString("sn"));
                            liwu.setContent(giftObject.getJSONObject("LiwuList").getString("intro"));
                            // Spaces are percent-encoded so the image address stays a valid URL;
                            // for example "a b.png" becomes "a%20b.png".
                            liwu.setImg(giftObject.getJSONObject("LiwuList").getString("img").replace(" ", "%20"));
                            liwu.setPrice(giftObject.getJSONObject("LiwuList").getString("price"));
                            liwu.setUrl(giftObject.getJSONObject("ProdList").getString("desc"));
                            giftList.add(liwu);
                        }
                        // The adapter and scroll view are touched only on the main thread.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView.onRefreshComplete();
                                // Page 1 replaces the whole list and scrolls to the top; any later
                                // page is appended below the existing rows.
                                if (page == 1) {
                                    giftAdapter.setItems(giftList);
                                    scrollView.scrollTo(0, 0);
                                } else {
                                    giftAdapter.addItems(giftList);
                                }
                                // Set only after the adapter update, so a new pull cannot start
                                // before this page is shown.
                                loaded = true;
                            }
                        });
                    } else if(responseCode.equals("400")) {
                        // Reached when the server reports no data for the requested page,
                        // typically after a pull-up past the last page.
                        ToastUtils.showShort(getActivity(), "没有更多数据了");
                        // Never drops below 1, so a failed first page is simply requested again as
                        // page 1.
                        if (page > 1) {
                            page--;
                        }
                        stopRefreshing();
                        loaded = true;
                    } else {
                        if (page > 1) {
                            page--;
                        }
                        stopRefreshing();
                        loaded = true;
                    }
                } catch (JSONException e) {
                    // A missing field or a malformed body lands here; paging is rolled back
                    // exactly as in the non-200 branches.
                    ToastUtils.showShort(getActivity(), "解析数据失败");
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
     * Called by the adapter's apply button with the row's gift.
     */
    @Override
    public void onApplyClick(LiWu liwu) {
        // The price string is parsed as a float and rounded with Math.rint, which rounds halves to
        // even: "12.5" becomes 12 and "13.5" becomes 14.
        Long price = (long)(Math.rint(Float.parseFloat(liwu.getPrice())));
        // Only opens the exchange screen when the user's pay points cover the rounded price;
        // otherwise the tap has no effect.
        if (Long.parseLong(BaseApplication.currentUser.getPayPoints()) >= price) {
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 633456);
            Bundle b = new Bundle();
            b.putSerializable("liwu", liwu);
            intent.putExtras(b);
            startActivityForResult(intent, 902);
        }
    }

    /**
     * Chains the screens: an OK result from the detail screen (901) opens the exchange screen
     * (902), and an OK result from the exchange screen reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed screens end the chain here, so nothing below runs for them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The gift is read back from the result Intent rather than from the list, so the detail
        // screen must return it under the "liwu" key.
        if (requestCode == 901) {
            // 去兑换礼物
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 633456);
            Bundle b = new Bundle();
            // The Serializable is passed through without a cast.
            b.putSerializable("liwu", data.getSerializableExtra("liwu"));
            intent.putExtras(b);
            startActivityForResult(intent, 902);
        } else if (requestCode == 902) {
            // After an exchange, the list restarts from page 1, but only if no load is already
            // running and the device is online.
            if (BaseApplication.networkConnected && loaded) {
                page = 1;
                loadGifts();
            }
            // The type "2" result additionally opens a follow-up screen carrying the same gift.
            String type = data.getStringExtra("type");
            if (type != null && type.equals("2")) {
                // 礼物兑换提交数据成功
                Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", 643456);
                Bundle b = new Bundle();
                b.putSerializable("liwu", data.getSerializableExtra("liwu"));
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * Each clickable view chooses a target Intent; the actual start happens once, after the
     * switch.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.coin_exchange_apply_ques:
                intent = new Intent(getActivity(), GuideDetailActivity.class);
                intent.putExtra("id", "93");
                break;
            case R.id.coin_exchange_apply_detail:
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", R.id.coin_exchange_apply_detail);
                break;
            case R.id.coin_exchange_purchase:
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", R.id.mine_exchange_coin_purchase);
                break;
            // Returns early so that startActivity is never called with a null Intent for an
            // unexpected view.
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * 碎片创建时执行
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 碎片 创建视图 方法
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_apply, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        // Views must be found before listeners are bound and before the texts below are set.
        initViews();
        bindListeners();
        // The rank string is parsed as a long, and anything above 200 is shown as "200+". For
        // example, 350 shows "200+", while 200 shows "200".
        if (Long.parseLong(BaseApplication.currentUser.getDgCoinRank()) > 200) {
            rankingValue.setText("200+");
        } else {
            rankingValue.setText(BaseApplication.currentUser.getDgCoinRank());
        }
        // The score is shown with exactly one decimal place: "4" becomes "4.0" and "3.76" becomes
        // "3.8".
        DecimalFormat dcmFmt = new DecimalFormat("0.0");
        scoringValue.setText(dcmFmt.format(Float.parseFloat(BaseApplication.currentUser.getStarnum())));
        coinValue.setText(BaseApplication.currentUser.getPayPoints());
        // The client and adapter are created before the first loadGifts, because the background
        // runnable and the main-thread update use them.
        apiClient = new ApiClient();
        loaded = true;
        // The fragment itself is the adapter's apply listener, so apply-button taps arrive in
        // onApplyClick.
        giftAdapter = new CoinApplyAdapter(new ArrayList<LiWu>(), this);
        giftListView.setAdapter(giftAdapter);
        // When offline, nothing is fetched, and the empty list stays until the user pulls to
        // refresh.
        if(BaseApplication.networkConnected) {
            loadGifts();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Statistics page tracking is paired with the onResume call below.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
