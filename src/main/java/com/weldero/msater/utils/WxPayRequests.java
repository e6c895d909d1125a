/*
 * Asks the server for a WeChat Pay prepay order and turns the reply into a PayReq for the WeChat
 * SDK, with one method for plain payment and one for buying coins. Each method signs a fixed
 * prefix plus the current millis plus a salt, appends the signature and the timestamp to the
 * endpoint URL, and posts the form as UTF-8. A reply code of "200" yields a filled PayReq and
 * "401" yields an empty one. Any other code, or any exception during the request or JSON parsing,
 * yields null.
 */
package com.weldero.msater.utils;

import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONObject;

public class WxPayRequests {

    public static PayReq createPayRequest(Map<String, String> form) {
        try {
            // The same millisecond value is both signed and sent as the timestamp parameter, so
            // the two match on the server side.
            long now = System.currentTimeMillis();
            String salt = SignUtils.sign("wxpay" + now + "YOUR_SIGN_SALT");
            String tradeUrl = Api.wxPayUrl + salt + "&timestamp=" + now;
            String result = Api.postForm(form, "UTF-8", tradeUrl);
            JSONObject object = new JSONObject(result);
            if (object.getString("code").equals("200")) {
                JSONObject detail = object.getJSONObject("data");
                PayReq request = new PayReq();
                request.appId = detail.getString("appid");
                request.prepayId = detail.getString("prepayid");
                request.nonceStr = detail.getString("nonce_str");
                // The reply field is read under the spelling "timestemp", so renaming it here
                // breaks the lookup unless the server changes too.
                request.timeStamp = detail.getString("timestemp");
                request.sign = detail.getString("sign");
                // packageValue and extData are fixed values, not taken from the reply.
                request.packageValue = "Sign=WXPay";
                request.partnerId = detail.getString("mch_id");
                request.extData = "app data";
                return request;
            } else if (object.getString("code").equals("401")) {
                // An empty PayReq lets callers tell a 401 apart from other failures, which return
                // null.
                return new PayReq();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same flow as createPayRequest, except that the signed prefix is "wxbuycoin" and the post
     * goes to wxBuyCoinUrl.
     */
    public static PayReq createBuyCoinRequest(Map<String, String> form) {
        try {
            long now = System.currentTimeMillis();
            String salt = SignUtils.sign("wxbuycoin" + now + "YOUR_SIGN_SALT");
            String tradeUrl = Api.wxBuyCoinUrl + salt + "&timestamp=" + now;
            String result = Api.postForm(form, "UTF-8", tradeUrl);
            JSONObject object = new JSONObject(result);
            if (object.getString("code").equals("200")) {
                JSONObject detail = object.getJSONObject("data");
                PayReq request = new PayReq();
                request.appId = detail.getString("appid");
                request.prepayId = detail.getString("prepayid");
                request.nonceStr = detail.getString("nonce_str");
                request.timeStamp = detail.getString("timestemp");
                request.sign = detail.getString("sign");
                request.packageValue = "Sign=WXPay";
                request.partnerId = detail.getString("mch_id");
                request.extData = "app data";
                return request;
            } else if (object.getString("code").equals("401")) {
                return new PayReq();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
