package com.sdk.util.json;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {
    // a map of plain values as a JSON object string
    public static String toJson(Map<?, ?> map) {
        return new JSONObject(map).toString();
    }
}
