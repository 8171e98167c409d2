/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk;

import java.util.Properties;

/** The framework's settings; a missing or non-numeric int reads as 0. */
public class SDKParams {
    private final Properties values;

    public SDKParams(Properties values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.getProperty(key);
    }

    public int getInt(String key) {
        try {
            return Integer.parseInt(values.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
