/*
 * Binds a list of Product orders to recycled list rows, each showing thumbnails, title, address,
 * note, price, customer, visit time and a status area whose label, background, icon, progress bar
 * and cancel or delete text depend on the order's type and status code. The caller supplies the
 * list and an OrderActionListener at construction. setOrders replaces the list and addOrders
 * appends to it, and both redraw. getView inflates a row once and caches its views in a ViewHolder
 * tag. On every bind it resets the shared defaults before the status branch overrides them, and it
 * forwards taps on the row, phone icon, status label, cancel label and thumbnails to the listener.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.view.star.ProgressBarLine;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
    /**
     * Backing list, held by reference from the caller; addOrders mutates it in place and getCount
     * treats null as empty.
     */
    private List<Product> orders;
    /**
     * Row width in pixels used to size thumbnails; margin is derived from it once in the
     * constructor.
     */
    private int itemWidth;
    private int margin;
    private OrderActionListener listener;

    /**
     * Callbacks for row taps; each handler looks up the Product in the current list at click time,
     * so replacing the list changes what later clicks report.
     */
    public interface OrderActionListener {
        /**
         * position here is the index of the tapped thumbnail within the order's image array, not
         * the row position.
         */
        void onImageClick(int position, String[] image);

        void onItemClick(Product product);

        void onPhoneClick(String phone);

        void onStateClick(int position, Product product);

        void onCancelClick(Product product);
    }

    public OrderAdapter(List<Product> orders, int itemWidth, OrderActionListener listener) {
        this.orders = orders;
        this.itemWidth = itemWidth;
        // Gap between thumbnails is one thirty-sixth of the row width with integer division, so a
        // width of 720 gives 20.
        this.margin = itemWidth / 36;
        this.listener = listener;
    }

    public List<Product> getOrders() {
        return orders;
    }

    /**
     * Replaces the list reference, without copying it, and redraws every visible row.
     */
    public void setOrders(List<Product> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place and redraws, so the earlier rows keep their positions.
     */
    public void addOrders(List<Product> orders) {
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id names a different order once the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On first use of a row, inflate the layout and cache every child view in a ViewHolder
        // stored as the tag; recycled rows fetch that holder instead of searching again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_order, null);
            holder.layout = (AutoLinearLayout) convertView.findViewById(R.id.list_order_layout);
            holder.stateImage = (ImageView) convertView.findViewById(R.id.list_order_state_image);
            holder.imageLayout = (AutoLinearLayout) convertView.findViewById(R.id.list_order_image);
            holder.progressBar = (ProgressBarLine) convertView.findViewById(R.id.list_order_progress);
            holder.distanceImage = (ImageView) convertView.findViewById(R.id.list_order_distance_image);
            holder.titleText = (TextView) convertView.findViewById(R.id.list_order_title);
            holder.addressText = (TextView) convertView.findViewById(R.id.list_order_address);
            holder.noteText = (TextView) convertView.findViewById(R.id.list_order_note);
            holder.cancelText = (TextView) convertView.findViewById(R.id.list_order_cancle);
            holder.stateText = (TextView) convertView.findViewById(R.id.list_order_state);
            holder.moneyText = (TextView) convertView.findViewById(R.id.list_order_money);
            holder.bodyText = (TextView) convertView.findViewById(R.id.list_order_body);
            holder.timeText = (TextView) convertView.findViewById(R.id.list_order_time);
            holder.callImage = (ImageView) convertView.findViewById(R.id.order_call_phone);
            holder.orderNumText = (TextView) convertView.findViewById(R.id.list_order_num);
            holder.lineText = (TextView) convertView.findViewById(R.id.list_order_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled row still holds the previous order's thumbnails, so they are cleared before
        // new ones are added.
        holder.imageLayout.removeAllViews();
        // Thumbnails are built only when the first image path is neither empty nor the literal
        // text "null"; this single check on index 0 decides for the whole array.
        if (!orders.get(position).getOrderimg()[0].equals("null") && !orders.get(position).getOrderimg()[0].equals("")) {
            for (int i = 0; i < orders.get(position).getOrderimg().length; i++) {
                ImageView image = new ImageView(BaseApplication.appContext);
                // Each thumbnail is square, a third of the width left after four margins: with
                // itemWidth 720 and margin 20, (720 - 80) / 3 = 213 pixels, so three thumbnails
                // plus two 20-pixel gaps take 679 pixels.
                AutoLinearLayout.LayoutParams layoutParams = new AutoLinearLayout.LayoutParams((itemWidth - margin * 4) / 3, (itemWidth - margin * 4) / 3);
                // Only thumbnails after the first get a left margin, so the strip starts flush
                // with the row.
                if (i != 0) {
                    layoutParams.setMargins(margin, 0, 0, 0);
                }
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Stored image paths are relative, so each is prefixed with the fixed host before
                // Picasso loads it asynchronously into the view.
                Picasso.with(BaseApplication.appContext).load("http://www.orders.example" + orders.get(position).getOrderimg()[i]).into(image);
                image.setLayoutParams(layoutParams);
                // The loop index is copied into a final local so the click handler can report
                // which thumbnail was tapped.
                final int finalI = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onImageClick(finalI, orders.get(position).getOrderimg());
                    }
                });
                holder.imageLayout.addView(image);
            }
        }

        Picasso.with(BaseApplication.appContext).load("http://www.orders.example" + orders.get(position).getFile()).into(holder.distanceImage);
        holder.titleText.setText(orders.get(position).getTitle());
        holder.addressText.setText(orders.get(position).getVagueAdd());
        // A note stored as the literal text "null" shows a placeholder; any other value is shown
        // after a note prefix.
        holder.noteText.setText(orders.get(position).getCause().equals("null") ? "暂无备注" : "备注：" + orders.get(position).getCause());
        // These defaults are reset on every bind because only some status branches change them,
        // and a recycled row may still carry the grey background, cancel icon or visible cancel
        // label of its last order.
        holder.stateText.setBackgroundResource(R.drawable.background_order_bottom01);
        holder.stateImage.setBackgroundResource(R.mipmap.order_ongoing);
        holder.cancelText.setVisibility(View.GONE);
        holder.moneyText.setText(orders.get(position).getPrice1());
        holder.bodyText.setText("预约人    " + orders.get(position).getKehuName());
        try {
            // ArrvTime holds seconds since the epoch, so it is multiplied by 1000 for Date; for
            // example "60" becomes 60000 milliseconds.
            Date date = new Date(Long.parseLong(orders.get(position).getArrvTime()) * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            holder.timeText.setText("预上门时间    " + sdf.format(date));
        } catch (NumberFormatException e) {
            holder.timeText.setText("预上门时间");
        }
        // orderready rows hide the order number and divider while every other type shows them;
        // both branches set visibility explicitly so recycled rows do not keep the wrong state.
        if (orders.get(position).getType().equals("orderready")) {
            holder.orderNumText.setVisibility(View.GONE);
            holder.lineText.setVisibility(View.GONE);
            // Status 1 uses the orange colors with a last argument of 10 and offers a cancel
            // label, 2 uses 20 with no label, and 3 and 0 switch to the grey colors, cancel icon
            // and delete label; any other code falls to the unknown-status text.
            if (orders.get(position).getStatus().equals("1")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 10);
                holder.stateText.setText("正在pk");
                holder.cancelText.setText("取消PK");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("2")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 20);
                holder.stateText.setText("pk成功");
            } else if (orders.get(position).getStatus().equals("3")) {
                holder.progressBar.setColor(0xFF222222, 0xFFAAAAAA, 0xFFCCCCCC, 100);
                holder.stateText.setText("pk失败");
                holder.stateText.setBackgroundResource(R.drawable.background_order_bottom02);
                holder.stateImage.setBackgroundResource(R.mipmap.order_cancel);
                holder.cancelText.setText("删除订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("0")) {
                holder.progressBar.setColor(0xFF222222, 0xFFAAAAAA, 0xFFCCCCCC, 100);
                holder.stateText.setText("pk取消");
                holder.stateText.setBackgroundResource(R.drawable.background_order_bottom02);
                holder.stateImage.setBackgroundResource(R.mipmap.order_cancel);
                holder.cancelText.setText("删除订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 100);
                holder.stateText.setText("未知状态");
            }
        } else {
            holder.orderNumText.setVisibility(View.VISIBLE);
            holder.lineText.setVisibility(View.VISIBLE);
            holder.orderNumText.setText("订单号    " + orders.get(position).getOrderNo());
            // For other types, the last setColor argument rises with the status code: 30 for 1, 50
            // for 2, 70 for 3, 90 or 100 for 4, and 100 for 5. Code 6 uses the grey colors, cancel
            // icon and delete label.
            if (orders.get(position).getStatus().equals("6")) {
                holder.progressBar.setColor(0xFF222222, 0xFFAAAAAA, 0xFFCCCCCC, 100);
                holder.stateText.setText("已取消");
                holder.stateText.setBackgroundResource(R.drawable.background_order_bottom02);
                holder.stateImage.setBackgroundResource(R.mipmap.order_cancel);
                holder.cancelText.setText("删除订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("1")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 30);
                holder.stateText.setText("待前往");
                holder.cancelText.setText("取消订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("2")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 50);
                holder.stateText.setText("已到达");
                holder.cancelText.setText("取消订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("3")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 70);
                holder.stateText.setText("待支付");
                holder.cancelText.setText("取消订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else if (orders.get(position).getStatus().equals("4")) {
                // Status 4 with a null ShifuCom shows the awaiting-review label at 90; once a
                // value exists, the label switches to viewing the review at 100.
                if (orders.get(position).getShifuCom() == null) {
                    holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 90);
                    holder.stateText.setText("待评价");
                } else {
                    holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 100);
                    holder.stateText.setText("查看评价");
                }
            } else if (orders.get(position).getStatus().equals("5")) {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 100);
                holder.stateText.setText("已完成");
                holder.stateImage.setBackgroundResource(R.mipmap.order_complete);
                holder.cancelText.setText("删除订单");
                holder.cancelText.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setColor(0xFFFF6600, 0xFFFF6600, 0xFFFEA01A, 100);
                holder.stateText.setText("未知状态");
            }
        }
        // Click listeners are reassigned on every bind because a recycled view would otherwise
        // report its earlier position; each handler reads orders at the moment of the click.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(orders.get(position));
            }
        });
        holder.callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPhoneClick(orders.get(position).getPhone());
            }
        });
        holder.stateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStateClick(position, orders.get(position));
            }
        });
        holder.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick(orders.get(position));
            }
        });
        return convertView;
    }


    /**
     * Holds one row's child views so rebinding skips findViewById; one instance is attached to
     * each inflated row as its tag.
     */
    class ViewHolder {

        AutoLinearLayout layout;
        ImageView stateImage;
        AutoLinearLayout imageLayout;
        ProgressBarLine progressBar;
        ImageView distanceImage;
        TextView titleText;
        TextView addressText;
        TextView noteText;
        TextView cancelText;
        TextView stateText;
        TextView moneyText;
        TextView bodyText;
        TextView timeText;
        ImageView callImage;
        TextView orderNumText;
        TextView lineText;
    }
}
