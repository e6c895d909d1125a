/*
 * Robolectric tests walking an accepted work order from route planning through arrival, work start
 * and finish, and photo upload. They go on to payment collection and the master's rating of the
 * paying customer. Orders.tap and Orders.text address rows of my orders, and Orders.toPayment
 * brings order 501 to its payment page. toRating goes further: it has the customer pay through the
 * app, advances backend time, refreshes the list and reopens the order. Backend.passTime moves the
 * backend's clock before a pull refresh, so the list shows states that depend on elapsed time.
 */
package com.weldero.msater.order;

import static com.weldero.msater.order.Orders.tap;
import static com.weldero.msater.order.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.PayMoneyActivity;
import com.weldero.msater.activity.map.RouteDetailActivity;
import com.weldero.msater.start.Player;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {
    /**
     * Action of the pay-result broadcast; its extras carry order_id and status as key=value
     * strings.
     */
    private static final String PAID = "com.weldero.msater.receiver.PayMoneyReceiver";

    @Test
    public void routesToTheCustomerInFourWaysAndArrives() {
        Player p = Player.loggedIn("13800000001");
        // Row 0 is the order waiting to go. Its goto button opens the route page, which starts on
        // driving with a taxi fare.
        tap(p, 0, "list_order_state").tap("order_detail_goto");
        assertEquals("4分钟(2.3公里)", p.text("route_navigation_map_time_distance"));
        assertEquals("打车约10元", p.text("route_navigation_map_price"));

        // Layout 2 switches to bus routes shown as a list, layout 4 gives a 9-minute route, and
        // layout 3 a 27-minute one whose detail page is the walking route. Only driving shows the
        // fare, so it is hidden here.
        p.tap("route_navigation_layout2");
        assertEquals(View.VISIBLE, p.view("route_navigation_listview").getVisibility());
        assertEquals("深圳直达公交", p.text("bus_path_title"));
        p.tap("route_navigation_layout4");
        assertEquals("9分钟(2.3公里)", p.text("route_navigation_map_time_distance"));
        p.tap("route_navigation_layout3");
        assertEquals("27分钟(2.3公里)", p.text("route_navigation_map_time_distance"));
        assertEquals(View.GONE, p.view("route_navigation_map_price").getVisibility());
        p.tap("route_navigation_map_tip_layout");
        assertTrue(p.top() instanceof RouteDetailActivity);
        assertEquals("步行路线详情", p.text("title_bar_other_title"));
        p.sees("向南步行2.3公里到达终点");
        p.back().tap("route_navigation_layout1").tap("route_navigation_map_tip_layout");
        assertEquals("驾车路线详情", p.text("title_bar_other_title"));
        assertEquals("打车约10元", p.text("route_detail_secondline"));
        p.back();

        // Confirming arrival moves to the payment activity, whose control button then starts the
        // work. Back on the list, row 0 shows the order as arrived.
        p.tap("route_navigation_arrive");
        assertEquals("是否到达目的地？", p.text("delete_title"));
        p.answer("确定");
        assertTrue(p.top() instanceof PayMoneyActivity);
        assertEquals("开始施工", p.text("pay_money_control"));
        p.back();
        assertEquals("已到达", text(p, 0, "list_order_state"));
    }

    @Test
    public void startsAndFinishesTheWorkThenSubmitsAPhoto() throws Exception {
        Player p = Player.loggedIn("13800000001");
        tap(p, 0, "list_order_state").tap("order_detail_goto").tap("route_navigation_arrive").answer("确定");
        // Cancelling the confirm leaves the work unstarted, so the button label does not change.
        p.tap("pay_money_control").answer("取消");
        assertEquals("not started", "开始施工", p.text("pay_money_control"));
        p.tap("pay_money_control").answer("确定");
        assertEquals("施工完成", p.text("pay_money_control"));
        Thread.sleep(1100); // the work timer counts the device's own seconds
        // settle lets the timer's pending tick update the countdown text before it is read.
        p.settle();
        assertNotEquals("the timer runs", "00:00:00", p.text("pay_money_time_countdown"));
        // the start is kept: the order opens again on a running timer, ready to finish
        p.back();
        // Reopening the row lands on the payment page with the finish button.
        tap(p, 0, "list_order_state");
        assertEquals("施工完成", p.text("pay_money_control"));
        p.tap("pay_money_control");
        assertEquals("是否完成施工？", p.text("delete_title"));
        p.answer("确定");
        assertEquals("提交照片", p.text("title_bar_other_title"));

        // Submitting before any photo is uploaded is refused with a toast.
        p.tap("submit_sure");
        assertEquals("请上传照片", p.toast());
        // The permissions are granted before the photo picker opens, and photo() hands the given
        // file back as the picked image.
        p.grant("CAMERA", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE")
                .tap("submit_photo01").tap("tack_photo").photo("src/test/resources/photo.png");
        assertEquals("上传成功", p.toast());
        assertEquals(View.VISIBLE, p.view("submit_delete01").getVisibility());
        p.tap("submit_sure");
        assertEquals("提交成功", p.toast());
        assertTrue(p.top() instanceof PayMoneyActivity);
        assertEquals("费用支付", p.text("pay_money_title"));
    }

    @Test
    public void collectsPaymentByQrCodeOrThroughTheCustomersApp() throws Exception {
        Player p = Orders.toPayment(Player.loggedIn("13800000001"));
        assertEquals("¥110.00", p.text("pay_money_count"));
        // An extra of 20000 is capped at 10000. An extra of 20 makes the total 110 + 20 = ¥130.00.
        p.type("pay_money_other_price", "20000");
        assertEquals("capped", "10000", p.text("pay_money_other_price"));
        p.type("pay_money_other_price", "20");
        assertEquals("¥130.00", p.text("pay_money_total_price"));

        // The QR bitmap's pixels are fed to ZXing with the PURE_BARCODE hint, since the image
        // holds only the code. The decoded text must be a WeChat pay URL carrying order 501.
        p.tap("pay_money_control").tap("pay_qr_code");
        assertEquals("微信扫码支付", p.text("dialog_qr_code_title"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) p.view("dialog_qr_code_qc")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(code, code.startsWith("weixin://wxpay/bizpayurl?pr=501"));
        p.answer("取消");

        p.tap("pay_money_control").tap("pay_client");
        assertEquals("正在等待客户在可噢客户端支付", p.text("delete_title"));
        // Backend time advances, but the waiting dialog stays open until a matching pay-result
        // push arrives.
        backend.Backend.passTime(16);
        // the pay-result push counts only for this order, and only as paid
        p.broadcast(PAID, "order_id=502", "status=4").broadcast(PAID, "order_id=501", "status=3");
        // Neither push closes the dialog: one names order 502 and the other has status 3.
        assertEquals("正在等待客户在可噢客户端支付", p.text("delete_title"));
        p.broadcast(PAID, "order_id=501", "status=4");
        assertEquals("订单支付成功", p.text("dialog_order_cancel_title"));
        p.answer("dialog_order_cancel_layout");
        assertTrue(p.top() instanceof HomeActivity);
        // Pulling with true refreshes the list, and row 0 is now waiting for the rating.
        p.pull("order_refresh", true);
        assertEquals("待评价", text(p, 0, "list_order_state"));
        p.tap("state_item_layout03").tap("title_bar_mine");
        // The balance rises by the whole collected amount, 110 + 20 = 130.
        assertEquals("the balance grows by 110 + 20 yuan", "650.00元", p.text("mine_balance_value"));
    }

    /** The customer pays through the app; the order then opens on its rating page. */
    private static Player toRating() {
        // After the customer-side payment and 16 units of backend time, the pull refresh loads the
        // paid state, so tapping row 0 opens the rating page.
        Player p = Orders.toPayment(Player.loggedIn("13800000001"));
        p.tap("pay_money_control").tap("pay_client").answer("确定");
        backend.Backend.passTime(16);
        p.pull("order_refresh", true);
        return tap(p, 0, "list_order_state");
    }

    @Test
    public void ratesThePayingCustomer() {
        // Submitting an empty rating is refused with a toast.
        Player p = toRating().tap("order_evalution_sure");
        assertEquals("说点什么吧", p.toast());
        String thirty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // The 31-character input is cut to 30 characters, and the counter reads (30/30).
        p.type("order_evalution", thirty).type("order_evalution", thirty + "多");
        assertEquals("at most 30 characters", thirty, p.text("order_evalution"));
        assertEquals("(30/30)", p.text("order_evalution_count"));

        // Right after submitting, the row offers to view the rating; only after a refresh does it
        // show the order as completed.
        p.type("order_evalution", "客户迟到了半小时").tap("order_evalution_bad").tap("order_evalution_sure");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("查看评价", text(p, 0, "list_order_state"));
        p.pull("order_refresh", true);
        assertEquals("已完成", text(p, 0, "list_order_state"));
        tap(p, 0, "list_order_state");
        assertEquals("客户迟到了半小时", p.text("order_detail_order_shifu_comment"));
        assertEquals("师傅很专业，准时上门", p.text("order_detail_order_kehu_comment"));
    }

    @Test
    public void aRatingLeftWhileItIsSentStillRatesTheCustomer() {
        Player p = toRating().type("order_evalution", "客户迟到了半小时");
        // hold(true) keeps the submit pending while the test backs out twice to the home screen.
        // After releasing it and refreshing, the order is still completed, so the rating was not
        // lost.
        p.hold(true).tap("order_evalution_sure").back().back();
        assertTrue(p.top() instanceof HomeActivity);
        p.hold(false).pull("order_refresh", true);
        assertEquals("已完成", text(p, 0, "list_order_state"));
    }
}
