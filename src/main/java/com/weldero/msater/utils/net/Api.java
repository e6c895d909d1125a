/*
 * Collects the server endpoints, each a URL whose query ends in "sign=" so the caller appends a
 * signature and any further parameters, together with shared POST helpers. postForm form-encodes a
 * map with toQueryString, writes it to the endpoint, and reads a 200 reply with readStream. On any
 * other reply or an I/O error it retries through rotateHost, which steps the static hostIndex
 * counter that every caller shares. loadCategories shows the full path: it signs a timestamped
 * request, posts it through ApiClient, and parses the JSON reply into BaseApplication.cityList.
 */
package com.weldero.msater.utils.net;

import android.os.Environment;
import android.util.Log;

import com.weldero.msater.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {


    /**
     * Like the newreg variant below, this URL carries an extra methods parameter before sign=, so
     * the signature is appended after it.
     */
    public static String phoneCallBackForgetUrl = "http://www.service.example/index.php/Api3/index/?method=getPhoneCallBack&methods=forget&sign=";
    public static String getPhoneBackUrl = "http://www.service.example/index.php/Api3/index/?method=getPhoneBack&sign=";
    public static String smRegisterUrl = "http://www.service.example/index.php/Api3/index/?method=smRegister&sign=";
    public static String memberLoginUrl = "http://www.service.example/index.php/Api3/index/?method=memberLogin&sign=";
    public static String pillInformationUrl = "http://www.service.example/index.php/Api3/index/?method=pillInformation&sign=";
    public static String getMemberUrl = "http://www.service.example/index.php/Api3/index/?method=getMember&sign=";
    public static String resetPasswordUrl = "http://www.service.example/index.php/Api3/index/?method=resetPassword&sign=";
    public static String updPasswordUrl = "http://www.service.example/index.php/Api3/index/?method=updPassword&sign=";
    public static String updPhoneUrl = "http://www.service.example/index.php/Api3/index/?method=updPhone&sign=";
    public static String updUserInfoUrl = "http://www.service.example/index.php/Api3/index/?method=updUserInfo&sign=";
    public static String updUserAddressUrl = "http://www.service.example/index.php/Api3/index/?method=updUserAddress&sign=";
    public static String getSkillUrl = "http://www.service.example/index.php/Api3/index/?method=getSkill&sign=";
    public static String getAllWarningUrl = "http://www.service.example/index.php/Api3/index/?method=getAllWarning&sign=";
    public static String getSkill21Url = "http://www.service.example/index.php/Api3/index/?method=getSkill21&sign=";
    public static String getJsonAreaUrl = "http://www.service.example/index.php/Api3/index/?method=getJsonArea&sign=";
    public static String getProdInfo2Url = "http://www.service.example/index.php/Api3/index/?method=getProdInfo2&sign=";
    public static String getOrderListUrl = "http://www.service.example/index.php/Api3/index/?method=getOrderList&sign=";
    public static String createOrderUrl = "http://www.service.example/index.php/Api3/index/?method=createOrder&sign=";
    public static String createOrderReadyUrl = "http://www.service.example/index.php/Api3/index/?method=createOrderReady&sign=";
    public static String getOrderUrl = "http://www.service.example/index.php/Api3/index/?method=getOrder&sign=";
    public static String getOrderReadyUrl = "http://www.service.example/index.php/Api3/index/?method=getOrderReady&sign=";
    public static String getOrder21Url = "http://www.service.example/index.php/Api3/index/?method=getOrder21&sign=";
    public static String deleteOrderUrl = "http://www.service.example/index.php/Api3/index/?method=deleteOrder&sign=";
    public static String cannelOrderReadyUrl = "http://www.service.example/index.php/Api3/index/?method=cannelOrderReady&sign=";
    public static String getSmessUrl = "http://www.service.example/index.php/Api3/index/?method=getSmess&sign=";
	public static String newPushChatUrl = "http://www.service.example/index.php/Api3/index/?method=getNewPushChat&sign=";
    public static String unCustomerUrl = "http://www.service.example/index.php/Api3/index/?method=unCustomer&sign=";
    public static String cancelOrderUrl = "http://www.service.example/index.php/Api3/index/?method=cancelOrder&sign=";
    public static String updateOrderUrl = "http://www.service.example/index.php/Api3/index/?method=updateOrder&sign=";
    /**
     * Unlike the other endpoints here, this one is served under the Api2 path rather than Api3.
     */
    public static String completeImgOrderUrl = "http://www.service.example/index.php/Api2/index/?method=completeimgOrder&sign=";
    public static String wxQrCodeUrl = "http://www.service.example/index.php/Api3/index/?method=wxQrCode&sign=";
    public static String payByClientUrl = "http://www.service.example/index.php/Api3/index/?method=payByClient&sign=";
    public static String wxPayUrl = "http://www.service.example/index.php/Api3/index/?method=wxPay&sign=";
    public static String wxBuyCoinUrl = "http://www.service.example/index.php/Api3/index/?method=wxBuyCoin&sign=";
    public static String getMemberMoneyUrl = "http://www.service.example/index.php/Api3/index/?method=getMemberMoney&sign=";
    public static String posMemberMoneyUrl = "http://www.service.example/index.php/Api3/index/?method=posMemberMoney&sign=";
    public static String posBondMoneyUrl = "http://www.service.example/index.php/Api3/index/?method=posBondMoney&sign=";
    public static String orderListMessageUrl = "http://www.service.example/index.php/Api3/index/?method=OrderListMessage&sign=";
    public static String getMessageUrl = "http://www.service.example/index.php/Api3/index/?method=getMessage&sign=";
    public static String createCommUrl = "http://www.service.example/index.php/Api3/index/?method=createComm&sign=";
    public static String getAllPinjiaUrl = "http://www.service.example/index.php/Api3/index/?method=getAllPinjia&sign=";
    public static String updateMessageUrl = "http://www.service.example/index.php/Api3/index/?method=updateMessage&sign=";
    public static String deleteMessageUrl = "http://www.service.example/index.php/Api3/index/?method=deleteMessage&sign=";
    public static String addPushChatUrl = "http://www.service.example/index.php/Api3/index/?method=addPushChat&sign=";
    public static String getPushChatUrl = "http://www.service.example/index.php/Api3/index/?method=getPushChat&sign=";
    public static String getVerifyUrl = "http://www.service.example/index.php/Api3/index/?method=getVerify&sign=";
    public static String updateFileUrl = "http://www.service.example/index.php/Api3/index/?method=updateFile&sign=";
    public static String getPushMessageUrl = "http://www.service.example/index.php/Api3/index/?method=getPushMessage&sign=";

    public static String checkRegInfoUrl = "http://www.service.example/index.php/Api3/index/?method=checkRegInfo&sign=";
    public static String getHdUrl = "http://www.service.example/index.php/Api3/index/?method=getHd&sign=";


    public static String userSignPdfUrl = "http://www.service.example/index.php/Api3/index/?method=userSignPDF&sign=";
    /** 新注册的电话回访的协议 */
    public static String phoneCallBackNewRegUrl = "http://www.service.example/index.php/Api3/index/?method=getPhoneCallBack&methods=newreg&sign=";
    /** 企业签到请求 */
    public static String companySignUrl = "http://www.service.example/index.php/Api3/index/?method=companySign&sign=";
    public static String getGiftUrl = "http://www.service.example/index.php/Api3/index/?method=getGift&sign=";
    public static String addGiftListUrl = "http://www.service.example/index.php/Api3/index/?method=addGiftList&sign=";
    public static String getGiftListUrl = "http://www.service.example/index.php/Api3/index/?method=getGiftList&sign=";
    public static String getCoinListUrl = "http://www.service.example/index.php/Api3/index/?method=getCoinList&sign=";
    public static String buyCoinUrl = "http://www.service.example/index.php/Api3/index/?method=buyCoin&sign=";
    public static String smemberFormUrl = "http://www.service.example/index.php/Api3/index/?method=smemberForm&sign=";
    /** 获取服务器APP最新版本信息 */
    public static String appVersionUrl = "http://www.service.example/index.php/Api3/index/?method=appVersion&sign=";


    /** 文件保存路径前缀 */
    public static String detectFilePrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/detect/servicemaster#";
    /** 文件保存路径 */
    public static File detectDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/detect");
    /** 微信开放平台 - 当前App的AppId */
    public static String wxAppId = "YOUR_WX_APP_ID";


    /**
     * 请求顺序的索引
     */
    public static String hostIndex = "1";


    /**
     * Joins entries as key=value pairs separated by '&', encoding only the values, so {"a": "1 2"}
     * becomes "a=1+2"; keys go in unencoded and the order follows the map's iteration order.
     */
    public static StringBuffer toQueryString(Map<String, String> params, String charset) {
        StringBuffer buffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(URLEncoder.encode(entry.getValue(), charset));
                buffer.append("&");
            }
            // Drops the trailing '&'. With an empty map the length is 0, deleteCharAt(-1) throws,
            // and the catch turns that into an empty result.
            buffer.deleteCharAt(buffer.length() - 1);
        } catch (Exception e) {
        }
        // Any exception, such as an unsupported charset name, is swallowed, so the caller gets
        // whatever pairs were built before it.
        return buffer;
    }


    /**
     * Drains the input in 1024-byte chunks into memory and decodes it with the platform default
     * charset. A read failure resets the buffer, so a partly read reply comes back as an empty
     * string rather than as truncated text.
     */
    public static String readStream(InputStream inptStream, OutputStream outputStream) {
        String result;
        int len = 0;
        byte[] data = new byte[1024];
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            while ((len = inptStream.read(data)) != -1) {
                byteStream.write(data, 0, len);
            }
        } catch (IOException e) {
            byteStream.reset();
        }
        result = new String(byteStream.toByteArray());
        try {
            // All three streams are closed here, including the request stream handed in by
            // postForm. If one close throws, the later ones are skipped and only a log line
            // records it.
            byteStream.close();
            inptStream.close();
            outputStream.close();
        } catch (IOException e) {
            Log.d("connect", "IOException");
        }
        return result;
    }


    //切换请求
    public static String rotateHost(String strUrl) {
        // Steps hostIndex from "1" to "2", from "2" to "3", and from anything else to "4".
        // postForm retries only while the value is "2" or "3", so this counter limits one postForm
        // call to three attempts.
        if (hostIndex.equals("1")) {
            hostIndex = "2";
        } else if (hostIndex.equals("2")) {
            hostIndex = "3";
        } else {
            hostIndex = "4";
        }
        String preFix = "http://www.service.example";
        strUrl = strUrl.replaceFirst(preFix, "http://www.service.example");
        return strUrl;
    }


    //POST表单提交请求
    public static String postForm(Map<String, String> params, String charset, String strUrl) {
        // Rotating before the first attempt moves hostIndex from "1" to "2", which is what lets
        // the failure branch retry.
        strUrl = rotateHost(strUrl);

        StringBuffer data = toQueryString(params, charset);
        // The body bytes use the platform default charset, and Content-Length is taken from this
        // same array, so the two always match.
        byte[] dataBytes = data.toString().getBytes();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set, to 3000 ms; no read timeout is set here.
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and waits for the status line.
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(dataBytes);
            outputStream.close();

            // Any status other than 200, including redirects and server errors, skips the read and
            // falls through to the retry check, just like an IOException.
            int response = conn.getResponseCode();
            String result = "";
            if (response == HttpURLConnection.HTTP_OK) {//如果返回正常，则执行

                InputStream inptStream = conn.getInputStream();
                result = readStream(inptStream, outputStream);
                // A success resets the shared counter, so the next call starts again with three
                // attempts.
                hostIndex = "1";
                return result;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // With the counter at "1", the first attempt rotates it to "2" and fails. The retry
        // rotates it to "3" and fails, and the third attempt rotates it to "4" and fails. The
        // counter is then reset and an empty string is returned, so callers must treat "" as
        // failure.
        if (hostIndex.equals("2") || hostIndex.equals("3")) {
            // The retry reuses the already rotated URL, so rotateHost runs on it again.
            return postForm(params, charset, strUrl);
        }
        hostIndex = "1";
        return "";
    }

    //加载分类信息
    public static void loadCategories() {
        // The same millisecond timestamp goes into both the signed string and the timestamp query
        // parameter, so the two values the server sees always agree.
        long timestamp = System.currentTimeMillis();
        // The string passed to SignUtils.sign is the lowercase method name, then the timestamp,
        // then the salt, joined with no separators.
        String loadCategoriesSign = SignUtils.sign("getskill21" + timestamp + "YOUR_SIGN_SALT");

        String url = Api.getSkill21Url + loadCategoriesSign + "&timestamp=" + timestamp;

        // An empty map sends an empty body, since toQueryString returns nothing for it.
        Map<String, String> map = new HashMap<String, String>();

        // A new ApiClient keeps its own hostIndex, so this request gets up to three attempts
        // whatever the static counter in this class holds.
        ApiClient client = new ApiClient();
        String body = client.postForm(map, "UTF-8", url);

        try {
            // 获得JSON
            JSONObject json = new JSONObject(body);
            // An empty reply from a failed request makes the JSONObject constructor throw, which
            // the catch turns into a null cityList. A reply whose code is anything but "200" also
            // leaves it null, so readers must check for null.
            if(!(json.getString("code").equals("200"))){
                BaseApplication.cityList = null;
                return;
            }

            // The list is assigned before parsing, so if a later entry fails to parse, the catch
            // replaces the partly filled list with null.
            BaseApplication.cityList = new ArrayList<>();

            // The expected shape is a data array of objects with id, cat_name and a cats array,
            // each item of which has id and title. A missing key throws JSONException.
            JSONArray jsonArray = json.getJSONArray("data");
            for(int i = 0; i < jsonArray.length(); i++){
                // 拿到一级分类
                com.weldero.msater.bean.skill.SkillsList skillsList = new com.weldero.msater.bean.skill.SkillsList();
                JSONObject object1 = jsonArray.getJSONObject(i);
                skillsList.setId(object1.getString("id"));
                skillsList.setCatName(object1.getString("cat_name"));
                JSONArray jArray = object1.getJSONArray("cats");

                List<com.weldero.msater.bean.skill.Skills> skillsChild = new ArrayList<>();
                for(int m = 0; m < jArray.length(); m++){
                    // 拿到二级分类
                    JSONObject object2 = jArray.getJSONObject(m);
                    com.weldero.msater.bean.skill.Skills skills = new com.weldero.msater.bean.skill.Skills();
                    skills.setId(object2.getString("id"));
                    skills.setTitle(object2.getString("title"));
                    skillsChild.add(skills);
                }
                skillsList.setSkillsList(skillsChild);
                BaseApplication.cityList.add(skillsList);
            }
        } catch (JSONException e) {
            BaseApplication.cityList = null;
        }
    }


}
