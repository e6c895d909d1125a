/*
 * Binds a list of Product records to card rows in a list view, filling in a row of thumbnail
 * images, title, address, note, price and a grab button whose look depends on the product's
 * status, its day, the login and skill flags, and its end time. Rows are recycled through a
 * ViewHolder stored as the view's tag. While the end time is still ahead, a countdown timer drives
 * the grab button, and timers are kept per button so a recycled row never runs two at once. The
 * list can be re-sorted by creation time or by straight-line distance from the application's
 * stored location. Image and button taps are handed to an OnProductActionListener.
 */
package com.weldero.msater.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.utils.countdown.ButtonCountDownTimer;
import com.weldero.msater.utils.countdown.DateFormatUtil;
import com.weldero.msater.view.cardview.AutoCardView;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProductListAdapter extends BaseAdapter {

    /**
     * Shared with callers through getProducts and sorted in place by sortBy, so the caller's list
     * order changes too.
     */
    private List<Product> products;
    private int screenWidth;
    /**
     * Gap between thumbnails, set to one thirty-sixth of the screen width in the constructor.
     */
    private int margin;
    private OnProductActionListener listener;

    private String sortMode = "1";//1 : 时间   2 : 距离

    /**
     * Keyed by the row's grab button, so a recycled row finds and cancels the timer started for
     * its previous product.
     */
    private Map<TextView,ButtonCountDownTimer> countDownTimers = new HashMap<>();


    public List<Product> getProducts() {
        return products;
    }

    /**
     * Any mode other than "1" sorts by distance, and the mode is remembered for later setProducts
     * and addProducts calls.
     */
    public void sortBy(String mode){
        this.sortMode = mode;

        Comparator comparator = mode.equals("1") ? new TimeComparator() : new DistanceComparator();
        Collections.sort(products,comparator);
        notifyDataSetChanged();
    }

    public ProductListAdapter(List<Product> products, int screenWidth, OnProductActionListener listener) {
        this.products = products;
        this.listener = listener;
        this.screenWidth = screenWidth;
        // Integer division, e.g. a width of 1080 gives a margin of 30.
        margin = screenWidth / 36;
    }

    /**
     * Only distance mode re-sorts the new list; in time mode the list keeps the order it was
     * given.
     */
    public void setProducts(List<Product> products){
        this.products = products;

        if (sortMode.equals("2")){
            Collections.sort(products,new DistanceComparator());
        }
        notifyDataSetChanged();
    }

    /**
     * Stops every running countdown and forgets them, so no timer keeps updating a button after
     * the list is done with.
     */
    public void cancelTimers(){
        Iterator iter = countDownTimers.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<TextView,ButtonCountDownTimer> entry = (Map.Entry) iter.next();
            ButtonCountDownTimer timer;

            try {
                timer = entry.getValue();
                timer.cancel();
            }catch (Exception e){

            }
        }
        countDownTimers.clear();
    }

    /**
     * Appends to the current list, so products must already be non-null here.
     */
    public void addProducts(List<Product> products){
        this.products.addAll(products);

        if (sortMode.equals("2")){
            Collections.sort(this.products,new DistanceComparator());
        }
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        // A null list shows as empty instead of throwing.
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across re-sorting.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder viewHolder;
        // Inflates and caches the child views only for a new row; a recycled row reuses the holder
        // from its tag.
        if (convertView == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_single,null);
            viewHolder.card=(AutoCardView)view.findViewById(R.id.single_order_layout);
            viewHolder.imageLayout=(AutoLinearLayout)view.findViewById(R.id.single_image_layout);
            viewHolder.loseImage=(ImageView)view.findViewById(R.id.single_order_lose_image);
            viewHolder.titleImage=(ImageView)view.findViewById(R.id.single_title_image);
            viewHolder.title=(TextView)view.findViewById(R.id.single_title);
            viewHolder.address=(TextView)view.findViewById(R.id.single_address);
            viewHolder.demand=(TextView)view.findViewById(R.id.single_demand);
            viewHolder.countTab=(TextView)view.findViewById(R.id.single_count_tab);
            viewHolder.count=(TextView)view.findViewById(R.id.single_count);
            viewHolder.grabButton=(TextView)view.findViewById(R.id.single_grab_single);
            viewHolder.typeIcon=(ImageView)view.findViewById(R.id.single_icon_type);
            view.setTag(viewHolder);
        }else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Cleared on each bind so a recycled row does not keep the previous product's thumbnails.
        viewHolder.imageLayout.removeAllViews();
        // Thumbnails are built only when the first path is neither the text "null" nor empty; each
        // path then gets its own ImageView.
        if (!(products.get(position).getOrderimg()[0].equals("null") || products.get(position)
                .getOrderimg()[0].equals(""))){
            for (int i=0;i<products.get(position).getOrderimg().length;i++){
                ImageView imageView=new ImageView(BaseApplication.appContext);
                // Three square thumbnails with four margins fill the width, e.g. (1080 - 4 × 30) /
                // 3 = 320 pixels a side.
                AutoLinearLayout.LayoutParams params=new AutoLinearLayout.LayoutParams(((screenWidth - margin * 4)/3), ((screenWidth - margin * 4)/3));
                // Only thumbnails after the first get a left margin.
                if (i!=0){
                    params.setMargins(margin,0,0,0);
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(BaseApplication.appContext)
                        .load("http://www.shop.example"+products.get(position).getOrderimg()[i])
                        .into(imageView);
                imageView.setLayoutParams(params);
                // The loop index is copied into a final local so the click handler can pass which
                // image was tapped along with the whole path array.
                final int finalI=i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onImageClick(finalI, products.get(position).getOrderimg());
                    }
                });
                viewHolder.imageLayout.addView(imageView);
            }
        }
        Picasso.with(BaseApplication.appContext)
                .load("http://www.shop.example"+products.get(position).getFile())
                .into(viewHolder.titleImage);
        viewHolder.title.setText(products.get(position).getTitle());
        viewHolder.address.setText(products.get(position).getVagueAdd());
        // A note stored as the text "null" shows a fixed placeholder instead.
        if (products.get(position).getCause().equals("null")) {
            viewHolder.demand.setText("暂无备注");
        }
        else {
            viewHolder.demand.setText("备注："+products.get(position).getCause());
        }
        // A price of exactly "0.00" shows a fixed label in place of the amount.
        if (products.get(position).getPrice1().equals("0.00")) {
            viewHolder.count.setText("面议");
        }else {
            viewHolder.count.setText(products.get(position).getPrice1());
        }

        // The previous timer on this recycled button must be stopped before a new one may be
        // started for it.
        ButtonCountDownTimer buttonCountDownTimer = countDownTimers.get(viewHolder.grabButton);
        if (buttonCountDownTimer != null){
            buttonCountDownTimer.cancel();
        }

        // Status "1" gets the normal white card; any other status is drawn greyed out with the
        // lose image.
        if (products.get(position).getStatus().equals("1")) {
            viewHolder.card.setCardBackgroundColor(Color.WHITE);
            viewHolder.loseImage.setVisibility(View.GONE);
            viewHolder.countTab.setTextColor(Color.BLACK);
            viewHolder.count.setTextColor(Color.BLACK);
            // a running countdown manages the button's look itself
            boolean countingDown = false;
            // Products whose arrival time is today get the real-time icon and "now" timers; all
            // others get the subscribe icon and "next" timers.
            if (DateFormatUtil.isToday(products.get(position).getArrvTime()).equals("今天")) {
                viewHolder.typeIcon.setBackgroundResource(R.mipmap.single_type_real_time);

                // A logged-in user whose skill flag is "0" sees only the limit button and no
                // countdown.
                if (BaseApplication.loggedIn && products.get(position).getHasSkill().equals("0")){
                    viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_realtime_skills_limit);
                }else {

                    // The end time is taken as seconds and turned into milliseconds, e.g. an end
                    // time 60 seconds ahead leaves 60,000 ms, which becomes a timer ticking every
                    // 500 ms.
                    long timeDifference = Long.parseLong(products.get(position).getEndtime()) * 1000 - System.currentTimeMillis();

                    // An alreadynum of "3" shows the over-time button before the remaining time is
                    // checked.
                    if (products.get(position).getAlreadynum().equals("3")){
                        viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_over_time_normal);
                    }else if (timeDifference > 0) {

                        ButtonCountDownTimer countDownTimer =
                                new ButtonCountDownTimer(timeDifference,500,
                                        viewHolder.grabButton,"now",products.get(position).getAlreadynum());
                        countDownTimer.start();

                        // Recorded under the button so a later bind or cancelTimers can stop it.
                        countDownTimers.put(viewHolder.grabButton, countDownTimer);
                        countingDown = true;
                    } else {
                        viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_real_time_normal);
                    }
                }


            } else {
                viewHolder.typeIcon.setBackgroundResource(R.mipmap.single_type_subscribe);

                if (BaseApplication.loggedIn && products.get(position).getHasSkill().equals("0")){
                    viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_appoin_skills_limit);
                }else {
                    // Same remaining-time calculation as the today branch.
                    long timeDifference = Long.parseLong(products.get(position).getEndtime()) * 1000 - System.currentTimeMillis();
                    if (products.get(position).getAlreadynum().equals("3")){
                        viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_over_counttime);
                    }else if (timeDifference > 0) {
                        ButtonCountDownTimer countDownTimer =
                                new ButtonCountDownTimer(timeDifference,500,
                                        viewHolder.grabButton,"next",products.get(position).getAlreadynum());

                        countDownTimer.start();
                        countDownTimers.put(viewHolder.grabButton, countDownTimer);
                        countingDown = true;
                    } else {
                        viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_subscribe_normal);
                    }
                }


            }
            // Without a timer the button shows only its background image, so text left behind by
            // an earlier countdown is cleared.
            if (!countingDown) {
                viewHolder.grabButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                viewHolder.grabButton.setText("");
            }
        }else {
            viewHolder.card.setCardBackgroundColor(Color.rgb(248, 248, 248));
            viewHolder.loseImage.setVisibility(View.VISIBLE);
            viewHolder.countTab.setTextColor(Color.rgb(169, 169, 169));
            viewHolder.count.setTextColor(Color.rgb(169, 169, 169));
            viewHolder.typeIcon.setBackgroundResource(R.mipmap.single_type_lose);
            viewHolder.grabButton.setBackgroundResource(R.mipmap.single_btn_lose);
            viewHolder.grabButton.setGravity(Gravity.CENTER);
            // Inactive products show their creation time as a relative date on the button.
            viewHolder.grabButton.setText(DateFormatUtil.formatRelativeDate(products.get(position).getCreatetime()));
        }

        // Reattached on every bind so the click reports this row's current position, not the one
        // the recycled view had before.
        viewHolder.grabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onGrabClick(position);
            }
        });

        return view;
    }

    /**
     * Holds the child views found once at inflation so later binds skip the findViewById calls.
     */
    class ViewHolder{
        AutoCardView card;
        AutoLinearLayout imageLayout;
        ImageView loseImage;
        ImageView titleImage;
        TextView title;
        TextView address;
        TextView demand;
        TextView countTab;
        TextView count;
        TextView grabButton;
        ImageView typeIcon;
    }

    /**
     * Sorts newer creation times first: for times 100 and 200 the result is 200 - 100 = 100, so
     * the product created at 200 comes first.
     */
    public class TimeComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            Product product0 = (Product) lhs;
            Product product1 = (Product) rhs;
            return (int) (Long.parseLong(product1.getCreatetime())-Long.parseLong(product0.getCreatetime()));
        }
    }

    /**
     * Sorts nearer products first by the straight-line distance from the stored latitude and
     * longitude, cut to whole units.
     */
    public class DistanceComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            Product product0 = (Product) lhs;
            Product product1 = (Product) rhs;
            // The sign-building text holds two comma-separated numbers; index 0 is used as
            // longitude and index 1 as latitude.
            String[] add = product0.getSignBuliding().split(",");
            long dis0 = (long) AMapUtils.calculateLineDistance(new LatLng(BaseApplication.latitude
                    ,BaseApplication.longitude),new LatLng(Double.parseDouble(add[1]),Double.parseDouble(add[0])));
            add = product1.getSignBuliding().split(",");
            long dis = (long) AMapUtils.calculateLineDistance(new LatLng(BaseApplication.latitude
                    ,BaseApplication.longitude),new LatLng(Double.parseDouble(add[1]),Double.parseDouble(add[0])));
            return (int) (dis0-dis);
        }
    }


    /**
     * Callback for row taps, receiving the tapped image's index with all of that product's image
     * paths, or the row position for the grab button.
     */
    public interface OnProductActionListener{
        void onImageClick(int positionImage, String[] imgurl);
        void onGrabClick(int positionButton);
    }
}
