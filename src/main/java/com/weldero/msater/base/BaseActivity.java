package com.weldero.msater.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

/*
 * Activity基类
 */

public class BaseActivity extends Activity {
	
	/**
	 * Android calls this two-argument overload only for persistable activities. Ordinary launches
	 * skip ActivityHelper.init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		ActivityHelper.init(this);
	}
}
