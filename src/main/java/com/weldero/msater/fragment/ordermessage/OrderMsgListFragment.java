/*
 * Shows a paged list of order messages with pull-to-refresh in both directions. The initial rows
 * come from the host activity's intent, and nothing is fetched until the user pulls. loadData
 * posts a signed request on a background thread, parses the reply into the shared listMessage, and
 * hands it to the adapter on the main thread. Tapping a row opens ContainerActivityT for that
 * order and then calls markAsRead. A long press offers a dialog that calls deleteMessage. The
 * fields page and listMessage are read and written from both background tasks and main-thread
 * callbacks.
 */
package com.weldero.msater.fragment.ordermessage;

import android.content.DialogInterface;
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
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.ListMessage;
import com.weldero.msater.bean.message.MessageOrder;
import com.weldero.msater.dialog.DeleteMessageDialog;
import com.weldero.msater.message.adapter.MessageListAdapter;
import com.weldero.msater.utils.ToastUtil;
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

public class OrderMsgListFragment extends Fragment
{
    private View rootView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private MessageListAdapter adapter;
    /**
     * Holds the message rows plus the summary fields. loadData replaces its row list, and the
     * click handlers index into that same list.
     */
    private ListMessage listMessage;
    /**
     * The 1-based number of the last requested page. Pull-down resets it to 1 and pull-up advances
     * it. A failed load of a later page steps it back, so the next pull-up asks for the same page
     * again.
     */
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_order_msg_list, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        // When the extra is absent, an empty ListMessage with an empty row list is used, so the
        // adapter and the click handlers never index into a null list.
        listMessage = (ListMessage) getActivity().getIntent().getSerializableExtra("listMessage");
        if (listMessage == null)
        {
            listMessage = new ListMessage();
            listMessage.setMessageOrders(new ArrayList<>());
        }
        // The adapter is built on the same listMessage object that loadData, markAsRead and the
        // click handlers later use.
        adapter = new MessageListAdapter(listMessage);

        listView.setAdapter(adapter);

