/*
 * Shows the logged-in user's message summary as a pull-to-refresh list: an order-reminder row plus
 * a feedback row, or only the feedback row when the reply holds no orders. loadMessages sends a
 * signed form request on a background thread, parses the reply into listMessage, then posts a task
 * to the main thread that fills the adapter, sets msgType, broadcasts an unread count to the host
 * activity and sets loaded back to true. The volatile loaded flag is checked by pull-to-refresh
 * and by broadcast-triggered reloads, so they wait for the previous request to finish. A receiver
 * registered in onCreateView and unregistered in onDestroy reloads on broadcast, or clears the
 * list when logged out. Item clicks use msgType to choose between the work order screen and a
 * container screen.
 */
package com.weldero.msater.fragment.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.message.adapter.MessageArrayAdapter;
import com.weldero.msater.activity.WorkOrderActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.ListMessage;
import com.weldero.msater.bean.message.MessageOrder;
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

public class MsgFragment extends Fragment {
    private View rootView;
    private PullToRefreshListView refreshLayout;
    private ListView listView;
    private MessageArrayAdapter adapter;
    private AutoLinearLayout animationLayout;
    private ImageView animationImage;
    /**
     * Created and registered at most once per view creation, guarded by the null check in
     * onCreateView, and unregistered in onDestroy.
     */
    private MsgFragment.MsgReceiver msgReceiver;
    private AnimationDrawable animationDrawable;
    /**
     * Rebuilt on each load with only the current user's id, then read by the background thread
     * that posts it.
     */
    private Map<String, String> requestParams;
    /**
     * Result of the last successful parse; stays null until a reply with code "200" arrives, and
     * keeps its old value when a later reply carries another code. It is passed as is to
     * ContainerActivityO on item clicks.
     */
    private ListMessage listMessage;
    /**
     * Written from background and main-thread tasks and read from the UI and the receiver's
     * background thread, hence volatile; false means a request is still in flight.
     */
    private volatile boolean loaded;
    private ApiClient httpRequester = new ApiClient();
    /**
     * 0 when the adapter holds only the feedback row, 1 when it holds the order row followed by
     * the feedback row; the click listener uses it to locate the feedback row.
     */
    private int msgType;

