/*
 * Shows the current user's complaints as a paged list. Pulling down reloads page 1 and pulling up
 * appends the next page. Each load posts the user id and page number to a signed URL in the
 * background and parses the "data" array into Complaint objects. On the main thread it then either
 * replaces the adapter's items or adds to them. The requesting flag blocks overlapping loads, and
 * pageIndex moves forward before a pull-up load and is rolled back when that load fails or returns
 * 404.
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
import com.weldero.msater.adapter.ComplaintsAdapter;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.complaint.Complaint;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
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

public class ComplaintsFragment extends Fragment {
    private View rootView;
    private PullToRefreshListView refreshLayout;
    private ListView listView;

    private Map<String, String> requestParams;
    private List<Complaint> complaintList;
    private ComplaintsAdapter complaintAdapter;
    /**
     * True when no load is in progress. It starts as true so the first load in onCreateView can
     * run, loadComplaints clears it, and every way out of a load sets it back.
     */
    private boolean requesting = true;
    /**
     * One client instance is reused for every page request made by this fragment.
     */
    private ApiClient httpClient = new ApiClient();
    /**
     * 1-based page number sent as the "page" parameter. It is reset to 1 on pull-down and
     * increased on pull-up.
     */
    private int pageIndex = 1;

    private void initViews() {
        refreshLayout = (PullToRefreshListView) rootView.findViewById(R.id.complaints_refresh);
        // BOTH turns on both the pull-down and the pull-up gesture, which the two callbacks below
        // handle.
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        listView = refreshLayout.getRefreshableView();
        listView.setDivider(null);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn) {
                        // If a load is already running, the pull-down just closes the refresh
                        // indicator instead of starting a second request.
                        if (requesting) {
                            pageIndex = 1;
                            loadComplaints();
                        } else {
                            finishRefresh();
                        }
                    } else {
                        finishRefresh();
                        ToastUtils.show(getActivity(), "请先登入");
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                } else {
                    finishRefresh();
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn) {
                        if (requesting) {
                            // Moves to the next page before loading, for example from 2 to 3. If
                            // page 3 returns 404 or fails, loadComplaints rolls it back to 2, so
                            // the next pull-up asks for page 3 again.
                            pageIndex++;
                            loadComplaints();
                        }
                    } else {
                        finishRefresh();
                        ToastUtils.show(getActivity(), "请先登入");
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                } else {
                    finishRefresh();
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
            }
        });
    }

    private void loadComplaints() {
        // Cleared before the background task starts, so a pull made while this request is in
        // flight is treated as busy.
        requesting = false;
        requestParams = new HashMap<String, String>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("page", "" + pageIndex);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The timestamp is used both in the signed string ("getallwarning" + timestamp +
                // salt) and as its own query parameter.
                String complaintsData = httpClient.postForm(requestParams, "UTF-8",
                        Api.getAllWarningUrl + SignUtils.sign("getallwarning" + timestamp + "SIGN_SALT_PLACEHOLDER")
                                + "&timestamp=" + timestamp);
                try {
                    JSONObject complaintsJson = new JSONObject(complaintsData);
                    if (complaintsJson.getString("code").equals("200")) {
                        // A new list is built for each response. It holds only the items of this
                        // page, which are then passed to the adapter.
                        complaintList = new ArrayList<Complaint>();
                        JSONArray complaintsArray = complaintsJson.getJSONArray("data");
                        for (int index = 0; index < complaintsArray.length(); index++) {
                            JSONObject complaintJson = complaintsArray.getJSONObject(index);
                            Complaint complaint = new Complaint();
                            complaint.setResult(complaintJson.getString("result"));
                            complaint.setOther(complaintJson.getString("other"));
                            complaint.setCreatetime(complaintJson.getString("createtime"));
                            complaint.setEndTime(complaintJson.getString("endtime"));
                            complaint.setStatus(complaintJson.getString("status"));
                            complaint.setMonth(complaintJson.getString("month"));
                            // A missing "sorderinfo" object or "order_no" key is caught here, and
                            // the placeholder text is shown as the order id. A missing key among
                            // the fields above instead throws to the outer catch and drops the
                            // whole page.
                            try {
                                JSONObject orderInfoJson = complaintJson.getJSONObject("sorderinfo");
                                complaint.setOrderId(orderInfoJson.getString("order_no"));
                            } catch (JSONException e) {
                                complaint.setOrderId("该订单已删除");
                            }
                            complaintList.add(complaint);
                        }
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page 1 replaces the shown items, which covers both the first
                                // load and a pull-down. Any later page is appended.
                                if (pageIndex == 1) {
                                    complaintAdapter.setItems(complaintList);
                                } else {
                                    complaintAdapter.addItems(complaintList);
                                }
                                refreshLayout.onRefreshComplete();
                                refreshLayout.d();
                                // Cleared only after the adapter has been updated on the main
                                // thread, so a new pull cannot start while results are still being
                                // applied.
                                requesting = true;
                            }
                        });
                    } else {
                        // A "404" code is shown as "no more information". Any other code is shown
                        // as a general fetch failure. Both paths roll the page back, but never
                        // below 1.
                        if (complaintsJson.getString("code").equals("404")) {
                            ToastUtils.show(getActivity(), "暂无更多信息");
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            finishRefresh();
                        } else {
                            ToastUtils.show(getActivity(), "获取数据失败");
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            finishRefresh();
                        }
                        requesting = true;
                    }
                } catch (JSONException e) {
                    finishRefresh();
                    requesting = true;
                    ToastUtils.show(getActivity(), "数据解析失败");
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }
            }
        });
    }

    /**
     * Closes the pull indicator on the main thread, so it can be called from the background loader
     * as well as from the UI callbacks.
     */
    private void finishRefresh() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.onRefreshComplete();
                refreshLayout.d();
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
        rootView = inflater.inflate(R.layout.fragment_complaints, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        setListeners();

        // The adapter starts with an empty list, so the list view can be attached before any data
        // has arrived.
        complaintList = new ArrayList<Complaint>();
        complaintAdapter = new ComplaintsAdapter(complaintList);
        listView.setAdapter(complaintAdapter);
        if (BaseApplication.networkConnected) {
            if (BaseApplication.loggedIn) {
                // requesting is still at its initial true value here, so the first page loads
                // while the refresh indicator is shown.
                if (requesting) {
                    refreshLayout.setRefreshing(true);
                    loadComplaints();
                }
            } else {
                // When the user is not logged in, the login screen opens and the list stays empty
                // until a later pull-down.
                ToastUtils.showShort(getActivity(), "请先登入");
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        } else {
            ToastUtils.showShort(getActivity(), "请检查网络连接");
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume so the statistics record the time this page is visible.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
