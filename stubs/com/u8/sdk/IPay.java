/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk;

/** The pay plug-in: payment through the channel. */
public interface IPay {
    boolean isSupportMethod(String methodName);
    void pay(PayParams data);
}
