/*
 * Stand-in for the hybrid engine's call context: the script's JSON arguments of one module call,
 * and the way back to the page, which the engine (here the example host or a test) hands in.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The page side of a call: receives each answer, err being null for a success. */
    public interface Page {
        void onAnswer(JSONObject ret, JSONObject err, boolean end);
    }

    private final JSONObject args;
    private final Page page;

    public UZModuleContext(JSONObject args, Page page) {
        this.args = args;
        this.page = page;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String defaultValue) {
        return args.optString(name, defaultValue);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return args.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return args.optBoolean(name, defaultValue);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public Object optObject(String name) {
        return args.opt(name);
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    public void success(JSONObject ret, boolean end) {
        page.onAnswer(ret, null, end);
    }

    public void error(JSONObject ret, JSONObject err, boolean end) {
        page.onAnswer(ret, err, end);
    }
}