        return rootView;
    }

    private void initViews()
    {
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.order_msg_listview);
        // BOTH enables the pull-down and pull-up gestures, which bindListeners maps to reloading
        // page 1 and to fetching the next page.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = refreshListView.getRefreshableView();
        listView.setDivider(null);
    }

    /**
     * Tells the server the messages of the order at this index were read. The order is looked up
     * now, on the calling thread, so a later replacement of the row list does not change which
     * object gets its count cleared. A reply that does not parse, or lacks a code, is dropped
     * without any message.
     */
    private void markAsRead(final int position)
    {
        final Map<String, String> params = new HashMap<>();
        final MessageOrder order = listMessage.getMessageOrders().get(position);
        params.put("sorder_id", order.getSorderId());
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                long timeStamp = System.currentTimeMillis();
                // The signature covers the action name and the timestamp that is also appended as
                // a query parameter, so both must come from this single timeStamp value.
                String text = Api.postForm(params, "UTF-8", Api.updateMessageUrl + SignUtils.sign("updatemessage" + timeStamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timeStamp);
                try
                {
                    JSONObject loginObject = new JSONObject(text);
                    // Only the string code "200" counts as success; any other code leaves the row
                    // untouched and sends no broadcast.
                    if (loginObject.getString("code").equals("200"))
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.MsgReceiver");
                        getActivity().sendBroadcast(intent);

                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs on the main thread because the adapter is updated. The
                                // order is the one captured when the row was tapped.
                                order.setCount("0");
                                adapter.setList(listMessage);
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                }
            }
        });
    }

    /**
     * Takes the MessageOrder object rather than a position, so the adapter removes that exact
     * object even if the rows have shifted since the dialog opened. On success it removes the row,
     * shows a success toast and broadcasts the same action as markAsRead. A non-200 code or an
     * unparsable reply shows a failure toast instead.
     */
    private void deleteMessage(final MessageOrder order)
    {
        final Map<String, String> params = new HashMap<>();
        params.put("sorder_id", order.getSorderId());
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                long timeStamp = System.currentTimeMillis();
                String text = Api.postForm(params, "UTF-8", Api.deleteMessageUrl + SignUtils.sign("deletemessage" + timeStamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timeStamp);
                try
                {
                    JSONObject loginObject = new JSONObject(text);
                    if (loginObject.getString("code").equals("200"))
                    {
                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.removeOrder(order);
                            }
                        });

                        ToastUtil.show(getActivity(), "删除成功");
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.MsgReceiver");
                        getActivity().sendBroadcast(intent);
                    }
                    else
                    {
                        ToastUtil.show(getActivity(), "删除失败");
                    }
                }
                catch (JSONException e)
                {
                    ToastUtil.show(getActivity(), "删除失败");
                }
            }
        });
    }

    /**
     * Each refresh direction moves to a background thread before it checks connectivity and
     * changes page. It then calls loadData, which posts its request to another background task.
     */
    private void bindListeners()
    {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                ThreadUtil.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (BaseApplication.networkConnected)
                        {
                            // Resetting to 1 makes loadData start a new row list instead of
                            // appending to the current one.
                            page = 1;
                            loadData();
                        }
                        else
                        {
                            // Without a connection the refresh animation is still ended, since no
                            // load will run to end it.
                            stopRefresh();
                            ToastUtil.show(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                ThreadUtil.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (BaseApplication.networkConnected)
                        {
                            // Advanced before the request; loadData rolls it back if that page
                            // fails.
                            page++;
                            loadData();
                        }
                        else
                        {
                            stopRefresh();
                            ToastUtil.show(getActivity(), "请检查网络连接");
                        }
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Row position i is read as message index i - 1, so tapping the first message row
                // (position 1) opens index 0. Only the fixed id extra 223456 and the order id are
                // passed to ContainerActivityT.
                Intent intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", 223456);
                intent.putExtra("order_id", listMessage.getMessageOrders().get(i - 1).getSorderId());
                OrderMsgListFragment.this.startActivity(intent);
                // Marking the row as read runs after the detail screen is started and uses the
                // same i - 1 index.
                markAsRead(i - 1);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l)
            {
                // The order is looked up only when the dialog action is clicked, using the same i
                // - 1 offset as the tap handler.
                DeleteMessageDialog dialog = new DeleteMessageDialog.Builder(getActivity()).setMessage("删除", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        dialogInterface.cancel();
                        deleteMessage(listMessage.getMessageOrders().get(i - 1));
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Returning true consumes the long press, so Android does not also deliver the
                // item click that would open the detail screen.
                return true;
            }
        });
    }

    /**
     * Fetches the current page for the current user and merges it into listMessage. Page 1 starts
     * a new row list; any later page appends to the existing one, so after pulls for pages 1 and 2
     * the list holds both pages in order. The summary fields are overwritten by each successful
     * response. The adapter refresh and stopRefresh are posted to the main thread.
     */
    private void loadData()
    {
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        // page is read here, before the background task starts, so the request carries the value
        // set just before the call.
        params.put("page", "" + page);
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                long timeStamp = System.currentTimeMillis();
                String text = Api.postForm(params, "UTF-8", Api.orderListMessageUrl + SignUtils.sign("orderlistmessage" + timeStamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timeStamp);
                try
                {
                    JSONObject loginObject = new JSONObject(text);
                    if (loginObject.getString("code").equals("200"))
                    {
                        List<MessageOrder> messageOrders;
                        if (page == 1)
                        {
                            messageOrders = new ArrayList<>();
                        }
                        else
                        {
                            messageOrders = listMessage.getMessageOrders();
                        }

                        // For example, an array of length 5 gives rows from entries 0 and 1. Entry
                        // 2 supplies count, viewchat and viewtime, entry 3 supplies lastname, and
                        // entry 4 supplies lastcontent.
                        JSONArray dataArray = loginObject.getJSONArray("data");
                        // The last three entries carry the list summary, all others are messages
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject cartListObject = dataArray.getJSONObject(i);
                            if (i + 3 == dataArray.length())
                            {
                                listMessage.setCount(cartListObject.getString("count"));
                                listMessage.setViewchat(cartListObject.getString("viewchat"));
                                listMessage.setViewtime(cartListObject.getString("viewtime"));
                            }
                            else if (i + 2 == dataArray.length())
                            {
                                listMessage.setLastname(cartListObject.getString("lastname"));
                            }
                            else if (i + 1 == dataArray.length())
                            {
                                listMessage.setLastcontent(cartListObject.getString("lastcontent"));
                            }
                            else
                            {
                                MessageOrder order = new MessageOrder();
                                order.setId(cartListObject.getString("id"));
                                order.setType(cartListObject.getString("type"));
                                order.setName(cartListObject.getString("name"));
                                order.setContent(cartListObject.getString("content"));
                                order.setIsView(cartListObject.getString("is_view"));
                                order.setCreatetime(cartListObject.getString("createtime"));
                                order.setUpdatetime(cartListObject.getString("updatetime"));
                                order.setSorderId(cartListObject.getString("sorder_id"));

                                // A missing info object throws past the inner try and ends the
                                // whole load in the outer catch. The row's count is read from the
                                // entry itself, not from info.
                                JSONObject infoObject = cartListObject.getJSONObject("info");
                                order.setCount(cartListObject.getString("count"));
                                // The first missing info field stops the remaining info setters.
                                // The order is still added with whatever fields were set before
                                // it.
                                try
                                {
                                    order.setTitle(infoObject.getString("title"));
                                    order.setLink(infoObject.getString("link"));
                                    order.setImgThumb(infoObject.getString("img_thumb"));
                                    order.setProvince(infoObject.getString("province"));
                                    order.setDefaultAddress(infoObject.getString("address"));
                                    order.setRegionCode(infoObject.getString("area"));
                                    order.setOrderNo(infoObject.getString("order_no"));
                                    order.setTotalPrice(infoObject.getString("total_price"));
                                    order.setStatus(infoObject.getString("status"));
                                    order.setOrderType(infoObject.getString("order_type"));
                                    order.setCancelCause(infoObject.getString("cancel_cause"));
                                    order.setCancelResult(infoObject.getString("cancel_result"));
                                    order.setViewstatus(infoObject.getString("viewstatus"));
                                }
                                catch (JSONException e)
                                {
                                }

                                messageOrders.add(order);
                            }
                        }

                        // Exactly three entries means the page held only the summary and no
                        // message rows, so the user is told there is nothing more. The row list is
                        // still stored, which for page 1 leaves it empty.
                        if (dataArray.length() == 3)
                        {
                            ToastUtil.show(getActivity(), "暂无更多信息");
                        }

                        listMessage.setMessageOrders(messageOrders);
                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.setList(listMessage);
                                stopRefresh();
                            }
                        });
                    }
                    else
                    {
                        // A non-200 reply on a later page undoes the pull-up increment; page 1
                        // stays at 1.
                        if (page > 1)
                        {
                            page--;
                        }
                        stopRefresh();
                        ToastUtil.show(getActivity(), "暂无更多信息");
                    }
                }
                catch (JSONException e)
                {
                    // The same rollback as for a non-200 code, with a different failure toast.
                    if (page > 1)
                    {
                        page--;
                    }
                    stopRefresh();
                    ToastUtil.show(getActivity(), "获取信息失败");
                }
            }
        });
    }

    /**
     * Ends the pull-to-refresh animation. It is posted to the main thread because loadData and the
     * refresh listeners call it from background tasks.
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
