/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk;

/** The user plug-in: sign-in, account and role data through the channel. */
public interface IUser {
    boolean isSupportMethod(String methodName);
    void login();
    void loginCustom(String customData);
    void switchLogin();
    boolean showAccountCenter();
    void logout();
    void realNameRegister();
    void submitExtraData(UserExtraData data);
    void queryAntiAddiction();
    void exit();
    void postGiftCode(String code);
}
