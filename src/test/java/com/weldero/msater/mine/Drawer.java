package com.weldero.msater.mine;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weldero.msater.start.Player;

/** The app from its launcher on a fresh stand-in, logged in as a seed member (or not), with the "mine" drawer open
 * (a new master closes the novice-task pop-up first). */
final class Drawer {
    static Player open(String phone) {
        Player p = phone != null ? Player.loggedIn(phone) : Player.started();
        return (p.dialog() != null ? p.tap("novice_task_cancel") : p).tap("title_bar_mine");
    }

    static int rows(Player p, String listId) {
        ListView list = ((PullToRefreshListView) p.view(listId)).getRefreshableView();
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
