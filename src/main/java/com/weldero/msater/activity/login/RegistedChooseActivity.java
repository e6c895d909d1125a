/*
 * Lets the user pick one of two registration types. Three buttons share a single click handler.
 * Its switch maps each choice to a code for choose, which puts the code into the result and closes
 * the screen; any other button just closes it.
 */
package com.weldero.msater.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weldero.msater.R;

/**
 * 选择注册类型: personal or company. Returns RESULT_OK with "registedType" ("1" personal,
 * "2" company); LoginActivity then opens RegistedActivity with it.
 */
public class RegistedChooseActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registed_choose);
        findViewById(R.id.registed_choose_back).setOnClickListener(this);
        findViewById(R.id.registed_choose_personal).setOnClickListener(this);
        findViewById(R.id.registed_choose_company).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registed_choose_personal:
                choose("1");
                break;
            case R.id.registed_choose_company:
                choose("2");
                break;
            default:
                // Only the back button reaches this branch. Finishing without setResult returns
                // RESULT_CANCELED with no data, so the caller sees no registedType.
                finish();
                break;
        }
    }

    /**
     * Setting the result before finish matters, because finish returns whatever result is set at
     * that moment.
     */
    private void choose(String registedType) {
        Intent data = new Intent();
        data.putExtra("registedType", registedType);
        setResult(RESULT_OK, data);
        finish();
    }
}
