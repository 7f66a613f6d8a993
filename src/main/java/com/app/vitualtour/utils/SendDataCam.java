package com.app.vitualtour.utils;

import java.util.Map;

/**
 * A camera request with a string parameter: {"msg_id":..,"token":..,"param":".."}. The param key
 * is left out while no parameter is set.
 */
public class SendDataCam extends SendData {

    private String param;

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    Map<String, Object> fields() {
        // The parent's entries come first, so param is always the last key in the JSON.
        Map<String, Object> fields = super.fields();
        if (param != null) {
            fields.put("param", param);
        }
        return fields;
    }
}
