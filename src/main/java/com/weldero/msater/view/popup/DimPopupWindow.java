/*
 * A PopupWindow that adds its own translucent dark window through the WindowManager just before
 * the popup shows, and removes it on dismiss. The dimmed rectangle comes from four edge values:
 * the whole display after resetBounds, one anchor view's own bounds, or edges placed beside left,
 * right, top and bottom anchor views. Anchor views are held weakly and read when set, and again at
 * show time for any edge still at 0. The attached flag pairs each addView with a single removal.
 */
package com.weldero.msater.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.weldero.msater.R;

import java.lang.ref.WeakReference;

public class DimPopupWindow extends PopupWindow {
    /**
     * Only created when the constructor gets a content view; it is added as its own window, not
     * placed inside the popup.
     */
    private View dimView;
    /**
     * Display size in pixels, read once in the constructor and used only by resetBounds.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * True while dimView is added, so it is never added twice or removed when absent.
     */
    private boolean attached = false;
    /**
     * Reused buffer for getLocationInWindow results.
     */
    private int[] location = new int[2];
    private WindowManager windowManager;
    /**
     * Weak references keep the popup from holding anchor views alive; cleared views are skipped at
     * show time.
     */
    private WeakReference<View> leftAnchor;
    private WeakReference<View> rightAnchor;
    private WeakReference<View> topAnchor;
    private WeakReference<View> bottomAnchor;
    private WeakReference<View> anchor;
    /**
     * Edges of the dim rectangle in window pixels, all 0 at first; with all four still 0 the dim
     * window gets width and height 0.
     */
    private int left;
    private int right;
    private int bottom;
    private int top;
    /**
     * -1 selects R.style.DarkAnimation in getDimAnimationStyle.
     */
    private int animationStyle = -1;

