package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the share SDK's platform keys: keeps each platform's app id. */
public class PlatformConfig {
    private static final Map<SHARE_MEDIA, String> appIds = new HashMap<SHARE_MEDIA, String>();

    /**
     * appSecret is dropped here, unlike in the share SDK, which keeps it together with the app id.
     */
    public static void setWeixin(String appId, String appSecret) {
        appIds.put(SHARE_MEDIA.WEIXIN, appId);
        appIds.put(SHARE_MEDIA.WEIXIN_CIRCLE, appId);
    }

    public static void setQQZone(String appId, String appKey) {
        appIds.put(SHARE_MEDIA.QQ, appId);
        appIds.put(SHARE_MEDIA.QZONE, appId);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        appIds.put(SHARE_MEDIA.SINA, appKey);
    }

    static String getAppId(SHARE_MEDIA platform) {
        return appIds.get(platform);
    }
}
