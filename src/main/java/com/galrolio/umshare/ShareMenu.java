/*
 * Shows a dialog of five share targets and, on a pick, shares a web page built from the module
 * call's url, title and description to that platform. The click handler passes the picked platform
 * to share. Its listener then answers the call through callback, with status true on a result and
 * false on an error.
 */
package com.galrolio.umshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of platforms UzUMShare sets keys for; a pick shares the call's web page (url, title,
 * description) there, and the page gets status true when the platform's app took it.
 */
public class ShareMenu {
    /**
     * NAMES[i] is the row shown for PLATFORMS[i], and the click handler indexes PLATFORMS by the
     * picked row, so both arrays must keep the same order and length.
     */
    private static final String[] NAMES = {"微信", "微信朋友圈", "QQ", "QQ空间", "新浪微博"};
    private static final SHARE_MEDIA[] PLATFORMS = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA};

    private final UZModuleContext moduleContext;
    private final Context context;

    /**
     * context must be an Activity, because share casts it to build the ShareAction.
     */
    public ShareMenu(UZModuleContext moduleContext, Context context) {
        this.moduleContext = moduleContext;
        this.context = context;
    }

    public void showShareList() {
        new AlertDialog.Builder(context)
                .setItems(NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(PLATFORMS[which]);
                    }
                })
                .show();
    }

    private void share(SHARE_MEDIA platform) {
        UMWeb web = new UMWeb(moduleContext.optString("url"));
        web.setTitle(moduleContext.optString("title"));
        web.setDescription(moduleContext.optString("description"));
        new ShareAction((Activity) context).setPlatform(platform).withMedia(web)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        callback(true);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        callback(false);
                    }
                })
                .share();
    }

    private void callback(boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            // The answer holds only status, for example {"status":true} once the platform reported
            // a result.
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
