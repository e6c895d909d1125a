/*
 * A GridView that measures to the full height of all its rows, so it does not scroll by itself
 * inside a scrolling parent.
 */
package com.weldero.msater.view.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 高度按内容全部展开的 GridView
 */
public class ScrollGridView extends GridView {
	
	public ScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public int getCount() {
		return super.getCount();
	}
	
	 /**
     * 宽度不变 y下滑
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the largest usable size is shifted
        // right by two.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
