/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk.platform;

import com.u8.sdk.verify.UToken;

/** The game's listener for the framework's results. */
public interface U8InitListener {
    void onInitResult(int code, String msg);
    void onLoginResult(int code, UToken token);
    void onPayResult(int code, String msg);
    void onLogout();
    void onSwitchAccount(UToken token);
}
