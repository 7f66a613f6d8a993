/*
 * Builds the JSON text of a camera request: the setters fill msg_id and token, fields() collects
 * them, and objectToJson serialises the fields of the object it is given rather than those of this
 * instance.
 */
package com.app.vitualtour.utils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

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
        return new JSONObject(data.fields()).toString();
    }

    /**
     * Package-private so that a subclass can add keys; the LinkedHashMap keeps msg_id before token
     * in the output, and objectToJson reaches an override through data.fields().
     */
    Map<String, Object> fields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("msg_id", msg_id);
        fields.put("token", token);
        return fields;
    }
}
