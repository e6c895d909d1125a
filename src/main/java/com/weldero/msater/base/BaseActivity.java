package com.weldero.msater.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

/*
 * Activity基类
 */

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
	}

	/**
	 * Android calls this two-argument overload only for persistable activities. Its super call
	 * delegates to onCreate(Bundle), which runs ActivityHelper.init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}
}
