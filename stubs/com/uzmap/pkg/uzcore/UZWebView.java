package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app engine's web view: it only holds the activity that shows the pages, and
 * hands an activity result back to the module that asked for it.
 */
public class UZWebView {
    private final Activity activity;
    private final Map<Integer, UZModule> waiting = new HashMap<Integer, UZModule>();

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        waiting.put(requestCode, module);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Called by the activity that shows the pages with every result it receives. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = waiting.remove(requestCode);
        if (module != null) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
