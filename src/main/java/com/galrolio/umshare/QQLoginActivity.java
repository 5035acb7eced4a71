/*
 * Reads a "platform" extra of QQ or WEIXIN and asks UMShareAPI for that platform's user info, then
 * turns the listener's outcome into an activity result and closes. On success it returns result
 * code 12 with the profile fields in the intent. An error returns 13 and a cancel returns 14, both
 * with no data. onActivityResult hands the platform screen's result back to the SDK, which then
 * reports through the listener set up in login. Any other platform value starts nothing and leaves
 * the activity open.
 */
package com.galrolio.umshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class QQLoginActivity extends Activity {
    private static final String TAG = "tag";
    /**
     * UzUMShare compares only against 12; 13, 14 and any other code reach its failure branch.
     */
    private int result_code_complete = 12;
    private int result_code_error = 13;
    private int result_code_cancel = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String platform = intent.getStringExtra("platform");
        if (TextUtils.equals(platform, "QQ")) {
            login(SHARE_MEDIA.QQ);
        } else if (TextUtils.equals(platform, "WEIXIN")) {
            login(SHARE_MEDIA.WEIXIN);
        }
    }

    private void login(SHARE_MEDIA platform) {
        UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                Log.i(TAG, "onStart: ---");
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                Log.i(TAG, "onComplete ---");
                Intent intent = new Intent();
                // Map keys are renamed for the caller: "name" becomes nickname and "iconurl"
                // becomes figureurl_qq_1, and a key missing from the map becomes a null extra.
                intent.putExtra("openId", map.get("openid"));
                intent.putExtra("accessToken", map.get("accessToken"));
                intent.putExtra("nickname", map.get("name"));
                intent.putExtra("figureurl_qq_1", map.get("iconurl"));
                intent.putExtra("gender", map.get("gender"));
                setResult(result_code_complete, intent);
                finish();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                Log.i(TAG, "onError ---");
                setResult(result_code_error);
                finish();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                Log.i(TAG, "onCancel: ---");
                setResult(result_code_cancel);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the SDK never sees the result of the screen it opened.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