    /**
     * Clears loaded before starting, so overlapping refresh or broadcast requests are turned away
     * until one of the completion paths sets it again.
     */
    private void loadMessages() {
        loaded = false;
        requestParams = new HashMap<String, String>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A single timestamp read feeds both the signature input and the timestamp query
                // parameter, so the two always carry the same value.
                final long t = System.currentTimeMillis();
                String json = httpRequester.postForm(
                        requestParams,
                        "UTF-8",
                        Api.orderListMessageUrl + SignUtils.sign("orderlistmessage" + t + "SIGN_SALT") + "&timestamp=" + t);
                Runnable task;
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getString("code").equals("200")) {
                        listMessage = new ListMessage();
                        List<MessageOrder> orders = new ArrayList<>();
                        JSONArray array = object.getJSONArray("data");
                        // The last three entries of "data" carry the summary fields; the others are orders.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // Example with a data array of length 5: indices 0 and 1 become
                            // orders, index 2 gives count, viewchat and viewtime, index 3 gives
                            // lastname and index 4 gives lastcontent. With length 2, index 0 gives
                            // lastname, index 1 gives lastcontent, and no orders or count are set.
                            if (i + 3 == array.length()) {
                                listMessage.setCount(item.getString("count"));
                                listMessage.setViewchat(item.getString("viewchat"));
                                listMessage.setViewtime(item.getString("viewtime"));
                            } else if (i + 2 == array.length()) {
                                listMessage.setLastname(item.getString("lastname"));
                            } else if (i + 1 == array.length()) {
                                listMessage.setLastcontent(item.getString("lastcontent"));
                            } else {
                                MessageOrder order = new MessageOrder();
                                order.setId(item.getString("id"));
                                order.setType(item.getString("type"));
                                order.setName(item.getString("name"));
                                order.setContent(item.getString("content"));
                                order.setIsView(item.getString("is_view"));
                                order.setCreatetime(item.getString("createtime"));
                                order.setUpdatetime(item.getString("updatetime"));
                                order.setSorderId(item.getString("sorder_id"));
                                // A missing "info" object throws outside the inner try, so it ends
                                // the whole parse in the outer catch rather than skipping just
                                // this order.
                                JSONObject itemInfo = item.getJSONObject("info");
                                order.setCount(item.getString("count"));
                                // If any info field is missing, the setters after it are skipped,
                                // but the order is still added with the fields already filled.
                                try {
                                    order.setTitle(itemInfo.getString("title"));
                                    order.setLink(itemInfo.getString("link"));
                                    order.setImgThumb(itemInfo.getString("img_thumb"));
                                    order.setProvince(itemInfo.getString("province"));
                                    order.setRegionCode(itemInfo.getString("area"));
                                    order.setDefaultAddress(itemInfo.getString("address"));
                                    order.setOrderNo(itemInfo.getString("order_no"));
                                    order.setTotalPrice(itemInfo.getString("total_price"));
                                    order.setStatus(itemInfo.getString("status"));
                                    order.setOrderType(itemInfo.getString("order_type"));
                                    order.setCancelCause(itemInfo.getString("cancel_cause"));
                                    order.setCancelResult(itemInfo.getString("cancel_result"));
                                    order.setViewstatus(itemInfo.getString("viewstatus"));
                                } catch (JSONException e) {
                                }
                                orders.add(order);
                            }
                        }
                        listMessage.setMessageOrders(orders);
                        task = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent;
                                // No orders means a single feedback row; the broadcast count is
                                // then only the feedback count from viewchat.
                                if (listMessage.getMessageOrders().size() == 0) {
                                    animationLayout.setVisibility(View.INVISIBLE);
                                    msgType = 0;
                                    adapter.setData(
                                            new int[]{R.mipmap.msg_customer},
                                            new String[]{"反馈消息查看"},
                                            new String[]{""},
                                            new String[]{"点击查看更多消息"},
                                            new String[]{listMessage.getViewchat()});
                                    intent = new Intent();
                                    intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                                    intent.putExtra("count", listMessage.getViewchat());
                                } else {
                                    animationLayout.setVisibility(View.INVISIBLE);
                                    msgType = 1;
                                    // The order row shows the first order's updatetime as its time
                                    // and lastcontent as its text, with count as its badge; the
                                    // feedback row follows it.
                                    adapter.setData(
                                            new int[]{R.mipmap.msg_order, R.mipmap.msg_customer},
                                            new String[]{"订单消息提醒", "反馈消息查看"},
                                            new String[]{listMessage.getMessageOrders().get(0).getUpdatetime(), ""},
                                            new String[]{listMessage.getLastcontent(), "点击查看更多消息"},
                                            new String[]{listMessage.getCount(), listMessage.getViewchat()});
                                    intent = new Intent();
                                    intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                                    // The broadcast count is the sum of both badges, e.g. count
                                    // "3" and viewchat "2" send "5".
                                    intent.putExtra("count", (Integer.parseInt(listMessage.getCount()) + Integer.parseInt(listMessage.getViewchat())) + "");
                                }
                                // Both branches tag the broadcast with type "1"; the send is
                                // skipped once the fragment is detached and getActivity returns
                                // null.
                                intent.putExtra("type", "1");
                                if (getActivity() != null)
                                    getActivity().sendBroadcast(intent);
                                finishRefresh();
                                loaded = true;
                            }
                        };
                    } else {
                        // A reply whose code is not "200" falls back to the single feedback row,
                        // reusing viewchat from the previous successful load, or "0" when none has
                        // happened.
                        task = new Runnable() {
                            @Override
                            public void run() {
                                animationLayout.setVisibility(View.INVISIBLE);
                                msgType = 0;
                                adapter.setData(
                                        new int[]{R.mipmap.msg_customer},
                                        new String[]{"反馈消息查看"},
                                        new String[]{""},
                                        new String[]{"点击查看更多消息"},
                                        new String[]{listMessage == null ? "0" : listMessage.getViewchat()});
                                Intent intent = new Intent();
                                intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                                intent.putExtra("count", listMessage == null ? "" : listMessage.getViewchat());
                                intent.putExtra("type", "1");
                                // Without an earlier successful load there is no count to report,
                                // so no broadcast is sent.
                                if (listMessage != null && getActivity() != null)
                                    getActivity().sendBroadcast(intent);
                                loaded = true;
                            }
                        };
                    }
                    // The task touches views, so it is posted to the main thread. The
                    // finishRefresh line below runs at once on this background thread; loaded
                    // becomes true only when the posted task has run.
                    ThreadUtil.runOnMainThread(task);
                    finishRefresh();
                } catch (JSONException e) {
                    // Reached on any JSONException from the reply or a required field; the rows
                    // from the previous load remain, and the empty-state animation appears only if
                    // the adapter has no rows.
                    showEmptyState();
                    finishRefresh();
                    loaded = true;
                }
            }
        });
    }

    /**
     * Posted to the main thread because the catch path that calls it runs on the background
     * thread.
     */
    private void showEmptyState() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    animationLayout.setVisibility(View.VISIBLE);
                } else {
                    animationLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initView() {
        refreshLayout = (PullToRefreshListView) rootView.findViewById(R.id.msg_refresh);
        finishRefresh();
        listView = refreshLayout.getRefreshableView();
        listView.setDivider(null);
        // Starts with no rows; loadMessages fills it through setData once a reply is parsed.
        adapter = new MessageArrayAdapter(
                new int[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{});
        listView.setAdapter(adapter);
        animationLayout = (AutoLinearLayout) rootView.findViewById(R.id.msg_animation);
        animationImage = (ImageView) rootView.findViewById(R.id.msg_animation_image);
        animationDrawable = (AnimationDrawable) animationImage.getBackground();
        // Started through post so the frame animation begins after the image view has been
        // attached and laid out.
        animationImage.post(new Runnable() {
            @Override
            public void run() {
                animationDrawable.start();
            }
        });
    }

    private void initListener() {
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The checks run in order: login, then network, then loaded; each failing case
                // ends the spinner, so the pull gesture never stays stuck.
                if (BaseApplication.loggedIn) {
                    if (BaseApplication.networkConnected) {
                        if (loaded) {
                            animationLayout.setVisibility(View.INVISIBLE);
                            loadMessages();
                        } else {
                            finishRefresh();
                        }
                    } else {
                        finishRefresh();
                        ToastUtils.showToast(getActivity(), "请检查网络连接");
                    }
                } else {
                    finishRefresh();
                    ToastUtils.showToast(getActivity(), "请先登入");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Per msgType, position 1 with one row, or position 2 with two rows, opens
                // WorkOrderActivity after the network and login checks; the checks return early,
                // so nothing else is started.
                if (position == 1 && msgType == 0) {
                    if (!BaseApplication.networkConnected) {
                        ToastUtils.showToast(getActivity(), "请检查网络连接");
                        return;
                    }
                    if (!BaseApplication.loggedIn) {
                        ToastUtils.showToast(getActivity(), "请先登入");
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        return;
                    }
                    intent = new Intent(getActivity(), WorkOrderActivity.class);
                } else if (position == 2 && msgType == 1) {
                    if (!BaseApplication.networkConnected) {
                        ToastUtils.showToast(getActivity(), "请检查网络连接");
                        return;
                    }
                    if (!BaseApplication.loggedIn) {
                        ToastUtils.showToast(getActivity(), "请先登入");
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        return;
                    }
                    intent = new Intent(getActivity(), WorkOrderActivity.class);
                } else {
                    intent = new Intent(getActivity(), ContainerActivityO.class);
                    intent.putExtra("id", 223456);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("listMessage", listMessage);
                    intent.putExtras(bundle);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Posted to the main thread so both background and UI callers can end the refresh spinner.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initView();
        initListener();
        // Set before the initial load so the first request is allowed; later requests depend on
        // the completion paths in loadMessages.
        loaded = true;
        if (msgReceiver == null) {
            msgReceiver = new MsgFragment.MsgReceiver();
            IntentFilter filter = new IntentFilter();
            // Other components trigger a reload or a logged-out clear by broadcasting this action.
            filter.addAction("com.weldero.msater.receiver.MsgReceiver");
            getActivity().registerReceiver(msgReceiver, filter);
        }
        if (BaseApplication.networkConnected) {
            if (BaseApplication.loggedIn) {
                if (loaded) {
                    // Shows the spinner for the first load; finishRefresh in loadMessages hides it
                    // again.
                    refreshLayout.setRefreshing(true);
                    loadMessages();
                }
            } else {
                // Logged out or offline, the view opens on the empty-state animation with no
                // request made.
                animationLayout.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showToast(getActivity(), "请检查网络连接");
            animationLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView; the drawable is stopped so the frame
        // animation does not keep running after the fragment is gone.
        if (msgReceiver != null)
            getActivity().unregisterReceiver(msgReceiver);
        if (animationDrawable != null)
            animationDrawable.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume report page visibility to the stats service as a matched pair.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts received while offline are ignored, leaving the current rows and loaded
            // flag as they are.
            if (BaseApplication.networkConnected) {
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseApplication.loggedIn) {
                            // A broadcast arriving mid-request is dropped rather than queued,
                            // since loaded is false until the running load completes.
                            if (loaded) {
                                loadMessages();
                            }
                        } else {
                            // logged out: the last member's rows go, on the main thread that owns the views
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setData(new int[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{});
                                    animationLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
