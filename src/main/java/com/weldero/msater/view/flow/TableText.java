/*
 * Compound view that inflates the table_text layout into itself and exposes its tb_text TextView
 * for setting text, text colour and background. The three-argument constructor ignores defStyle
 * and goes through the two-argument one, so each constructor runs init once.
 */
package com.weldero.msater.view.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoRelativeLayout;

public class TableText extends AutoRelativeLayout {

    private Context context;

    private TextView textView;


    public TableText(Context context) {
        super(context);
        init(context, null);
    }

    public TableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TableText(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.table_text, this);

        textView = (TextView) findViewById(R.id.tb_text);
    }

    public void setText(String content) {
        textView.setText(content);
    }

    /**
     * bg_id is a resource id passed to setBackgroundResource, while textColor is a colour value.
     */
    public void setTextColor(int textColor, int bg_id) {
        textView.setTextColor(textColor);
        textView.setBackgroundResource(bg_id);
    }

}
