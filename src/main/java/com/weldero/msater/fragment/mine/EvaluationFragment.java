/*
 * Shows the evaluations the current user has received in a pull-to-refresh list, with an animated
 * placeholder when the list is empty. onCreateView builds the views, binds an empty list to the
 * adapter, and either starts the first load when the network is up or shows the placeholder. Pull
 * gestures run their checks on a background thread, then return to the main thread to set page and
 * call loadData. loadData posts a signed form request in the background, parses each entry into a
 * KehuCom, and either replaces or appends the adapter contents. After each load, updateEmptyView
 * and stopRefreshing post their updates to the main thread.
 */
package com.weldero.msater.fragment.mine;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.EvaluationAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.KehuCom;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationFragment extends Fragment{

  private View rootView;

  /**
   * Set to true in onCreateView and again after each load. The pull handlers start a load only
   * while it is true.
   */
  private boolean loaded;

  /**
   * One-based page. Pull-down sets it to 1 and pull-up increments it. A failed or empty load steps
   * it back by one, but not below 1.
   */
  private int page = 1;

  /**
   * Reassigned by each successful load with only that page's entries. The adapter then takes it
   * either as a full replacement or as an addition.
   */
  private List<KehuCom> evaluationList;
  private PullToRefreshListView refreshListView;
  private ListView listView;
  private AutoLinearLayout emptyLayout;
  private ImageView loadingImage;
  private AnimationDrawable loadingAnimation;
  private EvaluationAdapter adapter;
  private Map<String, String> requestParams;
  private ApiClient networkClient;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_all_evaluation, container, false);
    AutoLayoutConifg.getInstance().useDeviceSize();
    loaded = true;
    networkClient = new ApiClient();
    initViews();
    initRefresh();
    evaluationList = new ArrayList<>();
    adapter = new EvaluationAdapter(evaluationList);
    listView.setAdapter(adapter);
    if (BaseApplication.networkConnected) {
      if (loaded) {
        refreshListView.setRefreshing(true);
        loadData();
      }
    } else {
      // With no network no request starts, so the placeholder is shown right away.
      ToastUtils.showImmediately(getActivity(), "请检查网络连接");
      emptyLayout.setVisibility(View.VISIBLE);
    }
    return rootView;
  }

  private void initViews() {
    refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.all_evaluation_refresh);
    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    listView = refreshListView.getRefreshableView();
    listView.setDivider(null);
    emptyLayout = (AutoLinearLayout) rootView.findViewById(R.id.all_evaluation_animation);
    loadingImage = (ImageView) rootView.findViewById(R.id.all_evaluation_image);
    loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
    // Started from a posted runnable, so the frame animation begins once the image view has been
    // attached and laid out.
    loadingImage.post(new Runnable() {
      @Override public void run() {
       loadingAnimation.start();
      }
    });
    emptyLayout.setVisibility(View.INVISIBLE);
  }

  private void initRefresh() {
    refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        ThreadUtil.runInBackground(new Runnable() {
          @Override public void run() {
            if (BaseApplication.networkConnected) {
              if (loaded) {
                // page and loadData run on the main thread here, in the same step that hides the
                // placeholder.
                ThreadUtil.runOnMainThread(new Runnable() {
                  @Override public void run() {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    page = 1;
                    loadData();
                  }
                });
              } else {
                stopRefreshing();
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
              if (loaded) {
                ThreadUtil.runOnMainThread(new Runnable() {
                  @Override public void run() {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    page++;
                    loadData();
                  }
                });
              } else {
                stopRefreshing();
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

  private void loadData() {
    requestParams = new HashMap<>();
    requestParams.put("user_id", BaseApplication.currentUser.getUserId());
    // page is read here for the request. The main-thread callback below reads it again when it
    // runs, so the replace-or-append choice uses its value at that later time.
    requestParams.put("page", "" + page);
    ThreadUtil.runInBackground(new Runnable() {
      @Override public void run() {
        long time_request = System.currentTimeMillis();
        // Signed like the balance request: an action name, the millisecond timestamp and a fixed
        // suffix. The same timestamp is sent as a query parameter.
        String str = "getallpinjia" + time_request + "YOUR_SIGN_SALT";
        String sign = SignUtils.sign(str);
        String serverUrl = Api.getAllPinjiaUrl + sign + "&timestamp=" + time_request;
        String json = networkClient.postForm(requestParams, "UTF-8", serverUrl);
        try {
          JSONObject root = new JSONObject(json);
          if (root.getString("code").equals("200")) {
            evaluationList = new ArrayList<>();
            KehuCom evaluation;
            JSONArray data = root.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
              JSONObject jsonObject = data.getJSONObject(i);
              evaluation = new KehuCom();
              evaluation.setComment(jsonObject.getString("comments"));
              // Labels arrive as one string joined by '#'. For example, "a#b" becomes two labels.
              evaluation.setTable(jsonObject.getString("label").split("#"));
              evaluation.setStar(jsonObject.getString("star1"));
              evaluation.setTime(jsonObject.getString("createtime"));
              // face and nick come from a nested userinfo object. An entry without it throws, and
              // the catch below then drops the whole page, including entries already parsed.
              evaluation.setHead(jsonObject.getJSONObject("userinfo").getString("face"));
              evaluation.setName(jsonObject.getJSONObject("userinfo").getString("nick"));
              evaluationList.add(evaluation);
            }
            ThreadUtil.runOnMainThread(new Runnable() {
              @Override public void run() {
                // Page 1 replaces the shown list, and later pages are appended to it.
                if (page == 1) {
                  adapter.setCustomers(evaluationList);
                } else {
                  adapter.addCustomers(evaluationList);
                }
              }
            });
          } else {
            root.getString("code").equals("400");
            // Any non-200 code rolls the page back. For example, a pull-up from page 2 to 3 that
            // returns no data resets page to 2, so the next pull-up asks for page 3 again.
            if (page > 1) {
              page--;
            }
          }
        } catch (JSONException e) {
          // a malformed response leaves the list as it is
          if (page > 1) {
            page--;
          }
        }
        // Runs after both the success path and the failure paths, so the spinner stops and the
        // placeholder is matched to the adapter's count.
        updateEmptyView();
        stopRefreshing();
        loaded = true;
      }
    });
  }

  private void updateEmptyView() {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override public void run() {
        // Decided from the adapter's count, not from evaluationList. A failed page-2 load
        // therefore keeps the placeholder hidden while the earlier rows remain.
        if (adapter.getCount() == 0) {
          emptyLayout.setVisibility(View.VISIBLE);
        } else {
          emptyLayout.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  private void stopRefreshing() {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override public void run() {
        refreshListView.onRefreshComplete();
        refreshListView.d();
      }
    });
  }

  @Override public void onDestroy() {
    // Stops the looping placeholder animation. The null check covers a fragment destroyed before
    // onCreateView ran.
    if (loadingAnimation != null) {
      loadingAnimation.stop();
    }
    super.onDestroy();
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
