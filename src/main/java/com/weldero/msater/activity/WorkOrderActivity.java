/*
 * Runs a chat-style feedback screen: a pull-to-refresh list of WorkOrderMessage items filled by
 * signed form POSTs, plus an input box that sends the user's feedback. onCreate wires the views
 * and listeners, registers a broadcast receiver, seeds the adapter from BaseApplication.messages
 * when it is set, then loads page 1 if the user is online and logged in. Each pull loads the next
 * page number and places it above the current items, while a broadcast resets the list to page 1.
 * The idle flag is shared by every path that starts a request: each request clears it, its
 * background task sets it back, and no path starts a new request while it is false. The page,
 * params, messages and loadedCount fields are shared between the background tasks and the
 * main-thread runnables they post.
 */
package com.weldero.msater.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.WorkOrderAdapter;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.WorkOrderMessage;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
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

/**
 * The adapter calls back into this activity through onMessageSent, which scrolls the list to its
 * end.
 */
public class WorkOrderActivity extends Activity implements WorkOrderAdapter.MessageSentListener {

    private AutoLinearLayout backLayout;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private EditText contentInput;
    private TextView sureButton;

    /**
     * True when no request is running. It is set in onCreate, cleared when sendFeedback or
     * loadMessages starts, and set again on the background thread at the end of their tasks.
     */
    private boolean idle;
    private ApiClient httpClient;
    /**
     * Page number sent with the next load. Page 1 replaces the list, and higher pages are put
     * above the items already shown.
     */
    private int page = 1;
    /**
     * Each request builds a new map here and its background task reads it. The idle check keeps a
     * second request from replacing the map while a task still uses it.
     */
    private Map<String, String> params;
    private List<WorkOrderMessage> messages;
    /**
     * Adapter item count after the last successful load. It is used to keep the reading position
     * when an older page is prepended.
     */
    private int loadedCount = 0;
    private WorkOrderAdapter adapter;
    private String adminFace;
    private String adminName;
    /**
     * Running number stored as each sent message's count, starting at 1. sendFeedback uses it to
     * find that message again through updateMessageState.
     */
    private int feedbackCount = 0;
    private InputMethodManager inputMethodManager;
    private WorkOrderActivityMsgReceiver msgReceiver;