    public DimPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        // With a null content view no dim view or window manager is set up, and showDim returns
        // before using them.
        if (contentView != null) {
            windowManager = ((WindowManager) contentView.getContext().getSystemService(Context.WINDOW_SERVICE));
            dimView = new View(contentView.getContext());
            dimView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Black at alpha 0xb4, which is 180 of 255, about 70% opaque.
            dimView.setBackgroundColor(Color.parseColor("#b4000000"));
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    private void showDim(View parent) {
        // A repeated show call does not add a second dim window while one is attached or the popup
        // is showing.
        if (!attached && !isShowing()) {
            if (getContentView() == null) {
                return;
            }

            // Edges still at 0 are recomputed now from their anchors.
            updateAnchors();
            if (dimView != null) {
                // The dim is a sub-window, so parent must already be attached to a window to give
                // it a token.
                WindowManager.LayoutParams p = createLayoutParams(parent.getWindowToken());
                applyBounds(p);
                p.windowAnimations = getDimAnimationStyle();
                windowManager.addView(dimView, p);
                attached = true;
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // The dim window is added before the popup itself is shown.
        showDim(anchor);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        showDim(parent);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dimView != null && attached) {
            // Removed synchronously, and only when it was actually added.
            windowManager.removeViewImmediate(dimView);
            attached = false;
        }
    }

    private int adjustFlags(int flags) {
        // Clear focus and touch related flags, then make the dim layer not focusable and not touchable
        flags &= Build.VERSION.SDK_INT >= 11
                ? ~(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
        )
                : ~(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        );
        // New LayoutParams start with flags 0, so the result here is just NOT_FOCUSABLE |
        // NOT_TOUCHABLE: the dim never takes focus or touches.
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return flags;
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // Top-left gravity makes x and y offsets from the window's top-left corner.
        p.gravity = Gravity.START | Gravity.TOP;
        // MATCH_PARENT is replaced by applyBounds right after this.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        p.format = PixelFormat.TRANSLUCENT;
        p.flags = adjustFlags(p.flags);
        // A sub-window type, which is why the parent's window token is required.
        p.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        p.token = windowToken;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        return p;
    }

    private void applyBounds(WindowManager.LayoutParams p) {
        p.x = left;
        p.y = top;
        // With left 0, right 1080, top 200 and bottom 1920, the dim is 1080x1720 at (0,200).
        p.width = right - left;
        p.height = bottom - top;
    }

    private int getDimAnimationStyle() {
        if (animationStyle == -1) {
            return R.style.DarkAnimation;
        } else {
            return animationStyle;
        }
    }

    private void updateAnchors() {
        // Edge anchors run first; updateAnchorBounds then overwrites all four edges if right or
        // bottom is still 0.
        updateRightAnchor();
        updateLeftAnchor();
        updateTopAnchor();
        updateBottomAnchor();
        updateAnchorBounds();
    }

    private void updateRightAnchor() {
        if (rightAnchor != null) {
            View view = rightAnchor.get();
            // An edge that is already set keeps its value even if its anchor has since moved.
            if (view != null && right == 0) {
                setRightAnchor(view);
            }
        }
    }

    private void updateLeftAnchor() {
        if (leftAnchor != null) {
            View view = leftAnchor.get();
            if (view != null && left == 0) {
                setLeftAnchor(view);
            }
        }
    }

    private void updateTopAnchor() {
        if (topAnchor != null) {
            View view = topAnchor.get();
            if (view != null && top == 0) {
                setTopAnchor(view);
            }
        }
    }

    private void updateBottomAnchor() {
        if (bottomAnchor != null) {
            View view = bottomAnchor.get();
            if (view != null && bottom == 0) {
                setBottomAnchor(view);
            }
        }
    }

    private void updateAnchorBounds() {
        if (anchor != null) {
            View view = anchor.get();
            if (view != null) {
                // setAnchor replaces every edge, including those set by edge anchors.
                if (right == 0 || bottom == 0) {
                    setAnchor(view);
                }
            }
        }
    }

    public void clearAnchors() {
        // Restores full-display bounds, so the next show dims the whole display unless new anchors
        // are set.
        resetBounds();
        if (leftAnchor != null) {
            leftAnchor.clear();
        }
        if (rightAnchor != null) {
            rightAnchor.clear();
        }
        if (topAnchor != null) {
            topAnchor.clear();
        }
        if (bottomAnchor != null) {
            bottomAnchor.clear();
        }
        if (anchor != null) {
            anchor.clear();
        }
        leftAnchor = rightAnchor = topAnchor = bottomAnchor = null;
        anchor = null;
    }

    /**
     * Dims exactly over the anchor: its window position gives left and top, and adding its size
     * gives right and bottom, so a 300x100 view at (40,500) yields 40..340 by 500..600. Read
     * before layout, right and bottom can be 0, and showDim then reads them again.
     */
    public void setAnchor(View anchor) {
        this.anchor = new WeakReference<>(anchor);
        anchor.getLocationInWindow(location);
        this.left = location[0];
        this.right = location[0] + anchor.getWidth();
        this.bottom = location[1] + anchor.getHeight();
        this.top = location[1];
    }

    public void resetBounds() {
        left = 0;
        // Uses the display size read in the constructor.
        right = screenWidth;
        bottom = screenHeight;
        top = 0;
    }

    public void setLeftAnchor(View leftAnchor) {
        this.leftAnchor = new WeakReference<>(leftAnchor);
        leftAnchor.getLocationInWindow(location);
        // The dim starts at the anchor's right edge, so it lies to the right of that view.
        this.left = location[0] + leftAnchor.getWidth();
    }

    public void setRightAnchor(View rightAnchor) {
        this.rightAnchor = new WeakReference<>(rightAnchor);
        rightAnchor.getLocationInWindow(location);
        // The dim ends at the anchor's left edge.
        this.right = location[0];
    }

    public void setBottomAnchor(View bottomAnchor) {
        this.bottomAnchor = new WeakReference<>(bottomAnchor);
        bottomAnchor.getLocationInWindow(location);
        // The dim ends at the anchor's top edge.
        this.bottom = location[1];
    }

    public void setTopAnchor(View topAnchor) {
        this.topAnchor = new WeakReference<>(topAnchor);
        topAnchor.getLocationInWindow(location);
        // The dim starts at the anchor's bottom edge, so it lies below that view.
        this.top = location[1] + topAnchor.getHeight();
    }
}
