package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the share SDK's entry point, a sign-in service, so plain: a login opens the
 * platform's app with a login request, QQ for a result on the calling activity, WeChat by a plain
 * start whose answer comes back through the app's wxapi.WXEntryActivity. The answer's extras
 * (openid, accessToken, name, iconurl, gender) become the listener's map; no extras is a cancel.
 */
public class UMShareAPI {
    public static final String ACTION_LOGIN = "com.umeng.socialize.LOGIN";
    private static final int REQUEST_LOGIN = 0x5a7;
    private static final String[] KEYS = {"openid", "accessToken", "name", "iconurl", "gender"};
    private static UMShareAPI api;

    private SHARE_MEDIA pendingPlatform;
    private UMAuthListener pendingListener;

    /**
     * appKey is ignored and only the single instance is created, unlike in the share SDK, which
     * records the app key.
     */
    public static void init(Context context, String appKey) {
        get(context);
    }

    public static synchronized UMShareAPI get(Context context) {
        if (api == null) {
            api = new UMShareAPI();
        }
        return api;
    }

    public boolean isInstall(Context context, SHARE_MEDIA platform) {
        try {
            context.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Completes at once with an empty map and clears nothing, unlike the share SDK, which removes
     * the platform's stored authorization.
     */
    public void deleteOauth(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onComplete(platform, 1, new HashMap<String, String>());
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (!isInstall(activity, platform)) {
            listener.onError(platform, 2, new IllegalStateException(platform.getAppPackage() + " is not installed"));
            return;
        }
        pendingPlatform = platform;
        pendingListener = listener;
        Intent intent = new Intent(ACTION_LOGIN).setPackage(platform.getAppPackage())
                .putExtra("appid", PlatformConfig.getAppId(platform));
        try {
            if (platform == SHARE_MEDIA.WEIXIN) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, REQUEST_LOGIN);
            }
        } catch (RuntimeException e) {
            answer(null, e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            answer(data == null ? new Bundle() : data.getExtras(), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            answer(null, null);
        } else {
            answer(null, new IllegalStateException("login failed: " + resultCode));
        }
    }

    /** WeChat's answer, handed on by WXCallbackActivity. */
    public void onWXAnswer(Intent intent) {
        answer(intent.getExtras(), null);
    }

    private void answer(Bundle extras, Throwable error) {
        SHARE_MEDIA platform = pendingPlatform;
        UMAuthListener listener = pendingListener;
        pendingPlatform = null;
        pendingListener = null;
        if (listener == null) {
            return;
        }
        if (error != null) {
            listener.onError(platform, 2, error);
        } else if (extras == null || extras.isEmpty()) {
            listener.onCancel(platform, 2);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : KEYS) {
                map.put(key, extras.getString(key));
            }
            listener.onComplete(platform, 2, map);
        }
    }
}
