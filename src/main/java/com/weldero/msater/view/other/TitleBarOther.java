/*
 * Inflates a fixed title-bar layout into itself and keeps references to its back, title,
 * right-hand text control and three icon views. The right-hand views keep whatever visibility the
 * layout gives them until a page calls a matching setter. The listener setters also make their
 * view visible, so registering a click handler and showing the control happen in one call. No
 * method here hides a view again.
 */
package com.weldero.msater.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * The title bar of the secondary pages: a back button, the title, and on the right a text
 * control and question / download / share icons, each hidden until a page asks for it.
 */
public class TitleBarOther extends AutoRelativeLayout {

    private TextView backView;
    private TextView titleText;
    private TextView titleControl;
    private ImageView questionImage;
    private ImageView downloadImage;
    private ImageView shareImage;

    public TitleBarOther(Context context) {
        super(context);
        init(context);
    }

    public TitleBarOther(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById calls below find them. init must run before any setter, otherwise the
        // fields are null.
        LayoutInflater.from(context).inflate(R.layout.title_bar_other, this);
        backView = (TextView) findViewById(R.id.title_bar_other_back);
        titleText = (TextView) findViewById(R.id.title_bar_other_title);
        titleControl = (TextView) findViewById(R.id.title_bar_other_control);
        questionImage = (ImageView) findViewById(R.id.title_bar_other_question);
        downloadImage = (ImageView) findViewById(R.id.title_bar_other_download);
        shareImage = (ImageView) findViewById(R.id.title_bar_other_share);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setBackOnClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    /**
     * Shows the right-hand text control with the given label.
     */
    public void setOnTitleControlOnClickListener(View.OnClickListener listener, String label) {
        // The label is set before the view is shown, so the control never appears with stale text.
        titleControl.setText(label);
        titleControl.setVisibility(View.VISIBLE);
        titleControl.setOnClickListener(listener);
    }

    /**
     * Shows the control without touching its text or listener; setTitleControl is the way to
     * change the text alone.
     */
    public void setTitleControlVisibility() {
        titleControl.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the text; visibility stays as it was, so a hidden control stays hidden.
     */
    public void setTitleControl(String text) {
        titleControl.setText(text);
    }

    public void setOnQuestionOnClickListener(View.OnClickListener listener) {
        // Shows and wires the icon in one step; calling it again replaces the listener.
        questionImage.setVisibility(View.VISIBLE);
        questionImage.setOnClickListener(listener);
    }

    public void setOnDownloadOnClickListener(View.OnClickListener listener) {
        downloadImage.setVisibility(View.VISIBLE);
        downloadImage.setOnClickListener(listener);
    }

    public void setOnShareOnClickListener(View.OnClickListener listener) {
        shareImage.setVisibility(View.VISIBLE);
        shareImage.setOnClickListener(listener);
    }
}
