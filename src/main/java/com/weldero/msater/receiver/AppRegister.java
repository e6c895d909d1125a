/*
 * Ignores the intent's contents: on every broadcast received, creates a WeChat API handle without
 * an app id, then registers the id held in Api.wxAppId.
 */
package com.weldero.msater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldero.msater.utils.net.Api;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * @Description: 微信注册广播接收器
 */
public class AppRegister extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(Api.wxAppId);
    }
}
