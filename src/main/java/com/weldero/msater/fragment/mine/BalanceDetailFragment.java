/*
 * Shows a paged list of the current user's balance records in a pull-to-refresh list, and
 * refreshes the user's balance and frozen amount. onCreateView builds the views and an empty Money
 * holder whose detail list backs the adapter, then starts the first load when the network is up.
 * Pull-down resets page to 1 and pull-up increments it, and each does so only while idle shows
 * that no load is running. loadData posts a signed form request on a background thread, parses the
 * JSON, and hands the list to the adapter on the main thread. The page, idle and balanceData
 * fields are shared between the UI thread and background threads.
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

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.adapter.BalanceAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.money.Money;
import com.weldero.msater.bean.money.MoneyDetail;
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
import org.xutils.ex.DbException;

public class BalanceDetailFragment extends Fragment {
  private View rootView;
  private PullToRefreshListView refreshListView;
  private ListView listView;
  private BalanceAdapter adapter;
  /**
   * Replaced on each loadData call. The background runnable reads this field when it runs.
   */
  private Map<String, String> requestParams;
  /**
   * One-based page number. A failed or empty load steps it back by one, but never below 1.
   */
  private int page = 1;
  /**
   * False while a request is in flight. A refresh gesture that arrives during that time only stops
   * the spinner.
   */
  private boolean idle = true;
  private ApiClient networkClient;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_balance_detail, container, false);
    AutoLayoutConifg.getInstance().useDeviceSize();
    initViews();
    initRefresh();
    networkClient = new ApiClient();
    balanceData = new Money();
    balanceData.setMoneyDetails(new ArrayList<MoneyDetail>());
    // The adapter starts on the same empty list that balanceData holds, and later setItems calls
    // replace what it shows.
    adapter = new BalanceAdapter(balanceData.getMoneyDetails());
    listView.setAdapter(adapter);
    if (BaseApplication.networkConnected) {
      refreshListView.setRefreshing(true);
      loadData();
    }
    return rootView;
  }

  private void initViews() {
    refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.balance_detail_refresh);
    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    listView = refreshListView.getRefreshableView();
    listView.setDivider(null);
  }

  private void initRefresh() {
    refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The checks run on a background thread, so stopRefreshing posts its UI work back to the
        // main thread.
        ThreadUtil.runInBackground(new Runnable() {
          @Override public void run() {
            if (BaseApplication.networkConnected) {
              if (BaseApplication.loggedIn) {
                if (idle) {
                  page = 1;
                  loadData();
                } else {
                  // A request is already running, so this gesture is dropped rather than starting
                  // a second one.
                  stopRefreshing();
                }
              } else {
                stopRefreshing();
                ToastUtils.showToast(getActivity(), "请先登入");
                // With no login there is no user id to send, so the user is sent to LoginActivity.
                startActivity(new Intent(getActivity(), LoginActivity.class));
              }
            } else {
              stopRefreshing();
              ToastUtils.showToast(getActivity(), "请检查网络连接");
            }
          }
        });
      }

      @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        ThreadUtil.runInBackground(new Runnable() {
          @Override public void run() {
            if (BaseApplication.networkConnected) {
              if (BaseApplication.loggedIn) {
                if (idle) {
                  // Advanced before the request is sent, and loadData's failure paths undo it. For
                  // example, page 3 with an empty result goes back to 2.
                  page++;
                  loadData();
                } else {
                  stopRefreshing();
                }
              } else {
                stopRefreshing();
                ToastUtils.showToast(getActivity(), "请先登入");
                startActivity(new Intent(getActivity(), LoginActivity.class));
              }
            } else {
              stopRefreshing();
              ToastUtils.showToast(getActivity(), "请检查网络连接");
            }
          }
        });
      }
    });
  }

  private Money balanceData;

  private void loadData() {
    // Cleared before the request is built, so a pull gesture that arrives meanwhile sees the flag
    // and does not start another load.
    idle = false;
    requestParams = new HashMap<>();
    requestParams.put("user_id", BaseApplication.currentUser.getUserId());
    // Captured so that the replace-or-append choice below uses the page this request asked for,
    // even if page changes while the request runs.
    final int requestPage = page;
    requestParams.put("page", "" + requestPage);
    ThreadUtil.runInBackground(new Runnable() {
      @Override public void run() {
        long time_request = System.currentTimeMillis();
        // The signature covers an action name, the millisecond timestamp and a fixed suffix. The
        // same timestamp is sent as a query parameter.
        String str = "getmembermoney" + time_request + "YOUR_SIGN_SALT";
        String sign = SignUtils.sign(str);
        String serverUrl = Api.getMemberMoneyUrl + sign + "&timestamp=" + time_request;
        String json = networkClient.postForm(requestParams, "UTF-8", serverUrl);
        try {
          JSONObject root = new JSONObject(json);
          // Code 400 means no records. Rolling the page back makes the next pull-up ask for the
          // same page again.
          if (root.getString("code").equals("400")) {
            if (page > 1) {
              page--;
            }
            ToastUtils.showToast(getActivity(), "暂无数据");
          } else if (root.getString("code").equals("200")) {
            MoneyDetail money;
            JSONArray data = root.getJSONArray("data");
            List<MoneyDetail> moneyData;
            // Page 1 starts a fresh list, and any later page appends to the list already held in
            // balanceData.
            if (requestPage == 1) {
              moneyData = new ArrayList<>();
            } else {
              moneyData = balanceData.getMoneyDetails();
            }
            // the last two entries carry the balance and the frozen amount
            for (int i = 0; i < data.length(); i++) {
              JSONObject jsonObject = data.getJSONObject(i);
              // With 5 entries, index 3 sets the balance, index 4 sets the frozen amount, and
              // indexes 0 to 2 become list rows. A single entry is read only as the frozen amount.
              if (i + 2 == data.length()) {
                balanceData.setMembMoney(jsonObject.getString("memb_money"));
                BaseApplication.currentUser.setMembMoney(jsonObject.getString("memb_money"));
              } else if (i + 1 == data.length()) {
                balanceData.setFrozenMoney(jsonObject.getString("frozen_money"));
                BaseApplication.currentUser.setFrozenMoney(jsonObject.getString("frozen_money"));
              } else {
                money = new MoneyDetail();
                money.setId(jsonObject.getString("id"));
                money.setChannel(jsonObject.getString("channel"));
                money.setTradeNo(jsonObject.getString("trade_no"));
                money.setOrderId(jsonObject.getString("order_id"));
                money.setAmount(jsonObject.getString("amount"));
                money.setCreatetime(jsonObject.getString("createtime"));
                money.setType(jsonObject.getString("type"));
                money.setTypeName(jsonObject.getString("type_name"));
                money.setTitle(jsonObject.getString("title"));
                moneyData.add(money);
              }
            }
            try {
              // Persists the cached user, now carrying the new balance and frozen amount, through
              // the app's database manager.
              BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
            } catch (DbException e) {
              // saving the cached user is best effort
            }
            balanceData.setMoneyDetails(moneyData);
            ThreadUtil.runOnMainThread(new Runnable() {
              @Override public void run() {
                // Adapter changes are made on the main thread. The list passed is the same object
                // that balanceData holds.
                adapter.setItems(balanceData.getMoneyDetails());
              }
            });
          } else {
            if (page > 1) {
              page--;
            }
            ToastUtils.showToast(getActivity(), "暂无更多数据");
          }
          // Reached for every parsed response, so the spinner stops and idle is restored for 200,
          // 400 and any other code.
          stopRefreshing();
          idle = true;
        } catch (JSONException e) {
          if (page > 1) {
            page--;
          }
          stopRefreshing();
          ToastUtils.showToast(getActivity(), "获取数据失败");
          idle = true;
        }
      }
    });
  }

  private void stopRefreshing() {
    // Safe to call from any thread, because the work is posted to the main thread.
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override public void run() {
        refreshListView.onRefreshComplete();
        refreshListView.d();
      }
    });
  }

  @Override public void onPause() {
    super.onPause();
    StatService.onPause(this);
  }

  @Override public void onResume() {
    super.onResume();
    StatService.onResume(this);
  }
}
