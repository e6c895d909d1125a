/*
 * Shows the bidding ("PK") state of an order, using only extras from the host activity's intent
 * read in onCreateView. Status "1" shows up to three masters' offers, a bidder count and a
 * countdown to 30 minutes after the given time. Status "2" shows a success card with the current
 * user's head image, and status "3" shows a failure card. The countdown timer exists only in
 * status "1" with time left, and onDestroy cancels it. The detail button broadcasts the
 * OrderReceiver action with a type derived from the order status and finishes the activity.
 */
package com.weldero.msater.fragment.single;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.ShiFu;
import com.weldero.msater.utils.countdown.MinuteSecondTimer;
import com.weldero.msater.view.cardview.AutoCardView;
import com.weldero.msater.view.head.CircleImageView;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class OrderPkFragment extends Fragment {

    private View rootView;

    //pk
    private AutoCardView pkCard;
    private TextView countText, timeText;

    private AutoLinearLayout layout01, layout02, layout03;
    private ImageView certification01, certification02, certification03;
    private CircleImageView head01, head02, head03;
    private TextView name01, name02, name03;
    private TextView star01, star02, star03;
    private TextView price01, price02, price03;

    //pk结果
    private AutoCardView resultCard;
    private TextView resultText;
    private CircleImageView headView;
    private TextView detailButton;

    //数据
    private ShiFu master1, master2, master3;
    /**
     * status selects the card ("1", "2" or "3"). time is a timestamp in seconds, as a string, that
     * the countdown is measured from.
     */
    private String status, time;
    /**
     * Read from the "statusOrder" extra and used only by the detail button to choose the broadcast
     * type.
     */
    private String orderStatus;
    /**
     * Number of masters who took the order, shown in the status "1" text; it defaults to 0.
     */
    private int count;

    //倒计时
    private MinuteSecondTimer countDownTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_pk, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        bindListeners();

        // The intent is expected to carry "status". A value other than "1", "2" or "3" changes
        // neither card's visibility.
        status = getActivity().getIntent().getStringExtra("status");
        orderStatus = getActivity().getIntent().getStringExtra("statusOrder");
        count = getActivity().getIntent().getIntExtra("count", 0);
        time = getActivity().getIntent().getStringExtra("time");
        //设置竞价传递的3个数据
        master1 = (ShiFu) getActivity().getIntent().getSerializableExtra("shifu1");
        master2 = (ShiFu) getActivity().getIntent().getSerializableExtra("shifu2");
        master3 = (ShiFu) getActivity().getIntent().getSerializableExtra("shifu3");

        // 设置pk信息，影响布局变化
        if (status.equals("1")) {
            //pk中
            pkCard.setVisibility(View.VISIBLE);
            resultCard.setVisibility(View.GONE);
            countText.setText("已有" + count + "位师傅抢单，等待客户选择");

            // The deadline is 30 minutes after time. Example: time = 1000 s and now = 1,200,000 ms
            // gives 1,800,000 − 1,200,000 + 1,000,000 = 1,600,000 ms, which is 26 min 40 s left.
            // The value must be numeric, or parseLong throws.
            long timeDifference = 30 * 60 * 1000 - System.currentTimeMillis() + Long.parseLong(time) * 1000;
            if (timeDifference > 0) {
                // The timer gets the remaining milliseconds, a tick argument of 500 and the
                // TextView it writes to.
                countDownTimer = new MinuteSecondTimer(timeDifference, 500, timeText);
                countDownTimer.start();
            } else {
                // An expired deadline shows "00:00", but the masters' offers are still listed.
                timeText.setText("00:00");
            }
            // Called only in status "1", since the master slots sit inside pkCard.
            showMasterInfo();
        } else if (status.equals("2")) {
            //pk成功
            pkCard.setVisibility(View.GONE);
            resultCard.setVisibility(View.VISIBLE);
            resultText.setText("PK成功");
            // The user's head image path is appended to the fixed host and loaded with the
            // application context. BaseApplication.currentUser must be set here.
            Picasso.with(BaseApplication.appContext).load("http://www.app-host.example" + BaseApplication.currentUser.getHeadAddress()).into(headView);

        } else if (status.equals("3")) {
            //pk失败
            pkCard.setVisibility(View.GONE);
            resultCard.setVisibility(View.VISIBLE);
            // The failure card sets only the result text; headView keeps whatever the layout gives
            // it.
            resultText.setText("PK失败");
        }

        return rootView;
    }

    private void initViews() {
        pkCard = (AutoCardView) rootView.findViewById(R.id.order_pk_in);
        countText = (TextView) rootView.findViewById(R.id.order_pk_count);
        timeText = (TextView) rootView.findViewById(R.id.order_pk_time);
        //師傅1
        layout01 = (AutoLinearLayout) rootView.findViewById(R.id.order_pk_layout01);
        certification01 = (ImageView) rootView.findViewById(R.id.order_pk_certification01);
        head01 = (CircleImageView) rootView.findViewById(R.id.order_pk_head01);
        name01 = (TextView) rootView.findViewById(R.id.order_pk_name01);
        star01 = (TextView) rootView.findViewById(R.id.order_pk_star01);
        price01 = (TextView) rootView.findViewById(R.id.order_pk_price01);
        //師傅2
        layout02 = (AutoLinearLayout) rootView.findViewById(R.id.order_pk_layout02);
        certification02 = (ImageView) rootView.findViewById(R.id.order_pk_certification02);
        head02 = (CircleImageView) rootView.findViewById(R.id.order_pk_head02);
        name02 = (TextView) rootView.findViewById(R.id.order_pk_name02);
        star02 = (TextView) rootView.findViewById(R.id.order_pk_star02);
        price02 = (TextView) rootView.findViewById(R.id.order_pk_price02);
        //師傅3
        layout03 = (AutoLinearLayout) rootView.findViewById(R.id.order_pk_layout03);
        certification03 = (ImageView) rootView.findViewById(R.id.order_pk_certification03);
        head03 = (CircleImageView) rootView.findViewById(R.id.order_pk_head03);
        name03 = (TextView) rootView.findViewById(R.id.order_pk_name03);
        star03 = (TextView) rootView.findViewById(R.id.order_pk_star03);
        price03 = (TextView) rootView.findViewById(R.id.order_pk_price03);

        //竞价完成
        resultCard = (AutoCardView) rootView.findViewById(R.id.order_pk_re);
        resultText = (TextView) rootView.findViewById(R.id.order_pk_result);
        headView = (CircleImageView) rootView.findViewById(R.id.order_pk_head);
        detailButton = (TextView) rootView.findViewById(R.id.order_pk_detail);
    }

    private void bindListeners() {
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type "2" when the order status is "1", "2" or "3"; any other value gives "3".
                // orderStatus must be non-null when the button is tapped.
                String type = "3";
                if (orderStatus.equals("1") || orderStatus.equals("2") || orderStatus.equals("3")) {
                    type = "2";
                }
                Intent intent = new Intent();
                intent.putExtra("type", type);
                // Sends an implicit broadcast by action name, and then finishes this activity,
                // whatever the receiver does with the type.
                intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Three copies of the same fill logic, nested so that slot 2 is shown only when master1
     * exists, and slot 3 only when master2 does too.
     */
    private void showMasterInfo() {
        if (master1 != null) {
            layout01.setVisibility(View.VISIBLE);
            // An IsActiveS value of "0" shows the normal certification icon; any other value shows
            // the selected one.
            if (master1.getIsActiveS().equals("0")) {
                certification01.setBackgroundResource(R.mipmap.certification_master_normal);
            } else {
                certification01.setBackgroundResource(R.mipmap.certification_master_select);
            }
            Picasso.with(BaseApplication.appContext).load("http://www.app-host.example" + master1.getFace()).into(head01);
            // When the nickname equals the phone number, the true name is shown instead.
            if (master1.getNick().equals(master1.getPhone())) {
                name01.setText(master1.getTruename());
            } else {
                name01.setText(master1.getNick());
            }

            star01.setText(master1.getStar());
            // The price is parsed as a float and truncated. "0" or "0.5" gives 0, shown as "价格面议".
            // "12345.6" gives 12345, then wan = 1, shown as "初步报价¥1W+". "9999.9" gives
            // "初步报价¥9999". The value must be numeric, or parseFloat throws.
            long price = (long) Float.parseFloat(master1.getTotalPrice());
            if (price == 0L) {
                price01.setText("价格面议");
            } else if (price >= 10000L) {
                long wan = price / 10000L;
                price01.setText("初步报价¥" + wan + "W+");
                // The builder is rebuilt from the plain text so the span can be added. Range 0 to
                // 4 covers the four-character label "初步报价", coloured 0xFF232323, while the amount
                // keeps the TextView's own colour.
                SpannableStringBuilder builder = new SpannableStringBuilder(price01.getText().toString());
                ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                price01.setText(builder);
            } else {
                price01.setText("初步报价¥" + price);
                SpannableStringBuilder builder = new SpannableStringBuilder(price01.getText().toString());
                ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                price01.setText(builder);
            }

            // Slot 2 repeats the slot 1 rules for master2 and is reached only when master1 exists.
            if (master2 != null) {
                layout02.setVisibility(View.VISIBLE);
                if (master2.getIsActiveS().equals("0")) {
                    certification02.setBackgroundResource(R.mipmap.certification_master_normal);
                } else {
                    certification02.setBackgroundResource(R.mipmap.certification_master_select);
                }
                Picasso.with(BaseApplication.appContext).load("http://www.app-host.example" + master2.getFace()).into(head02);
                if (master2.getNick().equals(master2.getPhone())) {
                    name02.setText(master2.getTruename());
                } else {
                    name02.setText(master2.getNick());
                }

                star02.setText(master2.getStar());
                // Same truncation and thresholds as the first price: 0 is negotiable, and 10000 or
                // more is shown in whole units of 10000 with "W+".
                long price2 = (long) Float.parseFloat(master2.getTotalPrice());
                if (price2 == 0L) {
                    price02.setText("价格面议");
                } else if (price2 >= 10000L) {
                    long wan = price2 / 10000L;
                    price02.setText("初步报价¥" + wan + "W+");
                    SpannableStringBuilder builder = new SpannableStringBuilder(price02.getText().toString());
                    ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                    builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    price02.setText(builder);
                } else {
                    price02.setText("初步报价¥" + price2);
                    SpannableStringBuilder builder = new SpannableStringBuilder(price02.getText().toString());
                    ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                    builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    price02.setText(builder);
                }

                // Slot 3 is reached only when both master1 and master2 exist, so a lone master3 is
                // never shown.
                if (master3 != null) {
                    layout03.setVisibility(View.VISIBLE);
                    if (master3.getIsActiveS().equals("0")) {
                        certification03.setBackgroundResource(R.mipmap.certification_master_normal);
                    } else {
                        certification03.setBackgroundResource(R.mipmap.certification_master_select);
                    }
                    Picasso.with(BaseApplication.appContext).load("http://www.app-host.example" + master3.getFace()).into(head03);
                    if (master3.getNick().equals(master3.getPhone())) {
                        name03.setText(master3.getTruename());
                    } else {
                        name03.setText(master3.getNick());
                    }
                    star03.setText(master3.getStar());
                    // Same truncation and thresholds as the other two slots, for master3's total
                    // price.
                    long price3 = (long) Float.parseFloat(master3.getTotalPrice());
                    if (price3 == 0L) {
                        price03.setText("价格面议");
                    } else if (price3 >= 10000L) {
                        long wan = price3 / 10000L;
                        price03.setText("初步报价¥" + wan + "W+");
                        SpannableStringBuilder builder = new SpannableStringBuilder(price03.getText().toString());
                        ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                        builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        price03.setText(builder);
                    } else {
                        price03.setText("初步报价¥" + price3);
                        SpannableStringBuilder builder = new SpannableStringBuilder(price03.getText().toString());
                        ForegroundColorSpan innerSpan = new ForegroundColorSpan(0xFF232323);
                        builder.setSpan(innerSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        price03.setText(builder);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Baidu StatService page tracking, paired with onResume below.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown so it stops writing to timeText after the fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
