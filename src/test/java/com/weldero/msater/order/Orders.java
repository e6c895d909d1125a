package com.weldero.msater.order;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weldero.msater.start.Player;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the my-orders tests: the seed member's order tab, its rows, and the way to the payment page. */
final class Orders {
    private Orders() {
    }


    static ListView list(Player p) {
        return ((PullToRefreshListView) p.view("order_refresh")).getRefreshableView();
    }

    static int rows(Player p) {
        return list(p).getAdapter().getCount() - list(p).getHeaderViewsCount();
    }

    /** A view of row n of the order list, scrolled into sight. */
    static View in(Player p, int row, String idName) {
        ListView list = list(p);
        row += list.getHeaderViewsCount();
        if (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()) {
            list.setSelection(row);
            p.settle();
        }
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
    }

    static String text(Player p, int row, String idName) {
        return ((TextView) in(p, row, idName)).getText().toString();
    }

    static Player tap(Player p, int row, String idName) {
        in(p, row, idName).performClick();
        return p.settle();
    }

    static Player filter(Player p, String typeId) {
        return p.tap("title_bar_order_type").tap(typeId);
    }

    /** Order 501 from "waiting to go" through arrival, work started and finished, photos skipped: its payment page. */
    static Player toPayment(Player p) {
        tap(p, 0, "list_order_state").tap("order_detail_goto").tap("route_navigation_arrive").answer("确定");
        p.tap("pay_money_control").answer("确定").tap("pay_money_control").answer("确定");
        return p.tap("title_bar_other_control");
    }
}
