/*
 * Bottom tab bar of three items, each a layout holding a RadioButton and a label, with
 * currentIndex recording which one is highlighted. Each selection change first calls
 * unselectCurrent to uncheck the old button and turn its label text_black, then checks the new
 * button and turns its label text_light, so this class highlights at most one item. setState maps
 * a tapped layout id to its index and also moves the given ViewPager to page 0, 1 or 2, while
 * setBtnState changes only the highlight.
 */
package com.weldero.msater.view.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoLinearLayout;

public class HomeState extends AutoLinearLayout {

    private Context context;

    /**
     * Clickable containers; their ids are the values setState switches on.
     */
    private AutoLinearLayout item2Layout;
    private AutoLinearLayout item3Layout;
    private AutoLinearLayout item4Layout;

    private RadioButton button2;
    private RadioButton button3;
    private RadioButton button4;

    private TextView text2;
    private TextView text3;
    private TextView text4;

    /**
     * 0 means item 02, 1 means item 03 and 2 means item 04; any other value has nothing selected.
     */
    private int currentIndex;


    public HomeState(Context context) {
        super(context);
        init(context, null);
    }

    public HomeState(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HomeState(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Must run after inflation, since these ids belong to the base_state_item layout that init
     * adds.
     */
    private void findViews() {
        item2Layout = (AutoLinearLayout) findViewById(R.id.state_item_layout02);
        item3Layout = (AutoLinearLayout) findViewById(R.id.state_item_layout03);
        item4Layout = (AutoLinearLayout) findViewById(R.id.state_item_layout04);

        button2 = (RadioButton) findViewById(R.id.state_item_button02);
        button3 = (RadioButton) findViewById(R.id.state_item_button03);
        button4 = (RadioButton) findViewById(R.id.state_item_button04);

        text2 = (TextView) findViewById(R.id.state_item_text02);
        text3 = (TextView) findViewById(R.id.state_item_text03);
        text4 = (TextView) findViewById(R.id.state_item_text04);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.base_state_item, this);

        findViews();

        // Starts with item 02 highlighted, matching the currentIndex 0 set below; unselectCurrent
        // relies on the two agreeing.
        button2.setChecked(true);
        text2.setTextColor(getResources().getColor(R.color.text_light));

        currentIndex = 0;
    }

    /**
     * Reverts only the item named by currentIndex, so the index must change only after this call;
     * an index outside 0 to 2 leaves every item untouched.
     */
    private void unselectCurrent() {
        switch (currentIndex) {
            case 0:
                button2.setChecked(false);
                text2.setTextColor(getResources().getColor(R.color.text_black));
                break;
            case 1:
                button3.setChecked(false);
                text3.setTextColor(getResources().getColor(R.color.text_black));
                break;
            case 2:
                button4.setChecked(false);
                text4.setTextColor(getResources().getColor(R.color.text_black));
                break;
            default:
                break;
        }
    }

    private void selectCurrent() {
        switch (currentIndex) {
            case 0:
                button2.setChecked(true);
                text2.setTextColor(getResources().getColor(R.color.text_light));
                break;
            case 1:
                button3.setChecked(true);
                text3.setTextColor(getResources().getColor(R.color.text_light));
                break;
            case 2:
                button4.setChecked(true);
                text4.setTextColor(getResources().getColor(R.color.text_light));
                break;
            default:
                break;
        }
    }

    /**
     * One listener serves all three items; it receives the tapped layout, whose id can be passed
     * to setState.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        item2Layout.setOnClickListener(listener);
        item3Layout.setOnClickListener(listener);
        item4Layout.setOnClickListener(listener);
    }

    /**
     * An index other than 0, 1 or 2 clears the selection and leaves nothing checked.
     */
    public void setBtnState(int index) {
        unselectCurrent();
        currentIndex = index;
        selectCurrent();
    }

    /**
     * Example: the id state_item_layout03 unhighlights the current item, highlights item 03, sets
     * currentIndex to 1 and shows ViewPager page 1. An unknown id changes nothing, not even the
     * page.
     */
    public void setState(int id, ViewPager viewPager, TitleBarHome titleBar) {
        switch (id) {
            case R.id.state_item_layout02:
                unselectCurrent();
                button2.setChecked(true);
                text2.setTextColor(getResources().getColor(R.color.text_light));
                currentIndex = 0;
                viewPager.setCurrentItem(0);
                break;

            case R.id.state_item_layout03:
                unselectCurrent();
                button3.setChecked(true);
                text3.setTextColor(getResources().getColor(R.color.text_light));
                currentIndex = 1;
                viewPager.setCurrentItem(1);
                break;

            case R.id.state_item_layout04:
                // Same effect as the two cases above, reached through selectCurrent after the
                // index is set.
                unselectCurrent();
                currentIndex = 2;
                selectCurrent();
                viewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
    }
}
