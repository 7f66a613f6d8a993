package com.app.vitualtour.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera request with a string parameter: {"msg_id":..,"token":..,"param":".."}. The param key
 * is left out while no parameter is set.
 */
public class SendDataCam {

    private int msg_id;
    private int token;
    private String param;

    public void setMsg_id(int msg_id) {
        this.msg_id = msg_id;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String objectToJson(SendDataCam data) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg_id", data.msg_id);
            json.put("token", data.token);
            if (data.param != null) {
                json.put("param", data.param);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
