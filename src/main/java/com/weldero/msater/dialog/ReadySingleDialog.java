/*
 * Collects either a typed price or the fixed negotiable text "面议", plus one of three arrival-time
 * choices, and hands them to the caller once both are valid. Two string flags in the Builder drive
 * the dialog: priceMode selects typed price ("1") or the fixed text ("2"), and timeOption records
 * which of three rows is ticked ("0" until one is chosen). Tab and row click handlers update each
 * flag together with its visuals, and the text watcher keeps the price field consistent with
 * priceMode. The confirm handler checks both flags before calling OnSingleConfirmListener.
 * setOnConfirmListener must come before build(), which decides then whether the confirm button is
 * shown at all.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.utils.toast.ToastUtils;
import com.zhy.autolayout.AutoLinearLayout;

/**
 * 准备接单 提示弹窗
 */

public class ReadySingleDialog extends Dialog {

    public ReadySingleDialog(Context context) {
        super(context);
    }

    public ReadySingleDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface OnSingleConfirmListener{
        /**
         * price is either the raw typed text, never parsed or range-checked, or "面议"; time is one
         * of three fixed labels.
         */
        void onConfirm(ReadySingleDialog dialog, String price,String time);
    }

    public static class Builder {


        private Context context;
        /**
         * Starts in typed-price mode, so the first tab counts as selected from the moment the
         * dialog is built.
         */
        private String priceMode="1";
        /**
         * "0" means no row is chosen yet; confirm refuses to proceed until a row is tapped.
         */
        private String timeOption="0";

        private AutoLinearLayout timeLayout1,timeLayout2,timeLayout3;
        private ImageView timeIcon1,timeIcon2,timeIcon3;
        private TextView preSaleText,preSaleLine,insuranceText,insuranceLine;
        private EditText priceEdit;


