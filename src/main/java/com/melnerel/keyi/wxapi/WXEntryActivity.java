/*
 * Reuses the Umeng weixin callback activity unchanged, declared under this package.
 */
package com.melnerel.keyi.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
