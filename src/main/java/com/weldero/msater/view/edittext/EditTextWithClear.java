/*
 * Adds a clear button to a text field as its right compound drawable: the icon shows only while
 * the field has text, and on a focus change only while the field is also focused, and a tap on its
 * strip empties the field. The widget registers itself with the superclass as its own touch and
 * focus listener. The overridden setters only store the caller's listeners, which run after the
 * internal handling, so outside code cannot displace it.
 */
package com.weldero.msater.view.edittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.weldero.msater.R;

/**
 *
 * 功 能：带清除内容按钮的EditText组件
 *
 */
public class EditTextWithClear extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Icon from the drawableRight set in XML, or else the default resource; kept while hidden so
     * it can be put back.
     */
    private Drawable clearIcon;
    /**
     * Caller's listeners are held here because the overridden setters no longer reach the
     * superclass.
     */
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    //构造方法
    public EditTextWithClear(Context context) {
        super(context);
        initClearIcon();
    }

    public EditTextWithClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public EditTextWithClear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    //初始化清除内容按钮图标
    private void initClearIcon() {
        //获取EditText的DrawableRight,判断是否设置了DrawableRight图片
        clearIcon = getCompoundDrawables()[2];

        if (clearIcon == null) {//如果没有设置图片,则从默认资源中获取
            clearIcon = getResources().getDrawable(getDefaultClearIconId());
        }
        // Needed because setCompoundDrawables draws with the drawable's own bounds and does not
        // size it.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        //默认隐藏清除内容按钮
        setClearIconVisible(false);

        //添加文本变化监听器
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts to text alone, so typing or setText shows the icon even when the field is
                // not focused.
                setClearIconVisible(!TextUtils.isEmpty(getText()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //设置OnTouch监听器,判断是否触摸了清除内容按钮
        super.setOnTouchListener(this);
        //设置OnFocus监听器,判断当前焦点
        super.setOnFocusChangeListener(this);
    }

    //获取资源文件
    private int getDefaultClearIconId() {
        return R.mipmap.kuang_cha;
    }

    //设置清除内容按钮显示或隐藏
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // The left, top and bottom drawables are passed back unchanged so only the right slot
        // toggles.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    //监听焦点改变
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(hasFocus ? !TextUtils.isEmpty(getText()) : false);
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    //监听点击事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //当清除按钮显示且点击了清除按钮，则删除
        if (getCompoundDrawables()[2] != null) {
            // The hit area is the strip from the icon's left edge to the right border: with width
            // 600, right padding 20 and a 48-px icon, any x above 532 counts.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event in that strip is consumed, so the outside listener never sees it;
                // only ACTION_UP clears the text.
                return true;
            }
        }

        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }
        return false;
    }

    //给组件增加焦点监听事件
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        focusListener = l;
    }

    //给组件增加触摸监听事件
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

}