        private OnSingleConfirmListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnConfirmListener(OnSingleConfirmListener listener){
            this.confirmListener=listener;
            return this;
        }
        /**
         * Created together with the Builder, but it reads priceEdit and priceMode, so it only has
         * an effect after build() has found the field and attached it.
         */
        public TextWatcher priceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // in negotiable mode the price text is always kept as "面议"
                if(priceMode.equals("2")&&priceEdit!=null){
                    String text=priceEdit.getText().toString();
                    if(!TextUtils.isEmpty(text)){
                        if(!text.equals("面议")){
                            priceEdit.setText("面议");
                        }
                    }else{
                        priceEdit.setText("面议");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };




        /**
         * Create the dialog with the set up parameters
         */
        public ReadySingleDialog build() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
            // instantiate the dialog with the custom Theme
            final ReadySingleDialog dialog = new ReadySingleDialog(context, R.style.Dialog);

            //inflate the layout and set components state and text
            View layout = inflater.inflate(R.layout.dialog_ready_single, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            timeLayout1=(AutoLinearLayout)layout.findViewById(R.id.dialog_ready_single_time_layout01);
            timeIcon1=(ImageView)layout.findViewById(R.id.dialog_ready_single_time_image01);
            timeLayout2=(AutoLinearLayout)layout.findViewById(R.id.dialog_ready_single_time_layout02);
            timeIcon2=(ImageView)layout.findViewById(R.id.dialog_ready_single_time_image02);
            timeLayout3=(AutoLinearLayout)layout.findViewById(R.id.dialog_ready_single_time_layout03);
            timeIcon3=(ImageView)layout.findViewById(R.id.dialog_ready_single_time_image03);
            preSaleText=(TextView)layout.findViewById(R.id.dialog_ready_single_yugu);
            preSaleLine=(TextView)layout.findViewById(R.id.dialog_ready_single_yugu_line);
            insuranceText=(TextView)layout.findViewById(R.id.dialog_ready_single_mianyi);
            insuranceLine=(TextView)layout.findViewById(R.id.dialog_ready_single_mianyi_line);
            priceEdit=(EditText)layout.findViewById(R.id.dialog_ready_single_price);
            priceEdit.addTextChangedListener(priceWatcher);

            timeLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row handler first compares timeOption, so repeated taps on the row that
                    // is already ticked do no work; all three icons are reset together, so exactly
                    // one shows as ticked.
                    if(!timeOption.equals("1")){
                        timeOption="1";
                        timeIcon1.setImageResource(R.mipmap.icon_confirm);
                        timeIcon2.setImageResource(R.mipmap.icon_confirm_normal);
                        timeIcon3.setImageResource(R.mipmap.icon_confirm_normal);
                    }
                }
            });
            timeLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!timeOption.equals("2")){
                        timeOption="2";
                        timeIcon1.setImageResource(R.mipmap.icon_confirm_normal);
                        timeIcon2.setImageResource(R.mipmap.icon_confirm);
                        timeIcon3.setImageResource(R.mipmap.icon_confirm_normal);
                    }
                }
            });
            timeLayout3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!timeOption.equals("3")){
                        timeOption="3";
                        timeIcon1.setImageResource(R.mipmap.icon_confirm_normal);
                        timeIcon2.setImageResource(R.mipmap.icon_confirm_normal);
                        timeIcon3.setImageResource(R.mipmap.icon_confirm);
                    }
                }
            });
            preSaleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // priceMode is switched before setText(""), so the watcher, which only acts in
                    // mode "2", leaves the cleared field empty for typing.
                    if(!priceMode.equals("1")){
                        preSaleText.setTextColor(0xff212121);
                        preSaleLine.setBackgroundColor(0xfffc0201);
                        insuranceText.setTextColor(0xffcdcdcd);
                        insuranceLine.setBackgroundColor(0xffffffff);
                        priceMode="1";
                        priceEdit.setFocusable(true);
                        priceEdit.setFocusableInTouchMode(true);
                        priceEdit.requestFocus();
                        priceEdit.setText("");
                    }
                }
            });
            insuranceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Focus is removed so the field cannot be edited. priceMode is set first, so
                    // when setText("面议") fires the watcher it already finds matching text.
                    if(!priceMode.equals("2")){
                        preSaleText.setTextColor(0xffcdcdcd);
                        preSaleLine.setBackgroundColor(0xffffffff);
                        insuranceText.setTextColor(0xff212121);
                        insuranceLine.setBackgroundColor(0xfffc0201);
                        priceMode="2";
                        priceEdit.setFocusable(false);
                        priceEdit.setFocusableInTouchMode(false);
                        priceEdit.setText("面议");
                    }
                }
            });
            if(confirmListener!=null){
                ((TextView)layout.findViewById(R.id.dialog_ready_single_sure)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Time is checked before price, so with neither one chosen, the user sees
                        // the time prompt first.
                        if(timeOption.equals("0")){
                            ToastUtils.showTip(context,"请选择最快上门时间");
                            return;
                        }
                        String time="";
                        // "1", "2" and "3" map in order to the 24-hour, 3-day and 7-day labels;
                        // any other non-zero value also falls through to the 7-day label.
                        if(timeOption.equals("1")){
                            time="24小时内上门";
                        }else if(timeOption.equals("2")){
                            time="3天内上门";
                        }else{
                            time="7天内上门";
                        }
                        if(priceMode.equals("1")){
                            String price=priceEdit.getText().toString();
                            if(!TextUtils.isEmpty(price)){
                                confirmListener.onConfirm(dialog,price,time);
                            }else{
                                ToastUtils.showTip(context,"请输入价格");
                                return;
                            }
                        }else{
                            // In negotiable mode the field content is ignored and the fixed text
                            // is sent instead.
                            confirmListener.onConfirm(dialog,"面议",time);
                        }

                    }
                });
            }else{
                // With no listener, the confirm button is removed from the layout instead of being
                // left without a handler.
                layout.findViewById(R.id.dialog_ready_single_sure).setVisibility(View.GONE);
            }

            layout.findViewById(R.id.dialog_ready_single_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setContentView(layout);

            return dialog;
        }
    }

}
