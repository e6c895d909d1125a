// Stand-in for Android-PullToRefresh's PullToRefreshListView: a real ListView (id android.R.id.list, with the library's header row) inside PullToRefreshBase.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        // as in the library, its loading frame sits in the list as a header row: item clicks count it (position 1 is item 0)
        listView.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return listView;
    }
}
