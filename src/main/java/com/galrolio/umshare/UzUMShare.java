/*
 * Script-callable module whose jsmethod_ methods show a share menu, report whether QQ or WeChat is
 * installed, and run QQ or WeChat login. The constructor reads keys from the module's feature
 * configuration, initializes UMShareAPI and registers the credentials for each platform. A login
 * call stores its context, clears any earlier authorization and starts QQLoginActivity with
 * request code 10. onActivityResult then answers that stored context with a JSON object. Because
 * only one context is kept, a second login before the first finishes takes over the reply.
 */
package com.galrolio.umshare;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UzUMShare extends UZModule {

    /**
     * Set by each login call and read back in onActivityResult, so only the most recent caller
     * receives the login result.
     */
    private UZModuleContext mUZModuleContext;
    /**
     * Results that arrive with any other request code are ignored by onActivityResult.
     */
    private int request_code = 10;

    public UZModuleContext getmUZModuleContext() {
        return mUZModuleContext;
    }

    public void setmUZModuleContext(UZModuleContext mUZModuleContext) {
        this.mUZModuleContext = mUZModuleContext;
    }

    /**
     * @param uzWebView webView
     */
    public UzUMShare(UZWebView uzWebView) {
        super(uzWebView);

        // Each value is looked up by a section name and a key in the module's feature
        // configuration.
        String appKey = getFeatureValue("UMShare", "apiKey");
        UMShareAPI.init(mContext, appKey);
        Config.DEBUG = false;
        QueuedWork.isUseThreadPool = true;
        UMShareAPI.get(mContext);

        // 设置微信AppId，appSecret
        String wxApiKey = getFeatureValue("UMShare", "apiKeyWX");
        String wxApiSecret = getFeatureValue("UMShare", "apiSecretWX");
        // 设置QQ AppId
        String qqApiKey = getFeatureValue("UMShare", "apiKeyqq");
        // 设置sina APPkey，Secret，redirectURL
        String sinaWBApiKey = getFeatureValue("sina", "apiKey");
        String sinaWBApiSecret = getFeatureValue("sina", "apiSecret");
        String sinaWBRedirectURL = getFeatureValue("sina", "redirectURL");
        PlatformConfig.setWeixin(wxApiKey, wxApiSecret);
        PlatformConfig.setQQZone(qqApiKey, qqApiKey);
        PlatformConfig.setSinaWeibo(sinaWBApiKey, sinaWBApiSecret, sinaWBRedirectURL);
    }

    /**
     * 分享网页
     *
     * @param moduleContext moduleContext
     */
    public void jsmethod_shareWebPage(UZModuleContext moduleContext) {
        // The share list is built from this call's context, so any answer from the menu goes to
        // this caller.
        ShareMenu shareMenu = new ShareMenu(moduleContext, mContext);
        shareMenu.showShareList();
    }

    /**
     * QQ是否已安装
     *
     * @param moduleContext moduleContext
     */
    public void jsmethod_installedQQ(UZModuleContext moduleContext) {
        // Installed state is sent back right away as {"status": true|false}.
        boolean installed = isAppInstalled(mContext, SHARE_MEDIA.QQ);
        appInstalledCallback(moduleContext, installed);
    }

    /**
     * 微信是否已安装
     *
     * @param moduleContext moduleContext
     */
    public void jsmethod_installedWX(UZModuleContext moduleContext) {
        boolean installed = isAppInstalled(mContext, SHARE_MEDIA.WEIXIN);
        appInstalledCallback(moduleContext, installed);
    }

    public void jsmethod_QQlogin(UZModuleContext moduleContext) {
        setmUZModuleContext(moduleContext);
        // Removes any stored authorization for QQ before the login screen starts. The call does
        // not wait for that removal to finish, and its outcome is ignored.
        logout(SHARE_MEDIA.QQ);
        Intent intent = new Intent(getContext(), QQLoginActivity.class);
        intent.putExtra("platform", "QQ");
        startActivityForResult(intent, request_code);
    }

    public void jsmethod_WXlogin(UZModuleContext moduleContext) {
        setmUZModuleContext(moduleContext);
        logout(SHARE_MEDIA.WEIXIN);
        Intent intent = new Intent(getContext(), QQLoginActivity.class);
        intent.putExtra("platform", "WEIXIN");
        startActivityForResult(intent, request_code);
    }

    /**
     * 是否安装
     *
     * @param context  context
     * @param platform 平台
     * @return boolean
     */
    private boolean isAppInstalled(Context context, SHARE_MEDIA platform) {
        return UMShareAPI.get(context).isInstall(getContext(), platform);
    }

    /**
     * Every listener callback is empty, so a failed removal is silent and never reaches the
     * script.
     */
    private void logout(SHARE_MEDIA platform) {
        UMShareAPI.get(mContext).deleteOauth(mContext, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check drops a result that arrives before any login call has stored a context.
        if (requestCode == request_code && getmUZModuleContext() != null) {
            // 12 is QQLoginActivity's success code. For example, a cancel returns 14, and that
            // goes to the else branch with empty strings and status false.
            if (resultCode == 12) {
                // The data intent is read only for code 12, which QQLoginActivity always sends
                // with an intent attached.
                loginCallback(getmUZModuleContext(),
                        data.getStringExtra("openId"),
                        data.getStringExtra("accessToken"),
                        data.getStringExtra("nickname"),
                        data.getStringExtra("figureurl_qq_1"),
                        data.getStringExtra("gender"),
                        true);
            } else {
                loginCallback(getmUZModuleContext(), "", "", "", "", "", false);
            }
        }
    }

    /**
     * 登陆执行js回调
     *
     * @param moduleContext uzModule
     * @param openId        openid
     * @param accessToken   accessToken
     * @param nickname      nickname
     * @param iconurl       iconUrl
     * @param gender        gender
     * @param status        result
     */
    public void loginCallback(UZModuleContext moduleContext, String openId, String accessToken, String nickname, String iconurl, String gender, boolean status) {
        // The JSON keys match the intent extras that QQLoginActivity fills, and status tells
        // success from failure.
        JSONObject ret = new JSONObject();
        try {
            ret.put("openId", openId);
            ret.put("accessToken", accessToken);
            ret.put("nickname", nickname);
            ret.put("figureurl_qq_1", iconurl);
            ret.put("gender", gender);
            ret.put("status", status);
            // Passing false as the second argument to success keeps the call's callback open for
            // later answers.
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销执行的JS回调
     *
     * @param moduleContext uzModule
     * @param status        result
     */
    public void logoutCallback(UZModuleContext moduleContext, boolean status) {
        // Replies with only a status flag.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用是否安装的JS回调
     *
     * @param moduleContext uzModule
     * @param status        result
     */
    public void appInstalledCallback(UZModuleContext moduleContext, boolean status) {
        // Sends the boolean from isAppInstalled as status.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
