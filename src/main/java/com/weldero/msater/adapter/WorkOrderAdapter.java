/*
 * Binds a list of WorkOrderMessage items to a chat-style list. Each row shows one of several
 * layouts, picked by the message's type string: the current user's own message ("1"), a reply from
 * the other party ("2"), an order-event card chosen by the message name ("3"), or a system notice
 * card ("4") that opens a web page when tapped. Callers supply messages through the constructor,
 * setMessages or addMessage, and updateMessageState moves one message to the end with a new
 * status. An own message with status "2" shows an error icon, and tapping it calls retrySend.
 * retrySend posts the content on a background thread; on a "200" code it marks matching messages
 * as status "3", appends an automatic reply and reports that reply through MessageSentListener.
 */
package com.weldero.msater.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.activity.WebViewActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.WorkOrderMessage;
import com.weldero.msater.utils.countdown.DateFormatUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.cardview.AutoCardView;
import com.weldero.msater.view.head.CircleImageView;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are recycled through ViewHolder, so each getView branch sets the visibility of every layout
 * it relies on; otherwise a row could keep parts shown by the message it displayed before.
 */
public class WorkOrderAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list object itself, so addMessage and updateMessageState
     * also change that list. setMessages instead swaps in a new ArrayList holding copies of the
     * references.
     */
    private List<WorkOrderMessage> messages;
    /**
     * avatarPath is appended to the server prefix for the head image of type "2" rows, and
     * userName is the name shown beside them; own rows take both from BaseApplication.currentUser
     * instead.
     */
    private String avatarPath;
    private String userName;
    private Context context;
    /**
     * Called only from the success path of retrySend, and it receives the automatic reply message
     * rather than the message that was resent.
     */
    private MessageSentListener listener;

    public WorkOrderAdapter(List<WorkOrderMessage> messages, String path, String name, Context context, MessageSentListener listener) {
        this.messages = messages;
        this.avatarPath = path;
        this.userName = name;
        this.context = context;
        this.listener = listener;
    }

    public List<WorkOrderMessage> getMessages() {
        return messages;
    }

    /**
     * Appends at the end and refreshes the list, so the new message shows as the last row.
     */
    public void addMessage(WorkOrderMessage message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Only the first message whose count equals the given count is changed; messages with a null
     * count are skipped, and nothing happens if none match. The match is removed, given the new
     * status and re-added at the end. For example, [A(count "5"), B(count "6")] with ("5", "3")
     * becomes [B, A with status "3"].
     */
    public void updateMessageState(String count, String status) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getCount() != null && messages.get(i).getCount().equals(count)) {
                WorkOrderMessage message = messages.get(i);
                messages.remove(i);
                notifyDataSetChanged();
                message.setStatus(status);
                messages.add(message);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Lets the owner react after a retried send succeeds, for example to save or scroll to the
     * reply that was added.
     */
    public interface MessageSentListener {
        void onMessageSent(WorkOrderMessage message);
    }

    /**
     * Replaces the list with a new copy, so later changes to the argument list are not seen here.
     * It also replaces the avatar and name used for other-party rows.
     */
    public void setMessages(List<WorkOrderMessage> messages, String path, String name) {
        this.messages = new ArrayList<>();
        this.messages.addAll(messages);
        this.avatarPath = path;
        this.userName = name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    /**
     * The id is the position, so a message's id changes when updateMessageState or a successful
     * retry moves it to the end.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On first use the row is inflated once, every sub-view is looked up, and the holder is
        // stored as the tag; recycled rows get their holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_work_order, null);
            holder.time = (TextView) convertView.findViewById(R.id.work_order_time);
            holder.systemMsgLayout = (AutoCardView) convertView.findViewById(R.id.work_order_system_msg_layout);
            holder.systemMsgImage = (ImageView) convertView.findViewById(R.id.work_order_system_msg_image);
            holder.systemMsgTitle = (TextView) convertView.findViewById(R.id.work_order_system_msg_title);
            holder.systemMsgContent = (TextView) convertView.findViewById(R.id.work_order_system_msg_content);
            holder.systemMsgMore = (TextView) convertView.findViewById(R.id.work_order_system_msg_more);
            holder.otherLayout = (AutoRelativeLayout) convertView.findViewById(R.id.work_order_other_layout);
            holder.head = (CircleImageView) convertView.findViewById(R.id.work_order_head);
            holder.name = (TextView) convertView.findViewById(R.id.work_order_name);
            holder.stateLayout = (AutoLinearLayout) convertView.findViewById(R.id.work_order_state_layout);
            holder.stateType = (TextView) convertView.findViewById(R.id.work_order_state_type);
            holder.stateContent = (TextView) convertView.findViewById(R.id.work_order_state_order_content);
            holder.stateOrderNum = (TextView) convertView.findViewById(R.id.work_order_state_order_num);
            holder.content = (TextView) convertView.findViewById(R.id.work_order_content);
            holder.mineLayout = (AutoRelativeLayout) convertView.findViewById(R.id.work_order_mine_layout);
            holder.mineHead = (CircleImageView) convertView.findViewById(R.id.work_order_mine_head);
            holder.mineName = (TextView) convertView.findViewById(R.id.work_order_mine_name);
            holder.mineContent = (TextView) convertView.findViewById(R.id.work_order_mine_content);
            holder.mineProgress = (ProgressBar) convertView.findViewById(R.id.work_order_mine_progress);
            holder.mineError = (ImageView) convertView.findViewById(R.id.work_order_mine_error);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // createtime holds seconds since the epoch as a decimal string. A null value hides the
        // time label; otherwise a message from today shows only the clock time, and older ones
        // show month, day and time.
        if (messages.get(position).getCreatetime() != null) {
            holder.time.setVisibility(View.VISIBLE);
            // The label returned by DateFormatUtil.isToday is compared with the today marker
            // string to choose between the short and the long format.
            if (DateFormatUtil.isToday(messages.get(position).getCreatetime()).equals("今天")) {
                holder.time.setText(formatTodayTime(messages.get(position).getCreatetime()));
            } else {
                holder.time.setText(formatTime(messages.get(position).getCreatetime()));
            }
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // getType is called without a null check, so every message needs a non-null type. Only "1"
        // to "4" set the layouts.
        if (messages.get(position).getType().equals("1")) {
            holder.systemMsgLayout.setVisibility(View.GONE);
            holder.otherLayout.setVisibility(View.GONE);
            holder.mineLayout.setVisibility(View.VISIBLE);
            // An own message takes its avatar and name from the global current user, not from
            // avatarPath or userName.
            Picasso.with(BaseApplication.appContext).load("http://www.service.example" + BaseApplication.currentUser.getHeadAddress()).into(holder.mineHead);
            holder.mineName.setText(BaseApplication.currentUser.getUserName());
            holder.mineContent.setText(messages.get(position).getContent());

            // Status "1" shows the spinner, and "2" shows the error icon with a retry handler. Any
            // other or null status hides both.
            if (messages.get(position).getStatus() != null) {
                if (messages.get(position).getStatus().equals("1")) {
                    holder.mineProgress.setVisibility(View.VISIBLE);
                    holder.mineError.setVisibility(View.GONE);
                } else if (messages.get(position).getStatus().equals("2")) {
                    holder.mineProgress.setVisibility(View.GONE);
                    holder.mineError.setVisibility(View.VISIBLE);
                    // The click first swaps the error icon for the spinner and then starts
                    // retrySend, which puts the icon back if the request fails or its reply cannot
                    // be parsed.
                    holder.mineError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.mineProgress.setVisibility(View.VISIBLE);
                            holder.mineError.setVisibility(View.GONE);
                            // position is captured by the handler, so the message is read from the
                            // list when the user clicks, not when the row was bound.
                            retrySend(messages.get(position), holder.mineProgress, holder.mineError);
                        }
                    });
                } else {
                    holder.mineProgress.setVisibility(View.GONE);
                    holder.mineError.setVisibility(View.GONE);
                }
            } else {
                holder.mineProgress.setVisibility(View.GONE);
                holder.mineError.setVisibility(View.GONE);
            }
        } else if (messages.get(position).getType().equals("2")) {
            holder.systemMsgLayout.setVisibility(View.GONE);
            holder.otherLayout.setVisibility(View.VISIBLE);
            holder.mineLayout.setVisibility(View.GONE);
            holder.stateLayout.setVisibility(View.GONE);
            holder.content.setVisibility(View.VISIBLE);
            Picasso.with(BaseApplication.appContext).load("http://www.service.example" + avatarPath).into(holder.head);
            holder.name.setText(userName);
            holder.content.setText(messages.get(position).getContent());
        } else if (messages.get(position).getType().equals("3")) {
            holder.systemMsgLayout.setVisibility(View.GONE);
            holder.otherLayout.setVisibility(View.VISIBLE);
            holder.mineLayout.setVisibility(View.GONE);
            holder.stateLayout.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.GONE);

            // Some branches hide stateContent and others show it, so each branch sets its
            // visibility explicitly because the row may be recycled.
            if (messages.get(position).getName().equals("PK成功提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_pk_success);
                holder.name.setText("pk成功");
                holder.stateType.setText("pk成功");
                holder.stateType.setTextColor(0xffffaa3c);
                holder.stateContent.setVisibility(View.GONE);
                holder.stateOrderNum.setText("恭喜您PK成功，快去完成订单吧~~");
            } else if (messages.get(position).getName().equals("PK失败提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_pk_defail);
                holder.name.setText("pk失败");
                holder.stateType.setText("pk失败");
                holder.stateType.setTextColor(0xffaeaeb2);
                holder.stateContent.setVisibility(View.GONE);
                holder.stateOrderNum.setText("订单被别人抢走了，逛逛抢单大厅，再来一单。");
            } else if (messages.get(position).getName().equals("订单消息提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_success);
                holder.name.setText("抢单成功");
                holder.stateType.setText("生成一笔新订单");
                holder.stateType.setTextColor(0xffaeaeb2);
                // The amount is joined as text, so a totalPrice of "120" shows as the
                // expected-income label followed by ¥120.
                holder.stateContent.setText("预计收入¥" + messages.get(position).getTotalPrice());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("预抢单完成提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_baojia);
                holder.name.setText("预抢单完成");
                holder.stateType.setText("预抢单完成");
                holder.stateType.setTextColor(0xffd54141);
                holder.stateContent.setText("预抢单完成，请耐心等待PK结果!");
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("预抢单完成，逛逛抢单大厅，再来一单。");
            } else if (messages.get(position).getName().equals("订单支付提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_account);
                holder.name.setText("钱款已入账");
                holder.stateType.setText("钱款已入账");
                holder.stateType.setTextColor(0xff09bb06);
                holder.stateContent.setText("¥" + messages.get(position).getTotalPrice());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("客户评价提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_kh_ev);
                holder.name.setText("客户评价");
                holder.stateType.setText("客户完成评价");
                holder.stateType.setTextColor(0xfffe6fa2);
                holder.stateContent.setVisibility(View.GONE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("客户投诉提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_toushu);
                holder.name.setText("被投诉");
                holder.stateType.setText("客户投诉");
                holder.stateType.setTextColor(0xffff3635);
                // The complaint text is the message content, a line break, then the instruction to
                // contact the customer with the phone number from getKehuPhone.
                holder.stateContent.setText(messages.get(position).getContent() + "\n请自行联系客户撤销投诉，客户电话：" + messages.get(position).getKehuPhone());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("订单完成提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_complete);
                holder.name.setText("订单完成");
                holder.stateType.setText("订单完成");
                holder.stateType.setTextColor(0xffff6600);
                holder.stateContent.setVisibility(View.GONE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("订单取消提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_cancel);
                holder.name.setText("订单取消");
                holder.stateType.setText("订单取消");
                holder.stateType.setTextColor(0xffffc328);
                holder.stateContent.setText(messages.get(position).getContent());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else if (messages.get(position).getName().equals("客户取消提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_kh_cancel);
                holder.name.setText("客户取消订单");
                holder.stateType.setText("客户取消订单");
                holder.stateType.setTextColor(0xff7367fe);
                holder.stateContent.setText(messages.get(position).getContent());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单已经被客户取消了，逛逛抢单大厅，再来一单。");
            } else if (messages.get(position).getName().equals("客户取消提醒抢单")) {
                holder.head.setImageResource(R.mipmap.image_order_type_kh_cancel);
                holder.name.setText("客户取消抢单");
                holder.stateType.setText("客户取消抢单");
                holder.stateType.setTextColor(0xff7367fe);
                holder.stateContent.setText(messages.get(position).getContent());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单已经被客户取消了，逛逛抢单大厅，再来一单。");
            } else if (messages.get(position).getName().equals("客户撤销投诉提醒")) {
                holder.head.setImageResource(R.mipmap.image_order_type_kh_ev);
                holder.name.setText("投诉撤销");
                holder.stateType.setText("客户撤销投诉");
                holder.stateType.setTextColor(0xfffe6fa2);
                holder.stateContent.setText(messages.get(position).getContent());
                holder.stateContent.setVisibility(View.VISIBLE);
                holder.stateOrderNum.setText("订单编号：" + messages.get(position).getOrderNum());
            } else {
                // Fallback for any unrecognised event name: the app logo with an unknown-state
                // label in every text field.
                holder.head.setImageResource(R.mipmap.login_logo);
                holder.name.setText("未知状态");
                holder.stateType.setText("未知状态");
                holder.stateType.setTextColor(0xffff6600);
                holder.stateContent.setVisibility(View.GONE);
                holder.stateOrderNum.setText("未知状态");
            }
        } else if (messages.get(position).getType().equals("4")) {
            // A system notice shows only the notice card; its image path is appended to the server
            // prefix, and its name is used as the title.
            holder.systemMsgLayout.setVisibility(View.VISIBLE);
            holder.otherLayout.setVisibility(View.GONE);
            holder.mineLayout.setVisibility(View.GONE);
            Picasso.with(BaseApplication.appContext).load("http://www.service.example" + messages.get(position).getImage()).into(holder.systemMsgImage);
            holder.systemMsgTitle.setText(messages.get(position).getName());
            holder.systemMsgContent.setText(messages.get(position).getContent());
        }

        // The listener is set on every bind, whatever the type, so a recycled row always points at
        // its current position. The card is visible only for type "4" rows. The click opens
        // WebViewActivity with the "type" extra set to "1" and the message URL as the "path"
        // extra.
        holder.systemMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("type", "1");
                intent.putExtra("path", messages.get(position).getUrl());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * times is in seconds and is multiplied by 1000 for Date, which expects milliseconds; for
     * example "60" becomes 60000 ms. Long.parseLong throws NumberFormatException on non-numeric
     * text. SimpleDateFormat here uses the device's default time zone and locale.
     */
    private String formatTime(String times) {
        Date date = new Date(Long.parseLong(times) * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        return dateFormat.format(date);
    }

    /**
     * Does the same seconds-to-milliseconds conversion but formats only hours and minutes, then
     * puts the today label and a space in front.
     */
    private String formatTodayTime(String times) {
        Date date = new Date(Long.parseLong(times) * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String str = dateFormat.format(date);
        return "今天" + " " + str;
    }

    /**
     * The request body has the current user id and the message content; the network call runs off
     * the main thread through ThreadUtil.
     */
    private void retrySend(WorkOrderMessage message, ProgressBar progressBar, ImageView button) {
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("content", message.getContent());

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same millisecond timestamp goes into the string that SignUtils.sign
                // processes and into the timestamp query parameter, so the two match in the
                // request.
                long cutTime = System.currentTimeMillis();
                String s = "addpushchat" + cutTime + "YOUR_SIGN_SALT";
                ApiClient apiClient = new ApiClient();
                // postForm runs synchronously on this background thread and returns the response
                // body as a string, which is then parsed as JSON.
                final String str = apiClient.postForm(params, "UTF-8", Api.addPushChatUrl
                        + SignUtils.sign(s) + "&timestamp=" + cutTime);
                try {
                    // Success needs the "code" field to equal "200". Another code restores the
                    // error icon, and so does a missing field or unparsable text, because both
                    // raise JSONException.
                    JSONObject object = new JSONObject(str);
                    if (object.getString("code").equals("200")) {
                        // The list and the adapter are changed only on the main thread, so getView
                        // never sees the list part-way through an update.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Messages whose count equals the retried message's count are
                                // moved to the end with status "3". No refresh happens here
                                // because addMessage below calls notifyDataSetChanged.
                                for (int i = 0; i < messages.size(); i++) {
                                    if (messages.get(i).getCount() != null
                                            && messages.get(i).getCount().equals(message.getCount())) {
                                        WorkOrderMessage message = messages.get(i);
                                        messages.remove(i);
                                        message.setStatus("3");
                                        messages.add(message);
                                    }
                                }
                                // The automatic reply is built as type "2", so it shows as an
                                // other-party row. Its createtime is in seconds, matching what
                                // formatTime and formatTodayTime expect.
                                WorkOrderMessage message = new WorkOrderMessage();
                                message.setType("2");
                                message.setContent("亲，您的反馈我们已经收到，我们的客服人员会在1-3日内做出答复，请持续关注！如未能及时回复，请添加QQ群：123456789。");
                                message.setCreatetime((System.currentTimeMillis() / 1000) + "");
                                addMessage(message);
                                listener.onMessageSent(message);
                            }
                        });

                    } else {
                        // On a non-200 code the spinner is hidden and the error icon shown again,
                        // so the user can tap to retry.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                //发送失败
                                progressBar.setVisibility(View.GONE);
                                button.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                } catch (JSONException e) {
                    // Parse failures are treated the same as a non-200 code.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            //发送失败
                            progressBar.setVisibility(View.GONE);
                            button.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Caches the sub-views of one inflated row. The fields fall into the system notice card, the
     * other-party layout with its order-state block, and the own-message layout with its spinner
     * and error icon.
     */
    class ViewHolder {
        TextView time;
        AutoCardView systemMsgLayout;
        ImageView systemMsgImage;
        TextView systemMsgTitle;
        TextView systemMsgContent;
        TextView systemMsgMore;
        AutoRelativeLayout otherLayout;
        CircleImageView head;
        TextView name;
        AutoLinearLayout stateLayout;
        TextView stateType;
        TextView stateContent;
        TextView stateOrderNum;
        TextView content;
        AutoRelativeLayout mineLayout;
        CircleImageView mineHead;
        TextView mineName;
        TextView mineContent;
        ProgressBar mineProgress;
        ImageView mineError;
    }
}
