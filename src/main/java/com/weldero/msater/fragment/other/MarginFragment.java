/*
 * Shows the current user's bond money as a yuan amount with two decimals, and closes the host
 * activity when the confirm button is tapped.
 */
package com.weldero.msater.fragment.other;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;

public class MarginFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private TextView moneyView;
    private TextView sureButton;

    private void initViews() {
        moneyView = rootView.findViewById(R.id.margin_money);
        sureButton = rootView.findViewById(R.id.margin_sure);
    }

    private void bindListeners() {
        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener, so any other id falls through
        // to default and does nothing.
        switch (v.getId()) {
            case R.id.margin_sure:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_margin, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        DecimalFormat df = new DecimalFormat("0.00");
        // getBondMoney() is read as a count of hundredths and divided by 100: "12345" becomes
        // 123.45 and shows as "¥123.45", while "5" shows as "¥0.05". A value that is not a number
        // makes Float.parseFloat throw while the view is being created.
        moneyView.setText("¥" + df.format(Float.parseFloat(BaseApplication.currentUser.getBondMoney()) / 100f));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
