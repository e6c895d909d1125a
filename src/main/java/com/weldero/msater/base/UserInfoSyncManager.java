/*
 * Refreshes the logged-in member's profile from the server, stores it in BaseApplication and the
 * local database, and tells receivers what changed. It then uploads the device's city when it
 * differs, picks or restores a push alias, and reports a push title and phone type back to the
 * server. startSync runs the whole chain on one background task, guarded by the shared syncEnabled
 * flag. Alias registration is handed to aliasHandler, which calls JPush, and aliasCallback either
 * saves the alias to preferences or queues it again through the same handler.
 */
package com.weldero.msater.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.weldero.msater.bean.user.User;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.utils.rom.DeviceRomUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class UserInfoSyncManager {
    private static Context appContext;
    private static SharedPreferences prefs;
    /**
     * Guard against overlapping runs: startSync clears it before queuing work and the background
     * task sets it back once the run finishes or its try block catches an exception.
     */
    public static boolean syncEnabled = true;
    /**
     * Alias chosen in the latest run; aliasCallback writes this field, not its own string
     * argument, to preferences when registration succeeds.
     */
    private static String jpushAlias;
    /**
     * True when the server's frozen_money differs from the previous user's value; cleared again
     * once the balance broadcast is sent.
     */
    private static boolean frozenMoneyChanged;
    private static ApiClient httpClient=new ApiClient();
    /**
     * Server's phone_type from the latest successful fetch, kept outside User; stays "0" until a
     * fetch succeeds and decides which type a title update is sent with.
     */
    private static String phoneType="0";

    /**
     * Fetches and applies the member record off the main thread; the context is used for
     * broadcasts and preferences and is kept in appContext for the alias handler.
     */
    public static void startSync(Context context){
        appContext=context;
        // The non-short-circuit & still needs all three flags true; if any is false the call does
        // nothing.
        if(syncEnabled&BaseApplication.networkConnected&BaseApplication.loggedIn) {
            syncEnabled = false;
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", BaseApplication.currentUser.getUserId());
                    long timestamp = System.currentTimeMillis();
                    // The signature covers the action name plus the same timestamp that is
                    // appended to the URL, so both values must come from this one reading.
                    String signResult = SignUtils.sign("getmember" + timestamp + "SIGN_SALT_PLACEHOLDER");
                    String strResult = httpClient.postForm(params, "UTF-8", Api.getMemberUrl + signResult + "&timestamp=" + timestamp);
                    try {
                        JSONObject jsonResult=new JSONObject(strResult);
                        // Only code "200" rebuilds the user; any other code skips to the city,
                        // alias and title steps with the old user left in place.
                        if(jsonResult.getString("code").equals("200")){
                            JSONObject jsonData=jsonResult.getJSONObject("data");
                            // Each getString throws JSONException when its key is missing, which
                            // the outer catch takes, so one absent field ends the run with nothing
                            // saved and no broadcasts.
                            User user=new User();
                            user.setUserId(jsonData.getString("user_id"));
                            // Compared against the previous user before currentUser is replaced,
                            // otherwise the change could never be seen.
                            boolean activeChanged = !BaseApplication.currentUser.getActive().equals(jsonData.getString("is_active"));
                            user.setActive(jsonData.getString("is_active"));
                            user.setHeadAddress(jsonData.getString("face"));
                            user.setUserName(jsonData.getString("nick"));
                            user.setPhoneNum(jsonData.getString("phone"));
                            user.setMembMoney(jsonData.getString("memb_money"));
                            // Same pattern as activeChanged: the old frozen_money is compared
                            // before the new user takes over.
                            if(BaseApplication.currentUser.getFrozenMoney().equals(jsonData.getString("frozen_money"))){
                                frozenMoneyChanged=false;
                            }else{
                                frozenMoneyChanged=true;
                            }
                            user.setFrozenMoney(jsonData.getString("frozen_money"));
                            user.setSkills(jsonData.getString("skill_id"));
                            user.setTrueName(jsonData.getString("truename"));
                            user.setProvince(jsonData.getString("province"));
                            user.setCounty(jsonData.getString("area"));
                            user.setAddress(jsonData.getString("address"));
                            user.setBankcard(jsonData.getString("bank_card"));
                            user.setWxOpenid(jsonData.getString("wx_openid"));
                            user.setRand_number(jsonData.getString("rand_number"));
                            phoneType=jsonData.getString("phone_type");
                            user.setMargin(jsonData.getString("is_active_s"));
                            user.setBondMoney(jsonData.getString("bond_money"));
                            user.setIsBondMoney(jsonData.getString("is_bond_money"));
                            user.setIsBondMoneyCompany(jsonData.getString("is_bond_money_company"));
                            user.setDiangong_img(jsonData.getString("diangong_img"));
                            user.setSuojiang_img(jsonData.getString("suojiang_img"));
                            user.setIdCardFront(jsonData.getString("idcard_img1"));
                            user.setIdCardReverse(jsonData.getString("idcard_img2"));
                            user.setProOrderCounts(jsonData.getString("ordercounts"));
                            user.setReadyOrderCounts(jsonData.getString("readycounts"));
                            user.setStarnum(jsonData.getString("star"));
                            user.setOrdernum(jsonData.getString("ordernum"));
                            user.setComplaintsnum(jsonData.getString("tstimes"));
                            user.setTjCount(jsonData.getString("tj_cont"));
                            user.setIdCard(jsonData.getString("id_card"));
                            user.setPayPoints(jsonData.getString("pay_points"));
                            user.setIsCompany(jsonData.getString("is_company"));
                            user.setCompanyNo(jsonData.getString("company_no"));
                            user.setCompanyImg(jsonData.getString("company_img"));
                            user.setCompanyName(jsonData.getString("company_name"));
                            user.setDgCoinRank(jsonData.getString("dg_coin_rank"));
                            user.setCurrentCity(jsonData.getString("city"));
                            user.setBondMoneyUser(jsonData.getString("bond_money_user"));
                            user.setBondMoneyCompany(jsonData.getString("bond_money_company"));
                            user.setAccountType(jsonData.getString("account_type"));
                            user.setSkillCount(jsonData.getString("skill_count"));
                            user.setCreatetime(jsonData.getString("best_time"));
                            user.setJoinHd(jsonData.getString("join_hd"));
                            user.setFieldOne(jsonData.getString("eqb_id"));
                            user.setFieldTwo(jsonData.getString("sign_status"));
                            user.setFieldThree(jsonData.getString("chetie"));
                            user.setFieldFour(jsonData.getString("skill_ext"));
                            user.setFieldFive(jsonData.getString("skill_req_status"));
                            user.setFieldSix(jsonData.getString("is_eqb"));
                            // Any missing level of score.pinjia or any missing star key replaces
                            // all five counts with "0", rather than failing the whole run.
                            try {
                                user.setPingJiaOrderNum(new String[]{
                                        jsonData.getJSONObject("score").getJSONObject("pinjia").getString("star1"),
                                        jsonData.getJSONObject("score").getJSONObject("pinjia").getString("star2"),
                                        jsonData.getJSONObject("score").getJSONObject("pinjia").getString("star3"),
                                        jsonData.getJSONObject("score").getJSONObject("pinjia").getString("star4"),
                                        jsonData.getJSONObject("score").getJSONObject("pinjia").getString("star5")
                                });
                            }catch (JSONException e){
                                user.setPingJiaOrderNum(new String[]{"0","0","0","0","0"});
                            }

                            // Marks the refreshed record as logged in, so the saved row keeps that
                            // state.
                            user.setLoginState("1");
                            // Replaced before the database write, so other readers see the new
                            // data even when the save below fails.
                            BaseApplication.currentUser=user;
                            try {
                                // Database errors and an uninitialized manager are both swallowed;
                                // the in-memory user stays current either way.
                                BaseApplication.dbManager.saveOrUpdate(user);
                            }catch (DbException ignored){

                            }catch (IllegalStateException ignored){

                            }

                            // The main page is told to refresh only when is_active changed.
                            if (activeChanged) {
                                BaseApplication.currentUser = user;
                                Intent intent_update_mainpage = new Intent();
                                intent_update_mainpage.setAction("com.weldero.msater.receiver.SingleReceiver");
                                context.sendBroadcast(intent_update_mainpage);
                            }

                            // The profile screen is refreshed on every successful fetch, whatever
                            // changed.
                            Intent intent=new Intent();
                            intent.setAction("com.weldero.msater.receiver.MineReceiver");
                            context.sendBroadcast(intent);

                            // The balance screen is refreshed only when frozen_money moved; the
                            // flag is reset so a later run starts clean.
                            if(frozenMoneyChanged){
                                Intent intent_balance=new Intent();
                                intent_balance.setAction("com.weldero.msater.receiver.BalanceRefreshReceiver");
                                context.sendBroadcast(intent_balance);
                                frozenMoneyChanged=false;
                            }

                            // The star rating and personal receivers are always notified after a
                            // successful fetch.
                            Intent intentStar=new Intent();
                            intentStar.setAction("com.weldero.msater.receiver.StarRatingReceiver");
                            context.sendBroadcast(intentStar);

                            Intent intentPer=new Intent();
                            intentPer.setAction("com.weldero.msater.receiver.PersonalReceiver");
                            context.sendBroadcast(intentPer);

                        }
                        // Runs whatever code the server returned; it reuses the params map, so
                        // user_id is still set and only city is added, and it signs with the
                        // member request's timestamp. The response is not read.
                        if(!BaseApplication.currentUser.getCurrentCity().equals(RegionData.findCurrentCityCode(RegionData.getRegions()))){
                            params.put("user_id", BaseApplication.currentUser.getUserId());
                            params.put("city",RegionData.findCurrentCityCode(RegionData.getRegions()));
                            ApiClient httpUtils=new ApiClient();
                            httpUtils.postForm(params, "UTF-8", Api.updUserInfoUrl + SignUtils.sign("upduserinfo" + timestamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timestamp);
                        }

                        // Stored in the static field because aliasCallback later writes the
                        // accepted alias through it.
                        prefs=context.getSharedPreferences("Msater",Context.MODE_PRIVATE);
                        jpushAlias=prefs.getString("JPUSH_NAME",null);
                        if(jpushAlias==null){
                            // Alias source: Huawei uses cityName, Xiaomi uses districtName, and any
                            // other device uses its serial plus the phone number, or the current
                            // time plus the phone number.
                            if(DeviceRomUtils.isHuaweiRom()&&BaseApplication.cityName!=null){
                                jpushAlias=BaseApplication.cityName;
                            }else if(DeviceRomUtils.isXiaomiRom()&&BaseApplication.districtName!=null){
                                jpushAlias=BaseApplication.districtName;
                            }else{
                                // Build the alias from the device serial, or the current time if none is known
                                String serial=null;
                                try {
                                    // SystemProperties is reached by reflection with "unknown" as
                                    // the default; any failure leaves serial null, and both null
                                    // and "unknown" fall back to the current time.
                                    Class<?> c = Class.forName("android.os.SystemProperties");
                                    Method get = c.getMethod("get", String.class, String.class);
                                    serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
                                } catch (Exception ignored) {
                                }
                                if("unknown".equals(serial)){
                                    jpushAlias=System.currentTimeMillis()+BaseApplication.currentUser.getPhoneNum();
                                }else{
                                    if(serial!=null){
                                        jpushAlias=serial+BaseApplication.currentUser.getPhoneNum();
                                    }else{
                                        jpushAlias=System.currentTimeMillis()+BaseApplication.currentUser.getPhoneNum();
                                    }
                                }
                            }
                            // Caps the alias at 40 characters: a 45-character value keeps its
                            // first 40, while a 13-digit time plus an 11-digit phone number (24
                            // characters) is left as is.
                            if(jpushAlias.length()>40){
                                jpushAlias=jpushAlias.substring(0,40);
                            }
                            // Registration is asynchronous; the alias reaches preferences only
                            // when aliasCallback reports result 0.
                            aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, jpushAlias));
                        }else{
                            // On Huawei or Xiaomi the stored alias is resent only when the ROM value
                            // is known and differs from it.
                            if(DeviceRomUtils.isHuaweiRom()){
                                if(BaseApplication.cityName!=null&&!jpushAlias.equals(BaseApplication.cityName)){
                                    jpushAlias=BaseApplication.cityName;
                                    aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, jpushAlias));
                                }
                            }else if(DeviceRomUtils.isXiaomiRom()){
                                if(BaseApplication.districtName!=null&&!jpushAlias.equals(BaseApplication.districtName)){
                                    jpushAlias=BaseApplication.districtName;
                                    aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, jpushAlias));
                                }
                            }else{
                                // On other devices a stored alias is rebuilt only when it is the
                                // text "null" or empty, using the same serial or time fallback and
                                // 40-character cap as a first-time alias.
                                if(jpushAlias.equals("null")||jpushAlias.equals("")){
                                    String serial=null;
                                    try {
                                        Class<?> c = Class.forName("android.os.SystemProperties");
                                        Method get = c.getMethod("get", String.class, String.class);
                                        serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
                                    } catch (Exception ignored) {
                                    }
                                    if("unknown".equals(serial)){
                                        jpushAlias=System.currentTimeMillis()+BaseApplication.currentUser.getPhoneNum();
                                    }else{
                                        if(serial!=null){
                                            jpushAlias=serial+BaseApplication.currentUser.getPhoneNum();
                                        }else{
                                            jpushAlias=System.currentTimeMillis()+BaseApplication.currentUser.getPhoneNum();
                                        }
                                    }
                                    if(jpushAlias.length()>40){
                                        jpushAlias=jpushAlias.substring(0,40);
                                    }
                                    aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, jpushAlias));
                                }
                            }
                        }

                        // The server's rand_number mirrors the push title. It is re-sent when the
                        // title differs, or on Huawei and Xiaomi when phone_type does not match the
                        // ROM.
                        if(BaseApplication.currentUser.getRand_number()!=null){
                            // Example: the server has phone_type "0" and rand_number equal to
                            // cityName; the title matches but phoneType is not "1", so an update
                            // is still sent.
                            if(DeviceRomUtils.isHuaweiRom()&&BaseApplication.cityName!=null){
                                if(!BaseApplication.cityName.equals(BaseApplication.currentUser.getRand_number())||!phoneType.equals("1")){
                                    updateUserInfo("1",BaseApplication.cityName);
                                }
                            }else if(DeviceRomUtils.isXiaomiRom()&&BaseApplication.districtName!=null){
                                if(!BaseApplication.districtName.equals(BaseApplication.currentUser.getRand_number())||!phoneType.equals("2")){
                                    updateUserInfo("2",BaseApplication.districtName);
                                }
                            }else{
                                // Other devices compare only the alias with rand_number; on a
                                // mismatch the server's type is sent back unchanged when it is "1"
                                // or "2", otherwise "0".
                                if(!jpushAlias.equals(BaseApplication.currentUser.getRand_number())){
                                    String type;
                                    if(phoneType.equals("1")){
                                        type="1";
                                    }else if(phoneType.equals("2")){
                                        type="2";
                                    }else{
                                        type="0";
                                    }
                                    updateUserInfo(type,jpushAlias);
                                }
                            }
                        }else{
                            // With no rand_number on record, a title is always sent, chosen by the
                            // same ROM rules as above.
                            String type;
                            String title;
                            if(DeviceRomUtils.isHuaweiRom()&&BaseApplication.cityName!=null){
                                type="1";
                                title=BaseApplication.cityName;
                            }else if(DeviceRomUtils.isXiaomiRom()&&BaseApplication.districtName!=null){
                                type="2";
                                title=BaseApplication.districtName;
                            }else{
                                if(phoneType.equals("1")){
                                    type="1";
                                }else if(phoneType.equals("2")){
                                    type="2";
                                }else{
                                    type="0";
                                }
                                title=jpushAlias;
                            }
                            updateUserInfo(type,title);
                        }
                        // Reopens the guard so the next startSync call can run.
                        syncEnabled=true;
                    } catch (Exception ignored) {
                        syncEnabled=true;
                    }
                }
            });
        }
    }

    /**
     * Posts the phone type and push title synchronously on the calling thread, here the sync
     * task's background thread.
     */
    private static void updateUserInfo(String type,String title){
        Map<String, String> params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("phone_type",type);
        params.put("rand_number",title);
        long timestamp = System.currentTimeMillis();
        String signResult = SignUtils.sign("upduserinfo" + timestamp + "SIGN_SALT_PLACEHOLDER");
        String result = httpClient.postForm(params, "UTF-8", Api.updUserInfoUrl + signResult + "&timestamp=" + timestamp);
        try {
            JSONObject jsonResult=new JSONObject(result);
            // Both "200" and "400" count as accepted; the local rand_number is updated so the next
            // sync compares against the sent title and does not send it again.
            if(jsonResult.getString("code").equals("200")||jsonResult.getString("code").equals("400")){
                BaseApplication.currentUser.setRand_number(title);
                try {
                    BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                }catch (DbException ignored){

                }catch (IllegalStateException ignored){

                }
            }
        }catch (JSONException ignored){

        }
    }

    /**
     * Handles JPush's answer to setAliasAndTags; the first argument is the result code and the
     * second the alias that was sent.
     */
    private static final TagAliasCallback aliasCallback=new TagAliasCallback() {
        @Override
        public void gotResult(int i, String s, Set<String> set) {
            switch (i){
                case 0:
                    // Result 0 persists the alias with a synchronous commit, so the next sync
                    // takes the stored-alias branch instead of building a new one.
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putString("JPUSH_NAME",jpushAlias);
                    editor.commit();
                    break;
                case 6002:
                    // Result 6002 sends the same alias again after 60000 ms (1000 * 60).
                    aliasHandler.sendMessageDelayed(aliasHandler.obtainMessage(1003, s),1000*60);
                    break;
                case 6004:
                    // Result 6004 sends the alias again at once, cut to 40 characters when longer.
                    if(s.length()>40){
                        aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, s.substring(0,40)));
                    }else{
                        aliasHandler.sendMessage(aliasHandler.obtainMessage(1003, s));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class; every
     * alias request, including delayed retries, passes through message 1003 with the alias in obj.
     */
    private final static Handler aliasHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1003:
                    // Uses appContext from the latest startSync call; no tags are set, and the
                    // result goes to aliasCallback.
                    JPushInterface.setAliasAndTags(appContext,(String)msg.obj,null,aliasCallback);
                    break;
                default:
                    break;
            }
        }
    };
}
