package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for the share SDK's share request: opens the platform's app with the page, and tells
 * the listener whether the app took it; with the app missing, an error.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            listener.onError(platform, new IllegalStateException(platform.getAppPackage() + " is not installed"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.getAppPackage())
                .setType("text/plain")
                .putExtra("appid", PlatformConfig.getAppId(platform))
                .putExtra("platform", platform.name())
                .putExtra(Intent.EXTRA_SUBJECT, web.getTitle())
                .putExtra(Intent.EXTRA_TEXT, web.getDescription())
                .putExtra("url", web.getUrl());
        try {
            activity.startActivity(intent);
            // Reports success as soon as the app starts, with no onStart or onCancel, unlike the
            // share SDK, which reports once the platform answers.
            listener.onResult(platform);
        } catch (RuntimeException e) {
            listener.onError(platform, e);
        }
    }
}
