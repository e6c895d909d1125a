package com.weldero.msater.base;

import com.weldero.msater.start.Player;

/** Robolectric makes the app with this in place of BaseApplication (Test + its name): each onCreate is a new process. */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        Player.newProcess();
        super.onCreate();
    }
}
