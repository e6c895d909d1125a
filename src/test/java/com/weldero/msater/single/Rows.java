package com.weldero.msater.single;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.start.Player;

import org.robolectric.RuntimeEnvironment;

/** The rows of the app's lists as the user reads and taps them (a row is drawn even when scrolled off screen). */
final class Rows {
    static final String HALL = "single_refresh", ORDERS = "order_refresh", PREFS = "order_preference_listview";

    static AdapterView<?> list(Player p, String listId) {
        View v = p.view(listId);
        return (AdapterView<?>) (v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : v);
    }

    /** The app's own adapter, without the pull-to-refresh list's header row. */
    static android.widget.Adapter adapter(Player p, String listId) {
        android.widget.Adapter a = list(p, listId).getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static int count(Player p, String listId) {
        return adapter(p, listId).getCount();
    }

    static View row(Player p, String listId, int n) {
        return adapter(p, listId).getView(n, null, list(p, listId));
    }

    /** All texts of row n, one string. */
    static String text(Player p, String listId, int n) {
        StringBuilder sb = new StringBuilder();
        texts(row(p, listId, n), sb);
        return sb.toString();
    }

    /** Taps the view childId in the first row whose texts hold all of these. */
    static Player tap(Player p, String listId, String childId, String... holding) {
        for (int n = 0; n < count(p, listId); n++) {
            View row = row(p, listId, n);
            StringBuilder sb = new StringBuilder();
            texts(row, sb);
            boolean all = true;
            for (String h : holding) all &= sb.indexOf(h) >= 0;
            if (all) {
                row.findViewById(id(childId)).performClick();
                return p.settle();
            }
        }
        throw new AssertionError("no row with " + String.join(",", holding) + " in " + listId);
    }

    /** From the hall: grabs the order with this title at this price, within 24 hours, and closes the success dialog. */
    static Player bid(Player p, String title, String price) {
        p.tap("state_item_layout02");
        tap(p, HALL, "single_grab_single", title).tap("grab_order_sure").tap("dialog_ready_single_time_layout01");
        return p.type("dialog_ready_single_price", price).tap("dialog_ready_single_sure").answer("确定");
    }

    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() == 0 && ((AdapterView<?>) v).getAdapter() != null)
            for (int i = 0; i < ((AdapterView<?>) v).getAdapter().getCount(); i++)   // a grid not laid out yet
                texts(((AdapterView<?>) v).getAdapter().getView(i, null, (AdapterView<?>) v), sb);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
