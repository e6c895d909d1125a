// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical LinearLayout around a real refreshable view, with a refreshing label above and below it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean canPullStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private float downY;
    private int pulling;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = makeLabel(context);
        footerView = makeLabel(context);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(headerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView makeLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(0, pad, 0, pad);
        label.setText("正在载入...");
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** Children from XML go into the refreshable view, as in the library. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(refreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
        listener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        listener2 = listener;
        this.listener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the refreshing label at the top. It does not call the listeners: every caller starts
     * its load itself right after (tests call pullDown/pullUp for a user's pull).
     */
    public final void setRefreshing(boolean doScroll) {
        if (!refreshing) {
            refreshing = true;
            headerView.setVisibility(VISIBLE);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    /** Obfuscated; called after onRefreshComplete() and before a first load: puts the pull labels back to their resting state. */
    public final void d() {
        pulling = 0;
        if (!refreshing) {
            headerView.setVisibility(GONE);
            footerView.setVisibility(GONE);
        }
    }

    /** A user's pull down from the top: shows the top label and calls the listener, if the mode allows it. */
    public boolean pullDown() {
        if (!mode.canPullStart() || refreshing) {
            return false;
        }
        refreshing = true;
        headerView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            listener2.onPullDownToRefresh(this);
        }
        return true;
    }

    /** A user's pull up from the bottom: shows the bottom label and calls the listener, if the mode allows it. */
    public boolean pullUp() {
        if (!mode.canPullEnd() || refreshing) {
            return false;
        }
        refreshing = true;
        footerView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            listener2.onPullUpToRefresh(this);
        }
        return true;
    }

    /** A vertical drag past the touch slop at the top (down) or the bottom (up) of the view is a pull. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dy > slop && mode.canPullStart() && !refreshableView.canScrollVertically(-1)) {
                pulling = 1;
            } else if (dy < -slop && mode.canPullEnd() && !refreshableView.canScrollVertically(1)) {
                pulling = -1;
            }
        }
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && pulling != 0) {
            int direction = pulling;
            pulling = 0;
            if (direction > 0) {
                pullDown();
            } else {
                pullUp();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pulling = 0;
        }
        return pulling != 0 || action == MotionEvent.ACTION_UP;
    }
}
