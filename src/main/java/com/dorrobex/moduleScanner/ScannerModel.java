/*
 * Opens a QR capture screen from the web layer and sends the scanned text back to the calling
 * script. jsmethod_openScanner starts CaptureActivity and keeps the caller's context.
 * onActivityResult then reads the "result" extra and answers that context with a "content" field.
 */
package com.dorrobex.moduleScanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrobex.moduleScanner.zxing.CaptureActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerModel extends UZModule {
	private static final int REQUEST_QR_CODE = 1;
	private UZModuleContext mUZModuleContext;
	public ScannerModel(UZWebView webView) {
		super(webView);
	}
	public void jsmethod_openScanner(UZModuleContext moduleContext){
		// The context is kept in a field because the answer arrives later in onActivityResult, so
		// a second call before a result replaces it and only the latest caller is answered.
		mUZModuleContext=moduleContext;
		Intent intent=new Intent(mContext,CaptureActivity.class);
		startActivityForResult(intent, REQUEST_QR_CODE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JSONObject ret=new JSONObject();
		// A cancelled scan or a result for another request code sends nothing back to the script.
		if (resultCode == Activity.RESULT_OK && requestCode==REQUEST_QR_CODE) {
			if (null != data) {
				Bundle bundle = data.getExtras();
				String result= (String) bundle.get("result");
				try {
					ret.put("content", result);
					// Passing false leaves the script callback registered after this message.
					mUZModuleContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	
}
