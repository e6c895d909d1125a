/*
 * A ListView that measures to the full height of all its items rather than scrolling them itself,
 * which suits placing it inside another scrolling container.
 */
package com.weldero.msater.view.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ScrollListView extends ListView {

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public int getCount() {
		return super.getCount();
	}
	
	 /**
     * OnMeasure（）由系统调用，设置用于测量尺寸
     * MeasureSpec参数规定onMeasure方法如何布置 parent 和布置孩子
     * MeasureSpec由size和mode（3个不同的值）组成，这些值包含在MeasureSpec中
     * 1）UNSPECIFIED--父容器不设限制时子容器使用自己的大小，ScrollView就是这种形式
     * 2）EXACTLY（精确）--父容器决定子容器的精确大小，当设置为MATCH_PARENT（最大值）或精准数值（如100dp）时触发
     * 3）AT_MOST（至多）--子容器具有父容器定义的最大值，WRAP_CONTENT设置经常使用
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        // AT_MOST with the largest size a MeasureSpec can hold (its top two bits carry the mode)
        // lets the list report its whole content height.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