    /**
     * Must run after setContentView and before setListeners, which uses every view found here. The
     * inner ListView gets a fully transparent background (alpha 0) and no divider.
     */
    private void initViews() {
        backLayout = (AutoLinearLayout) findViewById(R.id.work_other_back);
        refreshList = (PullToRefreshListView) findViewById(R.id.work_order_refresh);
        listView = refreshList.getRefreshableView();
        listView.setBackgroundColor(0x00FFFFFF);
        listView.setDivider(null);
        contentInput = (EditText) findViewById(R.id.work_order_content);
        contentInput.addTextChangedListener(contentWatcher);
        sureButton = (TextView) findViewById(R.id.work_order_sure);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each branch ends either in loadMessages or in finishRefresh, so the refresh indicator is
        // stopped. Offline, a toast is shown as well; while a request is running, the pull just
        // ends.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (BaseApplication.networkConnected) {
                    if (idle) {
                        // The page number advances before the request and is rolled back if
                        // the request fails.
                        page++;
                        loadMessages();
                    } else {
                        finishRefresh();
                    }
                } else {
                    finishRefresh();
                    ToastUtils.show(WorkOrderActivity.this, "请检查网络连接");
                }
            }
        });
        // Hides the keyboard on any touch of the list. Returning false leaves the event to the
        // list, so scrolling and item clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Sending is optimistic: the message is added with status 1 before the request and the box
        // is cleared. sendFeedback later changes that status. Empty text is ignored without a
        // toast.
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.networkConnected) {
                    if (idle) {
                        String content = contentInput.getText().toString();
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        WorkOrderMessage message = new WorkOrderMessage();
                        message.setType("1");
                        message.setContent(content);
                        // Time is kept as whole seconds in a string, so 12345678 ms becomes
                        // "12345".
                        message.setCreatetime(System.currentTimeMillis() / 1000 + "");
                        message.setStatus("1");
                        feedbackCount++;
                        message.setCount(feedbackCount + "");
                        adapter.addMessage(message);
                        // Scrolls to the end so the new message is visible.
                        listView.setSelection(adapter.getCount());
                        contentInput.setText("");
                        sendFeedback(message);
                    } else {
                        ToastUtils.show(WorkOrderActivity.this, "当前网络暂不可用");
                    }
                } else {
                    ToastUtils.show(WorkOrderActivity.this, "请检查网络连接");
                }
            }
        });
        // Only system notices (type 3) named as one of the two complaint reminders open
        // ContainerActivityO, with the complaints layout id as the "id" extra. Any other tap does
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is one more than the adapter index, so position 1 maps to item
                // 0.
                WorkOrderMessage message = (WorkOrderMessage) adapter.getItem(position - 1);
                if (message.getType().equals("3")) {
                    if (message.getName().equals("客户撤销投诉提醒") || message.getName().equals("客户投诉提醒")) {
                        Intent intent = new Intent(WorkOrderActivity.this, ContainerActivityO.class);
                        intent.putExtra("id", R.id.mine_complaints_layout);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Posts the user id and content to the add-chat URL on a background thread, then hands one
     * runnable to the main thread. On code 200 the message's state becomes 3 and a fixed type-2
     * reply is appended. On any other code, or on a reply that is not valid JSON, the state
     * becomes 2.
     */
    private void sendFeedback(final WorkOrderMessage message) {
        idle = false;
        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("content", message.getContent());
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                Runnable temp;
                long millis = System.currentTimeMillis();
                // The signature and the timestamp query value are both built from the same millis.
                // The signature covers the action name, that millis and a fixed suffix.
                String postResult = httpClient.postForm(params, "UTF-8", Api.addPushChatUrl + SignUtils.sign("addpushchat" + millis + "<sign-salt>") + "&timestamp=" + millis);
                try {
                    JSONObject postObject = new JSONObject(postResult);
                    // org.json's getString turns a numeric 200 into "200" as well. A missing code
                    // throws and falls into the failure branch.
                    if (postObject.getString("code").equals("200")) {
                        temp = new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateMessageState(message.getCount(), "3");
                                WorkOrderMessage temp = new WorkOrderMessage();
                                temp.setType("2");
                                temp.setContent("亲，您的反馈我们已经收到，我们的客服人员会在1-3日内做出答复，请持续关注！如未能及时回复，请添加QQ群：123456789。");
                                temp.setCreatetime(System.currentTimeMillis() / 1000 + "");
                                adapter.addMessage(temp);
                                listView.setSelection(adapter.getCount());
                            }
                        };
                    } else {
                        temp = new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateMessageState(message.getCount(), "2");
                            }
                        };
                    }
                } catch (JSONException e) {
                    temp = new Runnable() {
                        @Override
                        public void run() {
                            adapter.updateMessageState(message.getCount(), "2");
                        }
                    };
                }
                // Exactly one of the three runnables is picked and run on the main thread, because
                // it changes the adapter and the list.
                ThreadUtil.runOnMainThread(temp);
                // This runs right after posting, so idle can be true again before the posted
                // runnable has run.
                idle = true;
            }
        });
    }

    /**
     * Posts the user id, the page and is_view=1 to the new-chat URL, and parses data.chat into a
     * fresh list. It then reads the admin face and name from data.author.admin and gives
     * everything to the adapter on the main thread.
     */
    private void loadMessages() {
        idle = false;
        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("page", page + "");
        params.put("is_view", "1");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long millis = System.currentTimeMillis();
                String getResult = httpClient.postForm(params, "UTF-8", Api.newPushChatUrl + SignUtils.sign("getnewpushchat" + millis + "<sign-salt>") + "&timestamp=" + millis);
                try {
                    JSONObject resultObject = new JSONObject(getResult);
                    if (resultObject.getString("code").equals("200")) {
                        messages = new ArrayList<WorkOrderMessage>();
                        JSONObject temp = resultObject.getJSONObject("data");
                        JSONArray chatArray = temp.getJSONArray("chat");
                        // The chat array is walked from last to first, so an array [A, B, C]
                        // becomes the list C, B, A.
                        for (int i = chatArray.length() - 1; i >= 0; i--) {
                            JSONObject temp1 = chatArray.getJSONObject(i);
                            WorkOrderMessage message = new WorkOrderMessage();
                            message.setType(temp1.getString("type"));
                            // A user entry carries its reply as a nested chat object, so it yields
                            // two items: the user's text, then the reply with its own type. Three
                            // type-1 entries therefore give six items.
                            if (temp1.getString("type").equals("1")) {
                                //用户
                                message.setContent(temp1.getString("content"));
                                message.setCreatetime(temp1.getString("createtime"));
                                messages.add(message);
                                JSONObject temp2 = temp1.getJSONObject("chat");
                                message = new WorkOrderMessage();
                                message.setType(temp2.getString("type"));
                                message.setContent(temp2.getString("content"));
                                message.setCreatetime(temp2.getString("createtime"));
                                messages.add(message);
                            } else if (temp1.getString("type").equals("2")) {
                                //管理员
                                message.setContent(temp1.getString("content"));
                                // An admin message with exactly this greeting text is kept without
                                // a createtime; every other admin message keeps its own.
                                if (!temp1.getString("content").equals("亲，您的反馈是我们前进的动力:)")) {
                                    message.setCreatetime(temp1.getString("createtime"));
                                }
                                messages.add(message);
                            } else if (temp1.getString("type").equals("3")) {
                                //系统消息
                                message.setName(temp1.getString("name"));
                                message.setContent(temp1.getString("content"));
                                message.setCreatetime(temp1.getString("createtime"));
                                // Order and client fields are read only for notices other than the
                                // two PK reminders. If orderinfo, orderdetail or one of their
                                // fields is missing, the JSONException is swallowed and the
                                // message is still added with whatever was set before the error.
                                try {
                                    if (!(temp1.getString("name").equals("PK成功提醒") || temp1.getString("name").equals("PK失败提醒"))) {
                                        message.setOrderNum(temp1.getJSONObject("orderinfo").getString("order_no"));
                                        message.setTotalPrice(temp1.getJSONObject("orderinfo").getString("total_price"));
                                        message.setKehuPhone(temp1.getJSONObject("orderdetail").getString("mobile"));
                                    }
                                } catch (JSONException e) {
                                }
                                messages.add(message);
                            } else if (temp1.getString("type").equals("4")) {
                                // Type 4 maps title to name and stitle to content, and keeps only
                                // the first img_thumb file. An empty img_thumb array throws into
                                // the outer catch, so the page is not shown. Entries of any type
                                // other than 1 to 4 are dropped.
                                message.setName(temp1.getString("title"));
                                message.setContent(temp1.getString("stitle"));
                                JSONArray imgArray = temp1.getJSONArray("img_thumb");
                                message.setImage(imgArray.getJSONObject(0).getString("file"));
                                message.setCreatetime(temp1.getString("createtime"));
                                message.setUrl(temp1.getString("url"));
                                messages.add(message);

                            }
                        }
                        // data.author.admin is required; if it is missing, the outer catch handles
                        // it like a parse failure.
                        JSONObject authorObject = temp.getJSONObject("author");
                        JSONObject adminObject = authorObject.getJSONObject("admin");
                        adminFace = adminObject.getString("face");
                        adminName = adminObject.getString("name");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList.onRefreshComplete();
                                // Page 1 replaces the list and scrolls to the end; later pages are
                                // prepended.
                                if (page == 1) {
                                    adapter.setMessages(messages, adminFace, adminName);
                                    listView.setSelection(adapter.getCount());
                                } else {
                                    // The new, older page goes first and the current items follow.
                                    // With 10 new items and 20 shown, the list becomes 30 items,
                                    // and the old ones move to indexes 10 to 29.
                                    messages.addAll(adapter.getMessages());
                                    adapter.setMessages(messages, adminFace, adminName);
                                    // Selecting the new count minus the previous count keeps the
                                    // former first item in view: 30 - 20 = 10.
                                    listView.setSelection(adapter.getCount() - loadedCount);
                                }
                                // Stored so the next older page can compute its scroll position.
                                loadedCount = adapter.getCount();
                            }
                        });
                    } else {
                        // On a non-200 code the list keeps what it already had, the refresh
                        // ends and an older page's number is stepped back.
                        if (page > 1) {
                            page--;
                        }
                        finishRefresh();
                        ToastUtils.showOnUiThread(WorkOrderActivity.this, "网络请求失败");
                    }
                } catch (JSONException e) {
                    // A non-JSON reply or a missing required field is handled like a failed code:
                    // a toast, the page stepped back and the refresh stopped.
                    ToastUtils.showOnUiThread(WorkOrderActivity.this, "数据解析失败");
                    if (page > 1) {
                        page--;
                    }
                    finishRefresh();
                }
                idle = true;
            }
        });
    }

    /**
     * Posts onRefreshComplete to the main thread so that background tasks can call this directly.
     */
    private void finishRefresh() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshList.onRefreshComplete();
            }
        });
    }

    /**
     * Built when the activity object is created, so it is ready when initViews attaches it.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the EditText itself, not s, and switches the send button between the normal
            // and selected backgrounds as the box becomes empty or not.
            if (TextUtils.isEmpty(contentInput.getText().toString())) {
                sureButton.setBackgroundResource(R.drawable.work_order_sure_normal);
            } else {
                sureButton.setBackgroundResource(R.drawable.work_order_sure_select);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Called by the adapter; scrolls to the end of the list.
     */
    @Override
    public void onMessageSent(WorkOrderMessage message) {
        listView.setSelection(adapter.getCount());
    }

    /**
     * A broadcast reloads from page 1, but only when online and no request is running. It hears the
     * order broadcasts that the pushes and the network's return send: their notices come into the chat.
     */
    public class WorkOrderActivityMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseApplication.networkConnected) {
                if (idle) {
                    // Resetting to 1 makes the reply replace the list instead of being prepended.
                    page = 1;
                    loadMessages();
                }
            }
        }
    }

    /**
     * Order matters: the layout comes before initViews, listeners after the views, and idle,
     * httpClient and the adapter before loadMessages, whose callback uses the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order);
        AutoLayoutConifg.getInstance().useDeviceSize();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initViews();
        setListeners();
        idle = true;
        httpClient = new ApiClient();
        msgReceiver = new WorkOrderActivityMsgReceiver();
        // Registered here and unregistered in onDestroy, so broadcasts are heard for the
        // activity's whole life, even while it is paused.
        registerReceiver(msgReceiver, new IntentFilter("com.weldero.msater.receiver.OrderReceiver"));
        // The shared list is reused only when messages, deviceId and pushId are all set. Otherwise
        // the list starts empty, with a default face path and the name 小助手.
        if (BaseApplication.messages != null && BaseApplication.deviceId != null && BaseApplication.pushId != null) {
            messages = BaseApplication.messages;
            adapter = new WorkOrderAdapter(messages, BaseApplication.pushId, BaseApplication.deviceId, WorkOrderActivity.this, this);
            listView.setAdapter(adapter);
            listView.setSelection(adapter.getCount());
        } else {
            messages = new ArrayList<>();
            adapter = new WorkOrderAdapter(messages, "/Uploads/face/default_face.png", "小助手", WorkOrderActivity.this, this);
            listView.setAdapter(adapter);
        }
        // Only a logged-in user loads messages. Otherwise LoginActivity is started, and this
        // activity is not finished.
        if (BaseApplication.networkConnected) {
            if (BaseApplication.loggedIn) {
                if (idle) {
                    loadMessages();
                }
            } else {
                ToastUtils.show(WorkOrderActivity.this, "请先登入");
                startActivity(new Intent(WorkOrderActivity.this, LoginActivity.class));
            }
        } else {
            ToastUtils.show(WorkOrderActivity.this, "请检查网络连接");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    /**
     * Reports pause and resume to the statistics library so it can track page visits.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(WorkOrderActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(WorkOrderActivity.this);
    }

}
