package com.evvirex.larkcore.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of every web API reply: {"code":..,"message":..,"result":..}. The result is kept as
 * text: a string as it is, an object or array as its JSON text, and "" when absent or null.
 */
public class Result {
    public static final int RESPONSE_OK = 1000;

    public int mCode;
    public String mMessage = "";
    public String mResult = "";

    /**
     * Throws JSONException when the text is not a JSON object or has no numeric code.
     */
    public static Result fromJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        Result result = new Result();
        result.mCode = json.getInt("code");
        result.mMessage = json.optString("message", "");
        Object value = json.opt("result");
        result.mResult = (value == null || value == JSONObject.NULL) ? "" : value.toString();
        return result;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getResult() {
        return mResult;
    }
}
