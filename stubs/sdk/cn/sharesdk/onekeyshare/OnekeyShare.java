// Stand-in for ShareSDK's OnekeyShare: show() records what would be shared (OnekeyShare.lastShared) and logs it; nothing leaves the device.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class OnekeyShare {

    /** The fields of the last share shown: platform, title, text, url, titleUrl, siteUrl, imageUrl, imagePath. */
    public static volatile Map<String, String> lastShared;

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setPlatform(String platform) {
        fields.put("platform", platform);
    }

    /** Single sign-on concerns a login to the platform, which never happens here. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        fields.put("title", title);
    }

    public void setText(String text) {
        fields.put("text", text);
    }

    public void setUrl(String url) {
        fields.put("url", url);
    }

    public void setTitleUrl(String titleUrl) {
        fields.put("titleUrl", titleUrl);
    }

    public void setSiteUrl(String siteUrl) {
        fields.put("siteUrl", siteUrl);
    }

    public void setImageUrl(String imageUrl) {
        fields.put("imageUrl", imageUrl);
    }

    public void setImagePath(String imagePath) {
        fields.put("imagePath", imagePath);
    }

    public void show(Context context) {
        lastShared = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        Log.i("ShareSDK", "share " + lastShared);
    }
}
