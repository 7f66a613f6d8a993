package com.app.vitualtour.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera request without a parameter: {"msg_id":..,"token":..}.
 */
public class SendData {

    private int msg_id;
    private int token;

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String objectToJson(SendData data) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg_id", data.msg_id);
            json.put("token", data.token);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
