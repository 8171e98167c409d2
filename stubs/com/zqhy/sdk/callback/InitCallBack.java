/*
 * Plain stand-in for the channel's sign-in and billing SDK (outside code and service, not this
 * project's): it lets the project's plug-ins run, with no remote account or payment behind it.
 */
package com.zqhy.sdk.callback;

public interface InitCallBack {
    void onInitSuccess();
    void onInitFailure(String message);
}
