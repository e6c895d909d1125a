/*
 * Shows a read-only summary of a completed order, filled once in onCreateView from a Product
 * passed as the host activity's "product" serializable extra. Timestamps arrive as Unix seconds
 * and are multiplied by 1000 for Date. The fragment shows the creation time, a settlement date
 * three days later, and three price lines whose total is price3 plus price2 divided by 100. It
 * also shows the customer's review with a star band text and tags, the current user's own review,
 * and the order's title, address, note, booking time and number. If the extra is missing, every
 * view keeps its layout default.
 */
package com.weldero.msater.fragment.single;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.view.flow.FlowLayout;
import com.weldero.msater.view.flow.TableText;
import com.weldero.msater.view.head.CircleImageView;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailCompleteFragment extends Fragment{
    private View rootView;
    private TextView beginTimeText, endTimeText, price1Text, price2Text, price3Text, customerName, customerTime, customerStarType, customerComment, customerNoneText,
            shifuName, shifuTime, shifuComment, titleText, addressText, noteText, countText, nameText, startTimeText, orderNumText;
    private CircleImageView customerHead, shifuHead;
    private FlowLayout customerTable;
    private RatingBar customerRating;
    private AutoLinearLayout commentLayout;
    private ImageView titleImage;
    private Product product;
    /**
     * Indexed 0 to 4 by star band in onCreateView; five entries, one per band.
     */
    private String[]  ratingDescriptions = {"非常不满意，各方面都很差", "不满意，比较差", "一般，还需改善", "比较满意，仍可改善", "非常满意，无可挑剔"};
    /**
     * Review tags are numeric strings used as indexes into badTags or goodTags, both of length
     * six, so valid tag values are "0" to "5".
     */
    private String[]  badTags = {"速度超慢", "胡乱报价", "不守时", "不专业", "服装不整洁", "服务态度恶劣"};
    private String[] goodTags = {"速度超快", "价格合理", "服务态度超棒", "穿着专业", "风雨无阻", "很专业"};

    public OrderDetailCompleteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_detail_complete, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        setListeners();
        product =  (Product) getActivity().getIntent().getSerializableExtra("product");
        if (product != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // createtime is in seconds; e.g. "1500000000" becomes 1500000000000 ms before
            // formatting.
            beginTimeText.setText(format.format(new Date(Long.parseLong(product.getCreatetime()) * 1000)));
            // Adds three days: 3*24*60*60*1000 = 259200000 ms, which still fits in an int before
            // being added to the long.
            endTimeText.setText("本订单钱款核实需3天，预计  "+ format.format(new Date(Long.parseLong(product.getCreatetime()) * 1000 + 3*24*60*60*1000)) + "~");
            price1Text.setText("¥" + product.getPrice3());
            DecimalFormat fnum  =  new DecimalFormat("0.00");
            // Stays 0 when price2 is missing or unparseable, so the total then equals price3.
            float price2Value = 0f;
            // The literal string "null" is treated the same as an absent value.
            if (product.getPrice2() == null || product.getPrice2().equals("null")){
                price2Text.setText("¥0.00");
            }else{
                try {
                    // price2 is divided by 100 before display, e.g. "250" gives 2.5 and shows as
                    // "¥2.50" through the "0.00" format.
                    price2Value = Float.parseFloat(product.getPrice2())/100;
                    price2Text.setText("¥" + fnum.format(price2Value));
                }catch (NumberFormatException e){
                    price2Text.setText("¥0.00");
                }
            }
            // Total = price3 + price2/100; e.g. price3 "30" and price2 "250" give 32.5, shown as
            // "¥32.50". price3 itself is shown unformatted above.
            float price = Float.parseFloat(product.getPrice3()) + price2Value;
            price3Text.setText("¥"+fnum.format(price));

            // The customer review block is shown only in the final else; otherwise the "no review"
            // text is shown in its place.
            if (product.getKehuCom() == null){
                commentLayout.setVisibility(View.GONE);
                customerNoneText.setVisibility(View.VISIBLE);
            }else if (product.getKehuName() != null && (product.getKehuName().equals("null") || product.getKehuCom().equals("null"))){
                commentLayout.setVisibility(View.GONE);
                customerNoneText.setVisibility(View.VISIBLE);
            }else{
                commentLayout.setVisibility(View.VISIBLE);
                customerNoneText.setVisibility(View.GONE);
                Picasso.with(BaseApplication.appContext).load("http://www.orderhost.example" + product.getKehuCom().getHead()).into(customerHead);
                customerName.setText(product.getKehuCom().getName());
                customerTime.setText("发表于" + format.format(new Date(Long.parseLong(product.getKehuCom().getTime()) * 1000)));
                customerRating.setRating(Float.parseFloat(product.getKehuCom().getStar()));
                float star =  Float.parseFloat(product.getKehuCom().getStar());
                // Bands: up to 1 gives index 0, (1,2] gives 1, (2,3] gives 2, (3,4] gives 3, and
                // above 4 gives 4; e.g. 3.5 selects index 3.
                if (star <= 1.0f){
                    customerStarType.setText(ratingDescriptions[0]);
                }else if (star > 1.0f && star <= 2.0f){
                    customerStarType.setText(ratingDescriptions[1]);
                }else if (star > 2.0f && star <= 3.0f){
                    customerStarType.setText(ratingDescriptions[2]);
                }else if (star > 3.0f && star <= 4.0f){
                    customerStarType.setText(ratingDescriptions[3]);
                }else {
                    customerStarType.setText(ratingDescriptions[4]);
                }
                // Only ratings above 4 use goodTags; e.g. star 5 with tag "2" shows goodTags[2],
                // while star 3 with tag "2" shows badTags[2].
                String[] tags = (star > 4.0f ? goodTags : badTags);
                // Adds one TableText per tag to the flow layout, in the order the tags are stored.
                for (int i = 0; i < product.getKehuCom().getTags().length; i++) {
                    TableText flowItem = new TableText(BaseApplication.appContext);
                    flowItem.setText(tags[Integer.parseInt(product.getKehuCom().getTags()[i])]);
                    customerTable.addView(flowItem);
                }

                customerComment.setText(product.getKehuCom().getContent());
            }

            // The worker's side always shows the logged-in user's head image and name, not data
            // from the product.
            Picasso.with(BaseApplication.appContext).load("http://www.orderhost.example" + BaseApplication.currentUser.getHeadAddress()).into(shifuHead);
            shifuName.setText(BaseApplication.currentUser.getUserName());
            if (product.getShifuCom() != null) {
                shifuTime.setText("发布于" + format.format(new Date(Long.parseLong(product.getShifuCom().getTime()) * 1000)));
            }
            if (product.getShifuCom() != null) {
                // Only a star string of exactly "5.0" gets the positive-review prefix; "5" or
                // "4.5" do not.
                if (product.getShifuCom().getStar().equals("5.0"))
                    shifuComment.setText("[好评]" + product.getShifuCom().getContent());
                else
                    shifuComment.setText(product.getShifuCom().getContent());
            }else{
                shifuComment.setText("未评价");
            }
            Picasso.with(BaseApplication.appContext).load("http://www.orderhost.example" + product.getFile()).into(titleImage);
            titleText.setText(product.getTitle());
            addressText.setText(product.getVagueAdd());
            // A cause equal to the string "null" shows the "no note" text; any other value is
            // shown after the note label.
            if (product.getCause() != null && product.getCause().equals("null")){
                noteText.setText("暂无备注");
            }else{
                noteText.setText("备注：" + product.getCause());
            }
            countText.setText(product.getPrice1());
            nameText.setText("预约人    " + product.getKehuName());
            // ArrvStatus "-1" shows the booked arrival time from arrvTime in seconds, or just the
            // label if that value does not parse. "0" shows "after 24 hours", and any other value,
            // including null, shows "within 24 hours".
            if (product.getArrvStatus() != null && product.getArrvStatus().equals("-1")){
                try{
                    startTimeText.setText("预约上门时间      " + format.format(new Date(Long.parseLong(product.getArrvTime())*1000)));
                }catch (NumberFormatException e) {
                    startTimeText.setText("预约上门时间");
                }
            }else if (product.getArrvStatus() != null && product.getArrvStatus().equals("0")){
                startTimeText.setText("预约上门时间      24小时后");
            }else{
                startTimeText.setText("预约上门时间      24小时内");
            }
            orderNumText.setText("订单号    " + product.getOrderNo());
        }

        return rootView;
    }

    private void initViews(){
        beginTimeText = (TextView) rootView.findViewById(R.id.order_detail_order_begin_time);
        endTimeText = (TextView) rootView.findViewById(R.id.order_detail_order_end_time);
        price1Text = (TextView) rootView.findViewById(R.id.order_detail_order_price1);
        price2Text = (TextView) rootView.findViewById(R.id.order_detail_order_price2);
        price3Text = (TextView) rootView.findViewById(R.id.order_detail_order_price3);
        commentLayout = (AutoLinearLayout) rootView.findViewById(R.id.order_detail_order_comment_layout);
        customerHead = (CircleImageView) rootView.findViewById(R.id.order_detail_order_kehu_head);
        customerName = (TextView) rootView.findViewById(R.id.order_detail_order_kehu_name);
        customerTime = (TextView) rootView.findViewById(R.id.order_detail_order_kehu_time);
        customerRating = (RatingBar) rootView.findViewById(R.id.order_detail_order_kehu_star);
        customerStarType = (TextView) rootView.findViewById(R.id.order_detail_order_kehu_star_type);
        customerTable =  (FlowLayout) rootView.findViewById(R.id.order_detail_order_kehu_table);
        customerComment = (TextView) rootView.findViewById(R.id.order_detail_order_kehu_comment);
        customerNoneText = (TextView) rootView.findViewById(R.id.order_detail_order_kehu_none);
        shifuHead = (CircleImageView) rootView.findViewById(R.id.order_detail_order_shifu_head);
        shifuName = (TextView) rootView.findViewById(R.id.order_detail_order_shifu_name);
        shifuTime = (TextView) rootView.findViewById(R.id.order_detail_order_shifu_time);
        shifuComment = (TextView) rootView.findViewById(R.id.order_detail_order_shifu_comment);
        titleImage = (ImageView) rootView.findViewById(R.id.order_detail_order_title_image);
        titleText = (TextView) rootView.findViewById(R.id.order_detail_order_title);
        addressText = (TextView) rootView.findViewById(R.id.order_detail_order_address);
        noteText = (TextView) rootView.findViewById(R.id.order_detail_order_note);
        countText = (TextView) rootView.findViewById(R.id.order_detail_order_count);
        nameText = (TextView) rootView.findViewById(R.id.order_detail_order_name);
        startTimeText = (TextView) rootView.findViewById(R.id.order_detail_order_start_time);
        orderNumText = (TextView) rootView.findViewById(R.id.order_detail_order_num);
    }

    private void setListeners() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
