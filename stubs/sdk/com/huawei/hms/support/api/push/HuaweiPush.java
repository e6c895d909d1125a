// Stand-in for HMS's HuaweiPush: the push API; without HMS a token request fails and no push state is sent.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {

    public static final Api PUSH_API = new Api("HuaweiPush.API");

    public static class HuaweiPushApi {

        public static void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
        }

        public static void enableReceiveNotifyMsg(HuaweiApiClient client, boolean enable) {
        }

        /** A token would arrive as a broadcast to PushReceiver; unconnected, the request fails. */
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            int code = client != null && client.isConnected() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
            return new PendingResult<TokenResult>(new TokenResult(code));
        }

        public static void getPushState(HuaweiApiClient client) {
        }
    }
}
