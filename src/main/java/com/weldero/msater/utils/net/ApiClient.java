/*
 * Sends a form POST by the same rules as Api.postForm, built from Api.toQueryString and
 * Api.readStream, but keeps its retry counter in an instance field. Each client therefore counts
 * its own attempts and does not touch the static counter in Api.
 */
package com.weldero.msater.utils.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ApiClient {

    /**
     * 请求顺序的索引
     */
    public String hostIndex = "1";

    //切换请求
    public String changeRequest(String url) {
        // Moves hostIndex from "1" to "2" and from "2" to "3", and otherwise to "4". postForm
        // retries while it is "2" or "3", which gives a fresh client at most three attempts.
        if (hostIndex.equals("1")) {
            hostIndex = "2";
        } else if (hostIndex.equals("2")) {
            hostIndex = "3";
        } else {
            hostIndex = "4";
        }
        String preFix = "http://www.service.example";
        return url.replaceFirst(preFix, "http://www.service.example");
    }

    public String postForm(Map<String, String> params, String charset, String strUrl) {
        String host = changeRequest(strUrl);
        StringBuffer data = Api.toQueryString(params, charset);
        byte[] dataBytes = data.toString().getBytes();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(host);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(dataBytes);
            outputStream.close();

            int response = conn.getResponseCode();
            String result = "";
            if (response == HttpURLConnection.HTTP_OK) {//如果返回正常，则执行

                InputStream inptStream = conn.getInputStream();
                result = Api.readStream(inptStream, outputStream);
                // Resetting on success lets the same client be reused with three attempts again.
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
        if (hostIndex.equals("2") || hostIndex.equals("3")) {
            // The retry passes host, the URL already run through changeRequest, so it is processed
            // again on each attempt. When every attempt fails, the method returns an empty string.
            return postForm(params, charset, host);
        }
        hostIndex = "1";
        return "";
    }

}
