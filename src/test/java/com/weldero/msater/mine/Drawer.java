package com.weldero.msater.mine;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weldero.msater.start.Player;

/** The app from its launcher on a fresh stand-in, logged in as a seed member (or not), with the "mine" drawer open. */
final class Drawer {
    static Player open(String phone) {
        return (phone != null ? Player.loggedIn(phone) : Player.started()).tap("title_bar_mine");
    }

    static int rows(Player p, String listId) {
        ListView list = ((PullToRefreshListView) p.view(listId)).getRefreshableView();
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
