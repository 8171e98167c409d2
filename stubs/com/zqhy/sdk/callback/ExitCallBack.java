/*
 * Plain stand-in for the channel's sign-in and billing SDK (outside code and service, not this
 * project's): it lets the project's plug-ins run, with no remote account or payment behind it.
 */
package com.zqhy.sdk.callback;

public interface ExitCallBack {
    void onExit();
    void onContinueGame();
    void onCancel();
}
