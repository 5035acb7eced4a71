package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context: the page call's JSON params and its callback. An
 * answer with last == true ends the callback; answers after it are dropped.
 */
public class UZModuleContext {
    /** Where the answers go: the page's callback. */
    public interface Callback {
        void answer(boolean success, JSONObject ret, JSONObject err);
    }

    private final JSONObject params;
    private final Callback callback;
    private boolean ended;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret, boolean last) {
        answer(true, ret, null, last);
    }

    public void error(JSONObject ret, JSONObject err, boolean last) {
        answer(false, ret, err, last);
    }

    private synchronized void answer(boolean success, JSONObject ret, JSONObject err, boolean last) {
        if (ended) {
            return;
        }
        ended = last;
        callback.answer(success, ret, err);
    }
}
