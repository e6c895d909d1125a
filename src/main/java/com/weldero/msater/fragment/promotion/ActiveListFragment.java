/*
 * Shows a pull-to-refresh list of promotions fetched from the server and opens a matching screen
 * when one is tapped. onCreateView builds the views, wires the listeners and installs an empty
 * adapter, then starts a first load if the network is up; later loads come from pulling the list.
 * loadData posts a signed form request on a background thread, parses the reply into NoviceActive
 * items and hands them to the adapter on the main thread. The idle flag keeps a second load from
 * starting until the first ends. Row clicks and the adapter's more callback share one
 * title-to-screen mapping, and one of those screens reports back through onActivityResult.
 */
package com.weldero.msater.fragment.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.active.adapter.ActiveAdapter;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.bean.active.NoviceActive;
import com.weldero.msater.utils.ToastUtil;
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

/**
 * The fragment is the adapter's more-click listener; it passes itself in when the adapter is
 * created in onCreateView.
 */
public class ActiveListFragment extends Fragment implements ActiveAdapter.OnMoreClickListener {
    private View rootView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private ActiveAdapter adapter;
    private ApiClient httpClient;
    private Map<String, String> params;
    /**
     * True when no load is running. loadData clears it before going to the background, and the
     * worker sets it back after the reply is handled, whatever the outcome.
     */
    private boolean idle = true;
    /**
     * Rebuilt from scratch on each successful reply. It is written on the worker thread and then
     * read on the main thread when it is given to the adapter.
     */
    private List<NoviceActive> activities;

    private void initViews() {
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.active_listview);
        // Clicks and the adapter are set on this inner ListView, not on the pull-to-refresh
        // wrapper.
        listView = refreshListView.getRefreshableView();
        listView.setDivider(null);
    }

    private void bindListeners() {
        // 设置下拉刷新的监听事件
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                if (BaseApplication.networkConnected) {
                    // A pull while a load is still running only ends the refresh animation; it
                    // does not send a second request.
                    if (idle) {
                        loadData();
                    } else {
                        finishRefresh();
                    }
                } else {
                    finishRefresh();
                    ToastUtil.show(getActivity(), "请检查网络连接");
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position is shifted down by one before indexing the adapter, so row
                // position 1 reads item 0. The row's title text alone decides which screen opens,
                // and a title matching none of the three strings does nothing.
                if (((NoviceActive) adapter.getItem(position - 1)).getTitle().equals("送您卡哔币,限时领取!")) {
                    Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", 723456);
                    // Only this entry waits for a result. Request code 123 is the one checked in
                    // onActivityResult.
                    startActivityForResult(intent, 123);
                } else if (((NoviceActive) adapter.getItem(position - 1)).getTitle().equals("邀请好友赚翻天")) {
                    Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", 733456);
                    startActivity(intent);
                } else if (((NoviceActive) adapter.getItem(position - 1)).getTitle().equals("卡哔车贴邀您加入!")) {
                    Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", 743456);
                    startActivity(intent);
                }
            }
        });
    }

    private void loadData() {
        if (httpClient == null) {
            httpClient = new ApiClient();
        }
        // Cleared on the calling thread before the background task is queued, so a pull that
        // arrives in between already sees a load in progress.
        idle = false;
        // A new map is made on each call; the background task reads this field when it posts.
        params = new HashMap<String, String>();
        params.put("user_id", BaseApplication.currentUser.getUserId());

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                // The request is signed over the action name, the current millisecond timestamp
                // and a fixed suffix. The same timestamp is appended as a query parameter, so the
                // signature and the parameter carry one value.
                String url = Api.getHdUrl + SignUtils.sign("gethd" + nowTime + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + nowTime;
                String jsonStr = httpClient.postForm(params, "UTF-8", url);

                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // The code field is compared as a string. Any value other than "200" shows the
                    // server's message and leaves the current list on screen.
                    if (jsonObject.getString("code").equals("200")) {
                        activities = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Each field is read with getString, so an entry missing any of them
                        // throws JSONException and drops the whole reply, not just that entry.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject itemObject = jsonArray.getJSONObject(i);
                            NoviceActive activity = new NoviceActive();
                            activity.setId(itemObject.getString("id"));
                            activity.setTitle(itemObject.getString("title"));
                            activity.setCreatetime(itemObject.getString("createtime"));
                            activity.setUpdatetime(itemObject.getString("updatetime"));
                            activity.setAccountType(itemObject.getString("account_type"));
                            activity.setImages(itemObject.getString("images"));
                            activity.setBeginTime(itemObject.getString("begintime"));
                            activity.setEndTime(itemObject.getString("endtime"));

                            activities.add(activity);
                        }
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is changed on the main thread, and only after the
                                // whole list has been parsed.
                                adapter.setItems(activities);
                            }
                        });
                    } else {
                        ToastUtil.showOnUiThread(getActivity(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastUtil.showOnUiThread(getActivity(), "数据解析失败");
                }
                // Runs after success, server error or parse failure alike, so the next pull can
                // load again and the spinner stops.
                idle = true;
                finishRefresh();
            }
        });
    }

    private void finishRefresh() {
        // Posted to the main thread because it is called both from the refresh listener and from
        // the background worker.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshListView.onRefreshComplete();
                refreshListView.d();
            }
        });
    }

    /**
     * Keep these titles and ids in step with the row click handler.
     */
    @Override
    public void onMoreClick(String title) {
        // Uses the same mapping as the row click handler, but keyed on the title the adapter
        // passes in rather than on list position.
        if (title.equals("送您卡哔币,限时领取!")) {
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 723456);
            startActivityForResult(intent, 123);
        } else if (title.equals("邀请好友赚翻天")) {
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 733456);
            startActivity(intent);
        } else if (title.equals("卡哔车贴邀您加入!")) {
            Intent intent = new Intent(getActivity(), ContainerActivityT.class);
            intent.putExtra("id", 743456);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the first promotion screen is handled. When it returns RESULT_OK, the
        // host activity is closed as well.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_active_list, container, false);

        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();
        // The adapter starts empty; items arrive later from loadData.
        adapter = new ActiveAdapter(new ArrayList<NoviceActive>(), this);
        listView.setAdapter(adapter);

        if (BaseApplication.networkConnected) {
            UserInfoSyncManager.startSync(BaseApplication.appContext);
            // Shows the refresh indicator for the first load; finishRefresh hides it when loadData
            // ends.
            refreshListView.setRefreshing(true);
            UserInfoSyncManager.startSync(BaseApplication.appContext);
            loadData();
        } else {
            // Without a network no first load is made; the user can pull to retry once connected.
            ToastUtil.show(getActivity(), "请检查网络连接");
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the call in onResume so the statistics library sees when this fragment stops
        // and starts being shown.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
