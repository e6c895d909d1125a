/*
 * Shows the notifications for one order, whose id comes from the activity intent extra "order_id".
 * Messages load once when the view is created, if the device is connected and an id is present,
 * and again on each pull-to-refresh. loadMessages shows a loading dialog and posts a signed
 * request on a background thread. It builds a fresh list of MessageOrder entries and hands it to
 * the adapter on the main thread. Dismissing the dialog and ending the refresh are also posted to
 * the main thread.
 */
package com.weldero.msater.fragment.ordermessage;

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
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.MessageOrder;
import com.weldero.msater.message.adapter.OrderMessageAdapter;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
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

public class OrderMsgTipFragment extends Fragment
{
    private View rootView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    /**
     * Replaced by a new list on each successful load; the adapter sees the new list only through
     * setOrders.
     */
    private List<MessageOrder> messages;
    private OrderMessageAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Rebuilt by every loadMessages call before its background task reads it.
     */
    private Map<String, String> params;
    /**
     * Stays null when the intent has no "order_id", and then no request is ever made.
     */
    private String orderId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_order_msg_tip, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();
        loadingDialog = new LoadingDialog(getActivity(), "获取通知消息...");
        loadingDialog.setCanceledOnTouchOutside(false);

        // With no connection only a toast is shown. With a connection but no order id, nothing is
        // loaded and the list stays empty.
        orderId = getActivity().getIntent().getStringExtra("order_id");
        if (BaseApplication.networkConnected)
        {
            if (orderId != null)
            {
                loadMessages();
            }
        }
        else
        {
            ToastUtil.showDirect(getActivity(), "请检查网络连接");
        }

        return rootView;
    }

    /**
     * Requests the messages of orderId for the current user. A 200 reply is parsed entry by entry
     * into a new messages list. Any other code, or a reply that does not parse, closes the dialog,
     * stops the refresh and shows a failure toast. The loading dialog is shown on the calling
     * thread, which is the main thread in both call sites.
     */
    private void loadMessages()
    {
        loadingDialog.show();
        params = new HashMap<>();
        params.put("type_id", "1");
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("sorder_id", orderId);
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                long timeStamp = System.currentTimeMillis();
                String text = Api.postForm(params, "UTF-8", Api.getMessageUrl + SignUtils.sign("getmessage" + timeStamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timeStamp);
                try
                {
                    JSONObject loginObject = new JSONObject(text);
                    if (loginObject.getString("code").equals("200"))
                    {
                        messages = new ArrayList<>();

                        JSONArray dataArray = loginObject.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject cartListObject = dataArray.getJSONObject(i);
                            MessageOrder order = new MessageOrder();
                            order.setId(cartListObject.getString("id"));
                            order.setType(cartListObject.getString("type"));
                            order.setName(cartListObject.getString("name"));
                            order.setContent(cartListObject.getString("content"));
                            order.setIsView(cartListObject.getString("is_view"));
                            order.setCreatetime(cartListObject.getString("createtime"));
                            order.setUpdatetime(cartListObject.getString("updatetime"));
                            order.setSorderId(cartListObject.getString("sorder_id"));

                            // A missing info object throws outside the inner try, so the outer
                            // catch ends the whole load, including any entries already parsed.
                            JSONObject infoObject = cartListObject.getJSONObject("info");
                            // An order is added only when every info field is present. Otherwise
                            // it is skipped with a toast, so three entries with one incomplete
                            // info give two rows and one toast.
                            try
                            {
                                order.setProvince(infoObject.getString("province"));
                                order.setRegionCode(infoObject.getString("area"));
                                order.setDefaultAddress(infoObject.getString("address"));
                                order.setTitle(infoObject.getString("title"));
                                order.setLink(infoObject.getString("link"));
                                order.setImgThumb(infoObject.getString("img_thumb"));
                                order.setOrderNo(infoObject.getString("order_no"));
                                order.setTotalPrice(infoObject.getString("total_price"));
                                order.setStatus(infoObject.getString("status"));
                                order.setOrderType(infoObject.getString("order_type"));
                                order.setCancelCause(infoObject.getString("cancel_cause"));
                                order.setCancelResult(infoObject.getString("cancel_result"));
                                order.setViewstatus(infoObject.getString("viewstatus"));

                                messages.add(order);
                            }
                            catch (JSONException e)
                            {
                                ToastUtil.show(getActivity(), "该订单信息已被删除");
                            }
                        }

                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty result leaves the adapter on its previous orders, so
                                // the rows from an earlier load stay visible.
                                if (messages.size() != 0)
                                {
                                    adapter.setOrders(messages);
                                }
                            }
                        });

                        dismissDialog();
                        stopRefresh();
                    }
                    else
                    {
                        dismissDialog();
                        stopRefresh();
                        ToastUtil.show(getActivity(), "获取信息失败");
                    }
                }
                catch (JSONException e)
                {
                    dismissDialog();
                    stopRefresh();
                    ToastUtil.show(getActivity(), "获取信息失败");
                }
            }
        });
    }

    private void initViews()
    {
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.order_msg_tip_refresh);
        listView = refreshListView.getRefreshableView();
        listView.setDivider(null);

        // Starts with an empty list so the adapter has data before the first load finishes.
        messages = new ArrayList<>();
        adapter = new OrderMessageAdapter(messages);
        listView.setAdapter(adapter);
    }

    private void bindListeners()
    {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Without an order id a refresh only ends the animation, so the list cannot get
                // stuck in the refreshing state.
                if (orderId != null)
                {
                    loadMessages();
                }
                else
                {
                    stopRefresh();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {

            }
        });
    }

    /**
     * Posted to the main thread because loadMessages calls it from its background task.
     */
    private void dismissDialog()
    {
        ThreadUtil.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Ends the pull-to-refresh animation on the main thread; it is called after every load
     * outcome.
     */
    private void stopRefresh()
    {
        ThreadUtil.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // The null check covers destruction before onCreateView created the dialog. Otherwise a
        // dialog still showing is closed along with the fragment.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // StatService tracking is paused and resumed together with the fragment.
        StatService.onPause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }
}
